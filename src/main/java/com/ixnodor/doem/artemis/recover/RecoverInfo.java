/*
 * Lombok-generated data holder tying an account id and a recovery rule id to the grouped alert
 * model they refer to.
 */
package com.ixnodor.doem.artemis.recover;

import com.ixnodor.doem.artemis.server.bucketmodel.RawMessageGroupAndRuleModel;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class RecoverInfo {
    private String accountId;

    private RawMessageGroupAndRuleModel rawMessageGroupAndRuleModel;

    private String recoverRuleId;
}
