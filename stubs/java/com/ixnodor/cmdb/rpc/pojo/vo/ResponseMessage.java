// Stand-in for the CMDB Dubbo API library, which no registry serves; written from the callers in
// com.ixnodor.doem.artemis only. A real provider needs the same interface name, method signatures and field names.
package com.ixnodor.cmdb.rpc.pojo.vo;

import java.io.Serializable;
import lombok.Data;

@Data
public class ResponseMessage<T> implements Serializable {
    private static final long serialVersionUID = 1L;
    private String code;
    private String msg;
    private T data;
}
