/*
 * Listens on the Vert.x event bus address "incident_handler" for JSON change notices about alert
 * groups and assign rules, and rewrites the per-incident receiver rows to match. Each message is
 * parsed into AlertGroupUserChangeInfo and handled off the event loop through executeBlocking,
 * then dispatched on its change type. Each branch reads existing rows through
 * AlertUserInIncidentDao, skips incidents in a closed state, deletes stale rows through the DAO
 * and builds new rows. New rows go through saveUser, which attaches user details and hands them to
 * EsSaveCacheService rather than the DAO. Most per-incident failures are logged so the loop moves
 * on to the next incident.
 */
package com.ixnodor.doem.artemis.assign;

import com.alibaba.fastjson.JSON;
import com.ixnodor.doem.artemis.assign.dto.AlertGroupUserChangeInfo;
import com.ixnodor.doem.artemis.server.cache.EsSaveCacheEnum;
import com.ixnodor.doem.artemis.server.constant.IncidentStatusEnum;
import com.ixnodor.doem.artemis.server.constant.ReceiverTypeEnum;
import com.ixnodor.doem.artemis.server.dao.AlertUserInIncidentDao;
import com.ixnodor.doem.artemis.server.po.AlertGroupUserOfIncident;
import com.ixnodor.doem.artemis.server.po.AssignRule;
import com.ixnodor.doem.artemis.server.po.Incident;
import com.ixnodor.doem.artemis.server.po.Receiver;
import com.ixnodor.doem.artemis.server.po.User;
import com.ixnodor.doem.artemis.server.service.AssignRuleService;
import com.ixnodor.doem.artemis.server.service.EsSaveCacheService;
import com.ixnodor.doem.artemis.server.service.IncidentService;
import com.ixnodor.doem.artemis.server.service.UserService;
import com.ixnodor.douc.dto.DubboUser;
import com.ixnodor.dpm.common.util.CommonUtils;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.eventbus.Message;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring bean and verticle at once: the autowired services must be injected before Vert.x deploys
 * it and calls start, because the consumer handler uses them on every message.
 */
@Component
public class IncidentHandlerVerticle extends AbstractVerticle {

    private static final Logger log = LoggerFactory
            .getLogger(IncidentHandlerVerticle.class);

    @Autowired
    private AlertUserInIncidentDao alertUserInIncidentDao;

    @Autowired
    private EsSaveCacheService esSaveCacheService;

    @Autowired
    private IncidentService incidentService;

    @Autowired
    private AssignRuleService assignRuleService;

    @Autowired
    private UserService userService;

