// Stand-in for the CMDB Dubbo API library, which no registry serves; written from the callers in
// com.ixnodor.doem.artemis only. A real provider needs the same interface name, method signatures and field names.
package com.ixnodor.cmdb.rpc.pojo.vo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import lombok.Data;

@Data
public class ModelAttributeRpcVo implements Serializable {
    private static final long serialVersionUID = 1L;
    /** Maps holding "keyWords": a list of maps with "attrID". */
    private List<Map<String, Object>> keyAttri;
    /** Attribute groups, each with "data": a list of attribute maps. */
    private List<Map<String, Object>> attribute;
}
