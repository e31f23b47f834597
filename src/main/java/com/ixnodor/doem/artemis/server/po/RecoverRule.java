package com.ixnodor.doem.artemis.server.po;

import com.ixnodor.doem.artemis.server.constant.SeverityLevelEnum;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A fault self-healing rule: alerts of the given levels from the given sources run the healing
 * action, at once or after delayTime minutes once rawCount alerts came in.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class RecoverRule extends BaseEntity {

    private static final long serialVersionUID = 1L;

    private String accountId;

    private String name;

    private String ignoreCaseName;

    private String status;

    private List<SeverityLevelEnum> levels;

    private List<Source> sources;

    private List<RecoverSendParam> recoverSendParamList;

    private int delayTime;

    private int rawCount;

    private String healingId;

    private String healingName;

    private String healingDescribe;

    private int healingVersion;

    private long createdTime;

    private long updatedTime;
}