    /**
     * Registers one consumer and returns at once; all work happens later, per message, inside the
     * handler.
     */
    public void start() throws Exception {

        /*
        1. 增删告警组中人员后，更新组内未解决事件的接收人
        2. 删除公共接收规则后，对事件的接收人做相应的更新
        */

        vertx.eventBus().consumer("incident_handler", message -> {
            // Uses the Vert.x instance from CommonUtils rather than this verticle's own field;
            // ordered is false, so blocking tasks for different messages may run in parallel on
            // the worker pool and may interleave on the same incident.
            CommonUtils.getVertx().executeBlocking(future -> {

                // The body is turned into a string and parsed with fastjson; a parse error throws
                // inside the blocking code, fails the task and reaches the result handler below.
                AlertGroupUserChangeInfo changeInfo = JSON.parseObject(message.body().toString(), AlertGroupUserChangeInfo.class);
                IncidentHandlerChangeTypeEnum changeType = changeInfo.getChangeType();
                String accountId = changeInfo.getAccountId();
                AssignRule assignRule = changeInfo.getAssignRule();
                // Defaults to an empty string so the DAO calls below never receive a null rule id
                // when the message carries no rule.
                String assignRuleId = "";
                if (assignRule != null){
                    assignRuleId = assignRule.getId();
                }

                List<String> alertGroupIds = changeInfo.getAlertGroupIds();
                List<String> userIdList = changeInfo.getUserIds();

                List<AlertGroupUserOfIncident> userList = null;
                switch (changeType) {
                    case ASSIGN_RULE_DEL:
                        // Rule deleted: rows added through this rule are removed from each open
                        // incident and replaced by the incident's CMDB operators. A null list
                        // means the lookup failed and was already logged.
                        userList = getAlertGroupUserOfIncidentByAssignRuleId(accountId, assignRuleId);
                        if (userList == null) {
                            break;
                        }
                        // One incident can have many rows (one per user), so incident ids are
                        // collected into a set to handle each incident once.
                        Set<String> incidentIds = userList.stream().map(AlertGroupUserOfIncident::getIncidentId)
                                .collect(Collectors.toSet());

                        for (String incidentId : incidentIds) {
                            if (isResolved(accountId, incidentId)) {
                                continue;
                            }
                            else {
                                try {
                                    //删除incident告警组中的通过该告警规则指定的人员
                                    deleteUsersByAssignRuleId(accountId, incidentId, assignRuleId);

                                    //存入通过CMDB判责的责任人
                                    Incident incident = incidentService.getIncident(accountId, incidentId);
                                    // CMDB operators are found from the incident's ciId, not from
                                    // the deleted rule.
                                    Set<User> cmdbOperator = assignRuleService.getCMDBOperator(incident.getCiId(),accountId);

                                    for (User operator : cmdbOperator) {
                                        // Only operators whose status equals "1"
                                        // (case-insensitive) get a row.
                                        if(!"1".equalsIgnoreCase(operator.getStatus())) {
                                            continue;
                                        }

                                        // The new row keeps the deleted rule's id and an empty
                                        // alert group id; its random UUID is both the row id and
                                        // the cache key used in saveUser.
                                        AlertGroupUserOfIncident user = new AlertGroupUserOfIncident();
                                        user.setAccountId(accountId);
                                        user.setAssignRuleId(assignRuleId);
                                        user.setAlertGroupId("");
                                        user.setIncidentId(incidentId);
                                        user.setId(UUID.randomUUID().toString());
                                        user.setUserId(operator.getId());
                                        saveUser(user);
                                    }

                                }
                                catch (Exception e) {
                                    // A failure here ends only the current incident; the loop goes
                                    // on with the next one.
                                    log.error("#%&incident_handle_error#%&Delete alert user in incident by assign rule failed!", e);
                                }
                            }
                        }
                        break;

                    // Rule updated: for each open incident that has rows from this rule, the
                    // receivers are rebuilt from the rule's current receivers plus the CMDB
                    // operators.
                    case ASSIGN_RULE_UPDATE:
                        userList = getAlertGroupUserOfIncidentByAssignRuleId(accountId, assignRuleId);
                        if (userList == null) {
                            break;
                        }
                        Set<String> incidentIdSet = userList.stream().map(user1 -> user1.getIncidentId()).collect(Collectors.toSet());

                        for (String incidentId : incidentIdSet) {
                            if (isResolved(accountId, incidentId)) {
                                continue;
                            }
                            else {
                                // assignRule is dereferenced in this branch, so an update message
                                // must carry the rule.
                                Incident incident = incidentService.getIncident(accountId, incidentId);
                                List<Receiver> receivers = assignRule.getReceivers();
                                // Keys become the alert group id of the saved rows: "CMDB" for
                                // CMDB operators, "USER" for direct users, and each group id for
                                // group receivers. Example: receivers USER "u1,u2" and GROUP
                                // "g1,g2" give keys CMDB, USER, g1 and g2.
                                Map<String, Set<String>> groupUserIdMap = Maps.newHashMap();

                                //解析CMDB判责的责任人
                                Set<User> cmdbOperator = assignRuleService.getCMDBOperator(incident.getCiId(),incident.getAccountId());
                                // CMDB operators pass the same status "1" filter as the delete
                                // branch.
                                Set<String> idSet=cmdbOperator.stream().filter(s->"1".equalsIgnoreCase(s.getStatus())).map(User::getId).collect(Collectors.toSet());
                                groupUserIdMap.put(ReceiverTypeEnum.CMDB.name(),idSet);

                                //解析接收对象，全部转为用户，放入map
                                for (Receiver receiver : receivers) {

                                    if (receiver.getType().equalsIgnoreCase(ReceiverTypeEnum.USER.name())) {
                                        // A USER receiver's id is a comma-separated list such as
                                        // "u1,u2", looked up in one call.
                                        HashSet<String> userIds = Sets.newHashSet(receiver.getId().split(","));
                                        List<User>  users = userService.doGetUsers(accountId, userIds);
                                        Set<String> collect = users.stream().filter(s->"1".equalsIgnoreCase(s.getStatus())).map(User::getId).collect(Collectors.toSet());
                                        groupUserIdMap.put(ReceiverTypeEnum.USER.name(),collect);
                                    }
                                    else if (receiver.getType().equalsIgnoreCase(ReceiverTypeEnum.GROUP.name())) {
                                        // A GROUP receiver's id is a comma-separated list of group
                                        // ids, each looked up separately.
                                        String[] groupIdSet = receiver.getId().split(",");
                                        for (String id : groupIdSet) {
                                            String[] alertGroupIdArr = id.split(",");
                                            for (String groupId : alertGroupIdArr) {
                                                List<DubboUser> dubboUsers =
                                                        userService.doGetUserIdListByGroupId(accountId, groupId);

                                                // Group members are DubboUser objects whose status
                                                // is compared with the integer 1 rather than the
                                                // string "1", and whose user id is turned into a
                                                // string to match the other sets.
                                                Set<String> existUserIds = dubboUsers.stream().filter(s -> 1 == (s.getStatus()))
                                                        .map(DubboUser::getUserId)
                                                        .map(s->s.toString())
                                                        .collect(Collectors.toSet());

                                                // Logs the group id and how many members the lookup
                                                // returned, before filtering.
                                                log.info("#%&incident_handle_info#%&查询douc用户组 {},返回结果：{}",groupId, dubboUsers.size());

                                                groupUserIdMap.put(id,existUserIds);
                                            }
                                        }
                                    }
                                }

                                // Lookups above are not wrapped in try/catch in this branch, so a
                                // failure there ends the whole message before any delete for this
                                // incident.
                                if (groupUserIdMap.size()>0) {
                                    //先删除当前使用此告警规则的所有人员
                                    try {
                                        // Old rows of this rule are removed before re-inserting,
                                        // so rows are not duplicated. If the delete fails it is
                                        // logged, and this incident is skipped.
                                        deleteUsersByAssignRuleId(accountId, incidentId, assignRuleId);
                                    } catch (Exception e) {
                                        log.error("#%&incident_handle_error#%&Delete alert user in incident by assign rule failed!", e);
                                        continue;
                                    }

                                    // A user found under several keys (for example in CMDB and in
                                    // a group) gets one row per key, each with a different alert
                                    // group id.
                                    for (Map.Entry<String, Set<String>> userIdEntry : groupUserIdMap.entrySet()) {
                                        String groupId = userIdEntry.getKey();
                                        Set<String> userIds = userIdEntry.getValue();
                                        //实际更新操作即保存到db中
                                        for (String userId : userIds) {
                                            AlertGroupUserOfIncident user = new AlertGroupUserOfIncident();
                                            user.setAccountId(accountId);
                                            user.setAssignRuleId(assignRuleId);
                                            user.setAlertGroupId(groupId);
                                            user.setIncidentId(incidentId);
                                            user.setId(UUID.randomUUID().toString());
                                            user.setUserId(userId);

                                            saveUser(user);
                                        }
                                    }
                                }

                            }
                        }
                        break;

                    // Alert group deleted: rows for these groups are removed from every open
                    // incident that has them, and nothing is added back.
                    case ALERT_GROUP_DEL:

                        userList = getAlertGropuUserOfIncidentByAlertGroupIds(accountId, alertGroupIds);
                        if (userList == null) {
                            break;
                        }

                        // The loop goes row by row, so an incident listed in several rows is
                        // checked and its delete issued once per row.
                        for (AlertGroupUserOfIncident user : userList) {
                            String incidentId = user.getIncidentId();

                            if (isResolved(accountId, incidentId)) {
                                continue;
                            }
                            else {
                                try {
                                    deleteUsersByAlertGroupIds(accountId, incidentId, alertGroupIds);
                                } catch (Exception e) {
                                    log.error("#%&incident_handle_error#%&Delete alert user in incident by alert group failed!", e);
                                }
                            }
                        }
                        break;

                    // Group membership changed: userIds holds the members to write. Rows of open
                    // incidents are cleared by user id, then every listed user is saved for every
                    // incident and rule pair that was found.
                    case ALERT_GROUP_USER_UPDATE:
                        userList = getAlertGropuUserOfIncidentByAlertGroupIds(accountId, alertGroupIds);
                        if (userList == null) {
                            break;
                        }
                        Set<String> incidentAndAssignRuleIdSet = Sets.newHashSet();
                        for (AlertGroupUserOfIncident user : userList) {
                            try {
                                Incident incident = incidentService.getIncident(user.getAccountId(), user.getIncidentId());
                                // This branch keeps only UNRESOLVED incidents, a stricter test
                                // than isResolved, which excludes just RESOLVED, OK and INVALID.
                                if(IncidentStatusEnum.UNRESOLVED != incident.getStatus()){
                                    continue;
                                }

                                if(user.getUserId() != null){
                                    deleteUsersByUserId(accountId, user.getIncidentId(), user.getUserId());
                                }
                                // Pairs are joined with "_" and deduplicated, so each incident and
                                // rule combination is written once per user. Example: "inc1_r7"
                                // splits back into "inc1" and "r7" below.
                                incidentAndAssignRuleIdSet.add(user.getIncidentId()+"_"+user.getAssignRuleId());
                            } catch (Exception e) {
                                log.error("#%&incident_handle_error#%&Delete alert user in incident by user id failed!", e);
                            }
                        }

                        // Example: pairs {inc1_r7, inc2_r7} and users [a, b] give four rows; every
                        // row takes the first id of alertGroupIds as its alert group.
                        for (String userId : userIdList) {
                            for(String incidentAndassignRule : incidentAndAssignRuleIdSet){
                                String[] items = incidentAndassignRule.split("_");
                                AlertGroupUserOfIncident user = new AlertGroupUserOfIncident();
                                user.setAccountId(accountId);
                                user.setAssignRuleId(items[1]);
                                user.setAlertGroupId(alertGroupIds.get(0));
                                user.setIncidentId(items[0]);
                                user.setId(UUID.randomUUID().toString());
                                user.setUserId(userId);
                                saveUser(user);
                            }
                        }
                        break;

                    default:
                        break;
                }
            }, false, result -> {
                // Logs the failure and its cause when the blocking task fails, for example on a
                // parse error or an uncaught lookup error.
                if (result.failed() && result.failed()) {
                    log.error("#%&incident_handle_error#%&send notification result {} fail {}", result, result.cause());
                }
            });
        });
    }


