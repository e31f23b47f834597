package com.ixnodor.doem.artemis.server.po;

import com.ixnodor.doem.artemis.server.exception.HttpException;
import com.ixnodor.doem.artemis.server.po.alertsilence.AlertSilenceCondition;

import java.util.Date;
import java.util.List;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

/**
 * An alert silence rule. criteria is matched against incoming alerts and rules (merge rule plus
 * criteria) against incidents at send time; alertSilenceCondition says when the rule is in
 * force. It applies to the listed alertSources, or to all of them when allAlertSources is true.
 */
@Data
public class AlertSilence extends BaseEntity {
    private static final long serialVersionUID = 1L;
    private String accountId;
    private String name;
    private String ignoreCaseName;
    private String description;
    private String status;
    private int version;
    private Date createdTime;
    private Date updatedTime;
    private List<String> alertSources;
    private Boolean allAlertSources;
    private Criteria criteria;
    private List<Rule> rules;
    private AlertSilenceCondition alertSilenceCondition;

    /**
     * Checks the request body: a name (141001), a description of at most 2000 characters (141004)
     * and a silence time whose start is not after its end (141003).
     */
    public void check() throws HttpException {
        if (StringUtils.isBlank(name)) {
            throw new HttpException(400, 141001);
        }
        if (description != null && description.length() > 2000) {
            throw new HttpException(400, 141004);
        }
        if (alertSilenceCondition == null
                || alertSilenceCondition.getStartTime() > alertSilenceCondition.getEndTime()) {
            throw new HttpException(400, 141003);
        }
    }
}
