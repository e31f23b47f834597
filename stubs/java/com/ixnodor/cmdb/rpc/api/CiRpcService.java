// Stand-in for the CMDB Dubbo API library, which no registry serves; written from the callers in
// com.ixnodor.doem.artemis only. A real provider needs the same interface name, method signatures and field names.
package com.ixnodor.cmdb.rpc.api;

import com.ixnodor.cmdb.rpc.pojo.vo.CiDetailVo;
import com.ixnodor.cmdb.rpc.pojo.vo.ResponseMessage;
import com.ixnodor.cmdb.rpc.pojo.vo.UpRelationCiRequestVo;
import java.util.Map;

/** Remote configuration-item (CI) service. */
public interface CiRpcService {

    /** data: CI id -> list of attribute maps of the CIs related upwards to it. */
    ResponseMessage<Map<String, Object>> getUpRelationCi(String accountId, String userId, UpRelationCiRequestVo req);

    ResponseMessage<CiDetailVo> getCiDetail(String accountId, String s1, String s2, String ciId);

    /** keywords: "attrKey:value|attrKey:value". */
    ResponseMessage<CiDetailVo> getCiDetailByKeywords(String accountId, String s1, String modelId, String keywords);
}