    /**
     * Thin DAO wrappers; their exceptions go to the callers, which catch and log them per
     * incident.
     */
    private void deleteUsersByAssignRuleId(String accountId, String incidentId, String assignRuleId) throws Exception {
        alertUserInIncidentDao.deleteAlertUserByAssignRuleId(accountId, incidentId, assignRuleId);
    }

    private void deleteUsersByAlertGroupIds(String accountId, String incidentId, List<String> alertGroupIds) throws Exception {
        alertUserInIncidentDao.deleteAlertUserByAlertGroupIds(accountId, incidentId, alertGroupIds);
    }

    private void deleteUsersByUserId(String accountId, String incidentId, String userId) throws Exception {
        alertUserInIncidentDao.deleteAlertUserByUserId(accountId, incidentId, userId);
    }


    /**
     * Attaches the full user record looked up by account and user id, then stores the row in the
     * INCIDENT_HANDLER_CACHE slot of the ES save cache under the row's UUID.
     */
    private void saveUser(AlertGroupUserOfIncident user){
        user.setUser(userService.doGetUser(user.getAccountId(), user.getUserId()));
        esSaveCacheService.save(EsSaveCacheEnum.INCIDENT_HANDLER_CACHE,
                user.getId(), user);
    }

    /**
     * Returns null after logging the stack trace when the DAO throws; callers treat null as
     * nothing to process.
     */
    private List<AlertGroupUserOfIncident> getAlertGroupUserOfIncidentByAssignRuleId(String accountId, String assignRuleId) {
        try {
           return alertUserInIncidentDao.getAlertGroupUserOfIncidentByAssignRuleId(accountId, assignRuleId);
        } catch (Exception e) {
            log.error(ExceptionUtils.getStackTrace(e));
        }
        return null;
    }

