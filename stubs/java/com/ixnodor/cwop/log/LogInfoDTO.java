// Stand-in for the audit-log record of the audit-log collection library (cwop), which no registry serves;
// written from the callers in com.ixnodor.doem.artemis only.
package com.ixnodor.cwop.log;

import com.alibaba.fastjson.annotation.JSONField;
import java.io.Serializable;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/** One audit record: who did what, where, with which parameters and outcome. */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@AllArgsConstructor
public class LogInfoDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    private String userId;
    private String userName;
    private String accountId;
    private String userIp;
    private String serverHostName;
    private String serverIp;
    private String module;
    /** An {@link com.ixnodor.cwop.log.enums.OperateEnum} name. */
    private String operateType;
    @JSONField(name = "URI")
    private String URI;
    private String description;
    private Long timestamp;
    private String paramaters;
    private Boolean result;
    private String exceptions;
}
