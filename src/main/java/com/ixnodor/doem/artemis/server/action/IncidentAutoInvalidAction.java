/*
 * Collects, for one bucket slice, the incident name identities tied to a merge rule and forwards
 * them for automatic invalidation. Identities come from two places: the in-memory
 * IncidentProcessContext entries with a matching merge rule, and the identities IncidentService
 * lists for the rule that hash to this message's bucket index. The union goes into an
 * IncidentAutoInvalidProcessModel with the account, user and version, and is sent to the incident
 * process bucket. Exceptions are logged and not rethrown.
 */
package com.ixnodor.doem.artemis.server.action;

import com.alibaba.fastjson.JSON;
import com.ixnodor.doem.artemis.bucket.Action;
import com.ixnodor.doem.artemis.bucket.ActionMessage;
import com.ixnodor.doem.artemis.bucket.BucketManager;
import com.ixnodor.doem.artemis.bucket.Context;
import com.ixnodor.doem.artemis.bucket.StringHashUtil;
import com.ixnodor.doem.artemis.server.bucket.MessageProcessBucketInit;
import com.ixnodor.doem.artemis.server.bucketcontext.IncidentProcessContext;
import com.ixnodor.doem.artemis.server.bucketmodel.IncidentAutoInvalidModel;
import com.ixnodor.doem.artemis.server.bucketmodel.IncidentAutoInvalidProcessModel;
import com.ixnodor.doem.artemis.server.context.IncidentContext;
import com.ixnodor.doem.artemis.server.service.IncidentService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class IncidentAutoInvalidAction implements
        Action<ActionMessage<IncidentAutoInvalidModel>> {

    private static final Logger log = LoggerFactory
            .getLogger(IncidentAutoInvalidAction.class);
    @Autowired
    private IncidentService incidentService;
    /**
     * The shared manager instance is taken once, when the action is constructed.
     */
    private BucketManager bucketManager = BucketManager.getInstance();


    @Override
    public void execute(ActionMessage<IncidentAutoInvalidModel> message,
                        Context context) {
        log.info("IncidentAutoInvalidAction  execute ... {}", JSON.toJSONString(message));

        try {
            IncidentProcessContext incidentProcessContext = (IncidentProcessContext) context;
            IncidentAutoInvalidModel incidentAutoInvalidModel = message.getModel();
            // 扩容后包裹数量
            int size = message.getBucketSize();
            // 本次包裹的索引
            int index = message.getIndex();
            String accountId = incidentAutoInvalidModel.getAccountId();
            String userId = incidentAutoInvalidModel.getUserId();
            String userName = incidentAutoInvalidModel.getUserName();
            String mergeRuleId = incidentAutoInvalidModel.getMergeRuleId();
            //取出中间的所有的incident
            Map<String, IncidentContext> incidentContextMap = incidentProcessContext.getIncidentContextMap();
            Set<String> contextNameIndentitys = new HashSet<>();
            // A null or empty context map adds nothing to the set.
            if (incidentContextMap != null && incidentContextMap.size() > 0) {
                // Context entries are taken without the hash check that is applied to the service
                // results below.
                for (String nameIdentity : incidentContextMap.keySet()) {
                    // equals is called on the model's mergeRuleId, so that id must not be null
                    // here.
                    if (mergeRuleId.equals(incidentContextMap.get(nameIdentity).getMergeRuleId())) {
                        contextNameIndentitys.add(nameIdentity);
                    }
                }
            }
            //取出本次合并规则下的incident
            Set<String> nameIdentitys = incidentService
                    .listIncidentNameIdentityByMergeRuleId(
                            incidentAutoInvalidModel.getAccountId(),
                            incidentAutoInvalidModel.getMergeRuleId());

            Set<String> incidentIdentitys = new HashSet<>();
            if (nameIdentitys != null && nameIdentitys.size() > 0) {
                for (String nameIdentity : nameIdentitys) {
                    //筛选属于本次包裹的
                    int i = StringHashUtil.index(nameIdentity, size);
                    if (i == index){
                        incidentIdentitys.add(nameIdentity);
                    }
                }
            }
            //取出中间本次合并规则下所有  + 本次刚刚添加的
            incidentIdentitys.addAll(contextNameIndentitys);

            IncidentAutoInvalidProcessModel incidentAutoInvalidProcessModel = new IncidentAutoInvalidProcessModel();
            incidentAutoInvalidProcessModel.setAccountId(accountId);
            // The list is built from a HashSet, so its order is unspecified.
            incidentAutoInvalidProcessModel.setIncidentIdentitys(new ArrayList<>(incidentIdentitys));
            incidentAutoInvalidProcessModel.setMergeRuleId(incidentAutoInvalidModel.getMergeRuleId());
            incidentAutoInvalidProcessModel.setUserId(userId);
            incidentAutoInvalidProcessModel.setUserName(userName);
            incidentAutoInvalidProcessModel.setVersion(incidentAutoInvalidModel.getVersion());
            //发送到incident处理桶
            bucketManager.send(MessageProcessBucketInit.BUCKET_INCIDENT_PROCESS,
                    "IncidentAutoInvalidProcessAction",
                    incidentAutoInvalidProcessModel);
        } catch (Exception e) {
            log.error(ExceptionUtils.getStackTrace(e));
        }
    }
}
