package com.ixnodor.doem.artemis.server.po;

import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * A merge rule (合并规则): which alerts merge into one incident. Stored in the ES MERGE_RULE index
 * and the Ignite MERGE_RULE_CACHE.
 */
@Data
public class MergeRule extends BaseEntity {

    private static final long serialVersionUID = 1L;

    private String accountId;
    private String name;
    /** the name in lower case, for case-insensitive lookups */
    private String ignoreCaseName;
    private String description;
    /** STARTED or STOPPED (StatusEnum) */
    private String status;
    /** 1 for the default rule of an alert source, else 0 */
    private Integer isDefault;
    /** "1" when incidents are built by the merge algorithm */
    private String isAlgorithm;
    private AlgorithmParam param;
    /** ids of the alert sources the rule applies to */
    private List<String> alertSources;
    private Boolean allAlertSources;
    private Boolean crossSourceMerge;
    /** the fields whose values name an incident */
    private List<String> tags;
    private Criteria criteria;
    /** comma-separated field names */
    private String compressedFields;
    /** minutes */
    private Integer timeWindow;
    private Integer alertThreshold;
    private Integer version;
    private Date createdTime;
    private Date updatedTime;
    /** set on rules listed for display: no alert source of the rule is unrecovered */
    private boolean alertSourcesRecovered;

    /** The rule id and its version joined by "_", e.g. "r1_3". */
    public String getMergeRuleVersionIdentity() {
        return getId() + "_" + version;
    }
}
