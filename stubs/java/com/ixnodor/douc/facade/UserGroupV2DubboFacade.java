// Stand-in for the user-centre (douc) Dubbo API library, which no registry serves; written from the callers in
// com.ixnodor.doem.artemis only. A real provider needs the same interface name, method signatures and field names.
package com.ixnodor.douc.facade;

import com.ixnodor.douc.dto.DubboAccountIdReq;
import com.ixnodor.douc.dto.DubboCommonResp;

/** Remote user-group service. */
public interface UserGroupV2DubboFacade {

    /** data: a JSON array of {groupId, groupName}. */
    DubboCommonResp<String> getUserGroupList(DubboAccountIdReq req);
}
