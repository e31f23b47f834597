package com.ixnodor.doem.artemis.server.po;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Stored result of the relevant-alert analysis job: one document per alert, its id the alert's
 * group identity, with the alerts found relevant to it.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class RelevantResult extends BaseEntity {

    private static final long serialVersionUID = 1L;

    private List<RelevantConfidence> confidences;
}
