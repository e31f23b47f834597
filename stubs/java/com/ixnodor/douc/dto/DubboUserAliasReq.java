// Stand-in for the user-centre (douc) Dubbo API library, which no registry serves; written from the callers in
// com.ixnodor.doem.artemis only. A real provider needs the same interface name, method signatures and field names.
package com.ixnodor.douc.dto;

import java.io.Serializable;
import java.util.List;
import lombok.Data;

@Data
public class DubboUserAliasReq implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long accountId;
    private Long userId;
    private List<String> useralias;
}
