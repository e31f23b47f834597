// Stand-in for the CMDB Dubbo API library, which no registry serves; written from the callers in
// com.ixnodor.doem.artemis only. A real provider needs the same interface name, method signatures and field names.
package com.ixnodor.cmdb.rpc.api;

import com.ixnodor.cmdb.rpc.pojo.vo.ModelAttributeRpcVo;
import com.ixnodor.cmdb.rpc.pojo.vo.ModelGroupListVo;
import com.ixnodor.cmdb.rpc.pojo.vo.ResponseMessage;
import java.util.List;

/** Remote CI-model service. */
public interface ModelRpcService {

    ResponseMessage<ModelAttributeRpcVo> getModelAttribute(String userId, String accountId, String modelId);

    ResponseMessage<List<ModelGroupListVo>> getModelList(String accountId, String userId, boolean flag);
}
