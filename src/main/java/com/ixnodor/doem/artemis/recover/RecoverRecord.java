/*
 * Lombok data entity describing one recovery run for an account and rule: its start and end times
 * and duration, group identity, raw message group as a string, status, send parameters, and
 * healing id and parameters.
 */
package com.ixnodor.doem.artemis.recover;

import com.ixnodor.doem.artemis.server.po.BaseEntity;
import com.ixnodor.doem.artemis.server.po.RecoverSendParam;

import java.util.List;

import lombok.Data;

@Data
public class RecoverRecord extends BaseEntity {
  private static final long serialVersionUID = 1L;
  private String accountId;
  private String recoverRuleId;
  private long startTime;
  private long endTime;
  private long duration;
  private String groupIdentity;
  private String rawMessageGroupModel;
  private String status;
  private List<RecoverSendParam> recoverSendParamList;
  private String healingId;
  private String healingParam;
}
