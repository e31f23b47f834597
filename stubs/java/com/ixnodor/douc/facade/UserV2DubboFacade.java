// Stand-in for the user-centre (douc) Dubbo API library, which no registry serves; written from the callers in
// com.ixnodor.doem.artemis only. A real provider needs the same interface name, method signatures and field names.
package com.ixnodor.douc.facade;

import com.ixnodor.douc.dto.DubboCommonResp;
import com.ixnodor.douc.dto.DubboIdsReq;
import com.ixnodor.douc.dto.DubboRpcQueryParam;
import com.ixnodor.douc.dto.DubboRpcQueryParams;
import com.ixnodor.douc.dto.DubboUserAliasReq;

/** Remote user service. Every {@code data} is JSON text. */
public interface UserV2DubboFacade {

    /** data: a JSON array of users. */
    DubboCommonResp<String> getUserListByIds(DubboIdsReq req);

    /** data: a JSON object whose "list" holds the users of the group. */
    DubboCommonResp<String> getUsersByGroupId(DubboRpcQueryParam param);

    /** data: a JSON object (one page of users). */
    DubboCommonResp<String> getUserListByParam(DubboRpcQueryParams params);

    /** data: a JSON array of users. */
    DubboCommonResp<String> getUsersByAliasList(DubboUserAliasReq req);
}