    /**
     * Same null-on-error contract for a single alert group id.
     */
    private List<AlertGroupUserOfIncident> getAlertGropuUserOfIncidentByAlertGroupId(String accountId, String alertGroupId) {
        try {
            return alertUserInIncidentDao.getAlertGroupUserOfIncidentByAlertGroupId(accountId, alertGroupId);
        } catch (Exception e) {
            log.error(ExceptionUtils.getStackTrace(e));
        }
        return null;
    }

    /**
     * Same null-on-error contract for a list of alert group ids, used by both alert group
     * branches.
     */
    private List<AlertGroupUserOfIncident> getAlertGropuUserOfIncidentByAlertGroupIds(String accountId, List<String> alertGroupIds) {
        try {
            return alertUserInIncidentDao.getAlertGroupUserOfIncidentByAlertGroupIds(accountId, alertGroupIds);
        } catch (Exception e) {
            log.error(ExceptionUtils.getStackTrace(e));
        }
        return null;
    }

    /**
     * True only for RESOLVED, OK and INVALID; any other status counts as open. The incident is
     * dereferenced, so it must exist for the given account and id.
     */
    private boolean isResolved(String accountId, String incidentId) {
        Incident incident = incidentService.getIncident(accountId, incidentId);
        if (incident.getStatus() == IncidentStatusEnum.RESOLVED
                || incident.getStatus() == IncidentStatusEnum.OK
                || incident.getStatus() == IncidentStatusEnum.INVALID) {
            return true;
        }
        return false;
    }
}
