/*
 * Lombok data holder pairing an account id and recover rule id with a raw message group, with
 * accessors and both all-field and no-arg constructors.
 */
package com.ixnodor.doem.artemis.recover;

import com.ixnodor.doem.artemis.server.bucketmodel.RawMessageGroupAndRuleModel;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class RecoverMessage {
   private String accountId;
   private RawMessageGroupAndRuleModel rawMessageGroupAndRuleModel;
   private String recoverRuleId;
}
