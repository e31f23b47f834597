/*
 * Serves incident listing, hand-over, forwarding, work-order bookkeeping and export by combining
 * Elasticsearch queries made through the DAOs with the Ignite-backed caches reached through
 * esSaveCacheService and EsSaveCacheEnum. List methods first ask Elasticsearch for a page of
 * incidents, then swap each hit for its cached copy under the key accountId@incidentId and drop
 * hits that are not cached or are filtered out. Each kept incident then goes through convert,
 * which adds merge-rule, alert-source, handler, check and description data. State changes are
 * written to the caches and announced on the Vert.x event bus address "assign_incident" or sent to
 * a BucketManager bucket. Several lookups by name identity or merge rule merge results from the
 * inherited database queries with SQL run against the incident cache table.
 */
package com.ixnodor.doem.artemis.server.service.impl;

import cn.hutool.core.io.IoUtil;
import cn.hutool.poi.excel.BigExcelWriter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixnodor.cwop.log.enums.OperateEnum;
import com.ixnodor.doem.artemis.assign.AssignInfoType;
import com.ixnodor.doem.artemis.assign.IAssignService;
import com.ixnodor.doem.artemis.assign.dto.AssignInfo;
import com.ixnodor.doem.artemis.assign.dto.IncidentSendSnapshotInfo;
import com.ixnodor.doem.artemis.boot.CommonConfigUtils;
import com.ixnodor.doem.artemis.boot.EventConfiguration;
import com.ixnodor.doem.artemis.bucket.BucketManager;
import com.ixnodor.doem.artemis.server.bucket.MessageProcessBucketInit;
import com.ixnodor.doem.artemis.server.bucketmodel.IncidentHandleModel;
import com.ixnodor.doem.artemis.server.bucketmodel.IncidentInvalidModel;
import com.ixnodor.doem.artemis.server.cache.EsSaveCacheEnum;
import com.ixnodor.doem.artemis.server.cache.guava.AlertSourceCaffeineCache;
import com.ixnodor.doem.artemis.server.constant.AlertLevel;
import com.ixnodor.doem.artemis.server.constant.ESIndex;
import com.ixnodor.doem.artemis.server.constant.IncidentExportColumnEnum;
import com.ixnodor.doem.artemis.server.constant.IncidentMenuEnum;
import com.ixnodor.doem.artemis.server.constant.IncidentProcessStatusEnum;
import com.ixnodor.doem.artemis.server.constant.IncidentStatusEnum;
import com.ixnodor.doem.artemis.server.constant.ReceiverTypeEnum;
import com.ixnodor.doem.artemis.server.constant.SeverityLevelEnum;
import com.ixnodor.doem.artemis.server.constant.column.IncidentColumn;
import com.ixnodor.doem.artemis.server.constant.column.UserSettingColumn;
import com.ixnodor.doem.artemis.server.dao.AlertSourceDAO;
import com.ixnodor.doem.artemis.server.dao.AlertUserInIncidentDao;
import com.ixnodor.doem.artemis.server.dao.IncidentDAO;
import com.ixnodor.doem.artemis.server.dao.MergeRuleDAO;
import com.ixnodor.doem.artemis.server.dao.impl.RestBaseDAOImpl;
import com.ixnodor.doem.artemis.server.dubbo.vo.IncidentMessageGroupRelationVo;
import com.ixnodor.doem.artemis.server.order.OrderHttpService;
import com.ixnodor.doem.artemis.server.po.AlarmMode;
import com.ixnodor.doem.artemis.server.po.AlertGroupUserOfIncident;
import com.ixnodor.doem.artemis.server.po.AlertLevelAndCount;
import com.ixnodor.doem.artemis.server.po.AlertSource;
import com.ixnodor.doem.artemis.server.po.BaseEntity;
import com.ixnodor.doem.artemis.server.po.Incident;
import com.ixnodor.doem.artemis.server.po.IncidentDisplayName;
import com.ixnodor.doem.artemis.server.po.IncidentMessageGroupRelation;
import com.ixnodor.doem.artemis.server.po.IncidentNameTag;
import com.ixnodor.doem.artemis.server.po.Internationalization;
import com.ixnodor.doem.artemis.server.po.MergeRule;
import com.ixnodor.doem.artemis.server.po.MessageGroup;
import com.ixnodor.doem.artemis.server.po.MessageGroupExportVO;
import com.ixnodor.doem.artemis.server.po.MessageGroupLevel;
import com.ixnodor.doem.artemis.server.po.OccurValue;
import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.po.Receiver;
import com.ixnodor.doem.artemis.server.po.TwoDaysRecentProcessTimeAvg;
import com.ixnodor.doem.artemis.server.po.User;
import com.ixnodor.doem.artemis.server.po.UserSetting;
import com.ixnodor.doem.artemis.server.qo.IncidentQO;
import com.ixnodor.doem.artemis.server.response.HttpResponseUtil;
import com.ixnodor.doem.artemis.server.service.AlertMsgDataService;
import com.ixnodor.doem.artemis.server.service.AlertSilenceService;
import com.ixnodor.doem.artemis.server.service.AssignRuleService;
import com.ixnodor.doem.artemis.server.service.EsSaveCacheService;
import com.ixnodor.doem.artemis.server.service.IncidentLogService;
import com.ixnodor.doem.artemis.server.service.IncidentService;
import com.ixnodor.doem.artemis.server.service.LogService;
import com.ixnodor.doem.artemis.server.service.MergeRuleService;
import com.ixnodor.doem.artemis.server.service.UserService;
import com.ixnodor.doem.artemis.server.service.UserSettingService;
import com.ixnodor.doem.artemis.server.util.AuditLogUtil;
import com.ixnodor.doem.artemis.server.util.DateUtil;
import com.ixnodor.doem.artemis.server.vo.AlertSourceRecovery;
import com.ixnodor.doem.artemis.server.vo.ForwardVO;
import com.ixnodor.doem.artemis.server.vo.HandleIncidentStatusVO;
import com.ixnodor.doem.artemis.server.vo.IncidentExportVO;
import com.ixnodor.doem.artemis.server.vo.IncidentPage;
import com.ixnodor.doem.artemis.server.vo.IncidentPageCount;
import com.ixnodor.doem.artemis.server.vo.IncidentRequest;
import com.ixnodor.doem.artemis.server.vo.IncidentStatusVO;
import com.ixnodor.doem.artemis.server.vo.IncidentVO;
import com.ixnodor.doem.artemis.server.vo.ObjectIdentity;
import com.ixnodor.doem.artemis.server.vo.QueryCondition;
import com.ixnodor.douc.dto.DubboUser;
import com.ixnodor.dpm.common.util.HttpUtil;
import com.ixnodor.dpm.common.util.VertxUtil;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import io.reactivex.Single;

import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.ignite.IgniteCache;
import org.apache.logging.log4j.util.Strings;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.ExistsQueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.join.query.HasParentQueryBuilder;
import org.elasticsearch.search.sort.FieldSortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Service
@Primary
public class IncidentCacheServiceImpl extends IncidentDbServiceImpl implements IncidentService {

    private static final Logger log = LoggerFactory.getLogger(IncidentCacheServiceImpl.class);

    /**
     * Module label that printAuditLog passes to AuditLogUtil with every audit entry it writes.
     */
    private static final String MODULE = "事件中心/事件";


    /**
     * Pattern for human-readable timestamps, used in transfer and forward notices and in the
     * created and updated columns of exported rows.
     */
    private static final String YYYYMMDD_HHMMSS = "yyyy-MM-dd HH:mm:ss";
    /**
     * Compact pattern with no separators, used only as the timestamp suffix of the export file
     * name.
     */
    private static final String YYYYMMDDHHMMSS = "yyyyMMddHHmmss";


    @Autowired
    private IAssignService assignService;

    /**
     * Cache facade used for every incident read and write in this class. Incident entries are
     * stored per account and come back from getAll in a map keyed "accountId@incidentId".
     */
    @Autowired
    private EsSaveCacheService esSaveCacheService;

    @Autowired
    private AlertSourceDAO alertSourceDAO;

    @Autowired
    private AlertUserInIncidentDao alertUserInIncidentDao;

    @Autowired
    private IncidentDAO incidentDAO;

    @Autowired
    private UserService userService;

    @Autowired
    private MergeRuleService mergeRuleService;

    @Autowired
    private MergeRuleDAO mergeRuleDAO;

    @Autowired
    private EventConfiguration eventConfiguration;

    @Autowired
    private AlertMsgDataService alertMsgDataService;


    /**
     * Injected IncidentService, which resolves to this primary bean. getIncidentVO,
     * updateIncidentOrder and printAuditLog call through it instead of through this.
     */
    @Autowired
    private IncidentService incidentService;

    @Autowired
    private LogService logService;

    @Autowired
    private IncidentLogService incidentLogService;

    @Autowired
    private AssignRuleService assignRuleService;


    @Autowired
    private OrderHttpService orderHttpService;

    private IgniteCache<String, Incident> incidentSilenceCache;

    /**
     * Number of work-order ids sent in one existence check by doExecuteDeleteWorkOrder; the
     * default is 500.
     */
    @Value("${workOrder.send.maxLength:500}")
    private int maxLength;

    /**
     * Page size of the Elasticsearch scroll that doDeleteWorkOrder opens over incidents carrying a
     * work order; the default is 1000.
     */
    @Value("${workOrder.scroll.maxLength:1000}")
    private int scrollLength;

    /**
     * Low-level Elasticsearch access used here for scrolling, document deletion and
     * delete-by-condition.
     */
    @Autowired
    private RestBaseDAOImpl<Incident> restBaseDAO;

    @Autowired
    private AlertSourceCaffeineCache alertSourceCaffeineCache;

    @Autowired
    private AlertSilenceService alertSilenceService;

    @Autowired
    private UserSettingService userSettingService;

    /**
     * Upper bound on how many check values buildCheck joins into one incident's checks string; the
     * default is 10.
     */
    @Value("${incident.check.num:10}")
    private int checkNum;

    /**
     * Replaces the handler list of each incident in forwardVO with the chosen users and moves
     * pending incidents to PROCESSING. When the incident is found in the cache, it also publishes
     * a TRANSFER assignment so the receivers get a notice.
     */
    @Override
    public void addIncidentHandler(String accountId, String userId, ForwardVO forwardVO) throws Exception {
        String type = forwardVO.getType();
        List<String> receiverIds = forwardVO.getUserIds();

        List<String> ids = forwardVO.getIds();
        // A blank type is treated as GROUP, so the receiver ids are then read as group ids.
        if (Strings.isBlank(type)) {
            type = ReceiverTypeEnum.GROUP.name();
        }

        Set<String> userIds = new HashSet();
        // USER type takes the ids as user ids as given. Any other type expands each group into its
        // members, keeping only members whose status is 1. The Set removes a user who appears in
        // more than one group.
        if (ReceiverTypeEnum.USER.name().equalsIgnoreCase(type)) {
            userIds = Sets.newHashSet(receiverIds);
        } else {
            for (String groupId : receiverIds) {
                List<DubboUser> userList = userService.doGetUserIdListByGroupId(accountId, groupId);
                List<Long> userIdList = userList.stream().filter(s -> s.getStatus() == 1).map(DubboUser::getUserId).collect(Collectors.toList());
                for (Long userIdLong : userIdList) {
                    userIds.add(String.valueOf(userIdLong));
                }
            }
        }


        // Each incident is handled on its own. The handler reset and cache save below run even
        // when the incident is not in the cache; only the status change and the notice need it.
        for (String incidentId : ids) {
            Incident incident = getIncident(accountId, incidentId);
            if (incident != null) {
                // Only a PENDING incident changes state. processingProcessTime is the time since
                // the last open, so an incident opened 90000 ms ago records 90000. An incident
                // that is already PROCESSING or CLOSED keeps its state but is still saved again.
                if (incident.getProcessStatus().equals(IncidentProcessStatusEnum.PENDING)) {
                    incident.setProcessStatus(IncidentProcessStatusEnum.PROCESSING);
                    incident.setProcessingCount(incident.getProcessingCount() + 1);
                    incident.setProcessingProcessTime(System.currentTimeMillis() - incident.getLastOpenTimestamp());
                }
                // The incident is written under two keys, one by id and one built from accountId
                // and nameIdentity, so both lookups see the same updated copy.
                esSaveCacheService.save(EsSaveCacheEnum.INCIDENT_CACHE, incident.getAccountId(), incident.getId(), incident);
                String incidentIdentityCacheId = EsSaveCacheServiceImpl.generateKey(incident.getAccountId(), incident.getNameIdentity());
                esSaveCacheService.save(EsSaveCacheEnum.INCIDENT_IDENTITY_CACHE, incidentIdentityCacheId, incident);
            }
            // 先进行数据库删除 后面合并到esCache保存
            incidentDAO.removeAllIncidentHandler(accountId, incidentId);
            // One handler record per user, each with a fresh random id. The group and rule ids are
            // left null because the users were picked by hand and not by an assignment rule.
            List<AlertGroupUserOfIncident> addHandlers = new ArrayList<>();
            for (String id : userIds) {
                AlertGroupUserOfIncident alertGroupUserOfIncident = new AlertGroupUserOfIncident();
                alertGroupUserOfIncident.setId(UUID.randomUUID().toString());
                alertGroupUserOfIncident.setAccountId(accountId);
                alertGroupUserOfIncident.setAlertGroupId(null);
                alertGroupUserOfIncident.setAssignRuleId(null);
                alertGroupUserOfIncident.setIncidentId(incidentId);
                alertGroupUserOfIncident.setUserId(id);
                alertGroupUserOfIncident.setUser(userService.doGetUser(accountId, id));

                addHandlers.add(alertGroupUserOfIncident);
            }
            //保存cache
            String key = accountId + "@" + incidentId + "@all";
            // Stores the whole new handler list under "accountId@incidentId@all", the same key
            // that refreshIncidentHandler writes. The list replaces the handlers removed from the
            // database just above.
            esSaveCacheService.save(EsSaveCacheEnum.INCIDENT_HANDLER_CACHE, key, addHandlers);

            // 发送转派通知
            if (Strings.isNotBlank(type) && incident != null) {
                // type was defaulted at the top and is never blank here, so in practice the notice
                // is sent only when the incident was found in the cache.
                DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern(YYYYMMDD_HHMMSS);
                String dateTime = dateTimeFormatter.format(LocalDateTime.now());

                User user = userService.doGetUser(accountId, userId);
                IncidentVO incidentVO = convert(accountId, incident);
                // Internationalization.map is keyed by the lower-case level name and gives the
                // level label inserted into the notice and title text.
                String level = (String) Internationalization.map.get(incident.getLevel().name().toLowerCase());
                // The notice names the acting user, the current time, the level and the incident
                // serial number. The title adds the incident name text and the joined checks from
                // convert.
                String notice = eventConfiguration.getAlertTemplateSign() + user.getName() + dateTime + "转派给你一个" + level + "级别的告警事件, 事件ID:" + incident.getSeriNum() +
                        ",请及时处理";
                String title = user.getName() + "转派:【" + level + "】" + incident.getIncidentNameText() + " " + incidentVO.getChecks() + "的告警通知";

                // The Receiver uses the original receiver ids, which are group ids or user ids
                // depending on type, not the expanded user set built above.
                Receiver receiver = new Receiver(receiverIds, type, forwardVO.getChannels(), Lists.newArrayList());
                List<AlarmMode> alarmModeList = receiver.getAlarmModes();
                for (AlarmMode alarmMode : alarmModeList) {
                    // Each alarm mode carries notice and title joined by a single '@', for example
                    // "notice text@title text".
                    alarmMode.setAlertTemplateName(notice + "@" + title);
                }
                // createIncidentSnapshotInfo reads the incident from the cache again, after the
                // save above, so the snapshot already shows the PROCESSING state.
                IncidentSendSnapshotInfo snapshotInfo = createIncidentSnapshotInfo(accountId, incidentId);
                AssignInfo assignInfo = new AssignInfo(accountId, null,
                        Lists.newArrayList(receiver),
                        AssignInfoType.TRANSFER, snapshotInfo);
                // The assignment is serialized to JSON when it is sent, and no reply is awaited,
                // so later changes to the receiver do not alter this message.
                VertxUtil.getVertx().eventBus().send("assign_incident", JSON.toJSONString(assignInfo));
            }
        }

    }


    /**
     * Returns one page of incidents together with the total counts of pending, processing and
     * closed incidents under the same filters.
     */
    @Override
    @SneakyThrows
    public IncidentPage<IncidentVO> listIncidents(String accountId, String userId, String query, String type, List<String> processStatusList,
                                                  List<String> levelList, String alertSourceId, String controlled,
                                                  IncidentRequest incidentRequest, int currentPage, int pageSize) {

        // A non-positive page number becomes 1 and a non-positive size becomes 10, for example (0,
        // -3) becomes (1, 10).
        currentPage = currentPage <= 0 ? 1 : currentPage;
        pageSize = pageSize <= 0 ? 10 : pageSize;

        long startTime = System.currentTimeMillis();

        //从ES查询出所需要的incidents
        Page<Incident> incidentsEs = incidentDAO.listIncidents(accountId, userId, query, type, processStatusList, levelList, alertSourceId, controlled, incidentRequest, currentPage, pageSize);
        // The status list passed here is the one getIncidentVOPage uses to drop cached incidents
        // whose current state has left the requested statuses.
        Page<IncidentVO> incidentPage = getIncidentVOPage(accountId, null, processStatusList, incidentsEs, currentPage, pageSize);

        //各处理状态的数量直接从返回的page中取总条数
        IncidentPageCount incidentPageCount = new IncidentPageCount();
        // Three extra Elasticsearch queries with the same filters but one status each. Only
        // getPagination().getTotalCount() of each is read; their rows are not used.
        Page<Incident> pendingIncidentsEs = incidentDAO.listIncidents(accountId, userId, query, type, Arrays.asList(IncidentProcessStatusEnum.PENDING.toString()), levelList, alertSourceId, controlled, incidentRequest, currentPage, pageSize);
        incidentPageCount.setPendingCount(pendingIncidentsEs.getPagination().getTotalCount());
        Page<Incident> processIncidentsEs = incidentDAO.listIncidents(accountId, userId, query, type, Arrays.asList(IncidentProcessStatusEnum.PROCESSING.toString()), levelList, alertSourceId, controlled, incidentRequest, currentPage, pageSize);
        incidentPageCount.setProcessingCount(processIncidentsEs.getPagination().getTotalCount());
        Page<Incident> closedIncidentsEs = incidentDAO.listIncidents(accountId, userId, query, type, Arrays.asList(IncidentProcessStatusEnum.CLOSED.toString()), levelList, alertSourceId, controlled, incidentRequest, currentPage, pageSize);
        incidentPageCount.setClosedCount(closedIncidentsEs.getPagination().getTotalCount());

        // The page VO is rebuilt so the list and pagination from the converted page sit next to
        // the status counts.
        IncidentPage<IncidentVO> incidentPageWithCount = new IncidentPage(currentPage, pageSize);
        incidentPageWithCount.setList(incidentPage.getList());
        incidentPageWithCount.setPagination(incidentPage.getPagination());
        incidentPageWithCount.setIncidentPageCount(incidentPageCount);

        long endTime = System.currentTimeMillis();
        log.info("#%&incident_list_info#%&========================>>>>>>>>>>>>>>>>>本次事件列表查询ES用时： " + (endTime - startTime) + "ms 。");

        return incidentPageWithCount;
    }

    /**
     * Same Elasticsearch-then-cache path as listIncidents, driven by a query object, but without
     * status counts. Only the list of the converted page is returned.
     */
    @Override
    @SneakyThrows
    public List<IncidentVO> screenListIncidents(IncidentQO incidentQO) {

        long start = System.currentTimeMillis();
        Page<Incident> incidentsEs = incidentDAO.listIncidents(incidentQO);
        Page<IncidentVO> incidentPage = getIncidentVOPage(incidentQO.getAccountId(), null, incidentQO.getProcessStatusList(), incidentsEs, incidentQO.getCurrentPage(), incidentQO.getPageSize());
        long end = System.currentTimeMillis();
        log.info("#%&incident_list_info#%&========================>>>>>>>>>>>>>>>>>本次事件列表查询ES用时： " + (end - start) + "ms 。");

        return incidentPage.getList();
    }

    /**
     * Counts pending, processing and closed incidents for the user and type across every
     * AlertLevel, with an empty query and no alert-source or controlled filter.
     */
    @Override
    @SneakyThrows
    public IncidentPageCount getIncidentPageCount(String accountId, String userId, String type) {
        // Every AlertLevel value is passed so that no incident is excluded by level.
        List<String> levelList = Lists.newArrayList();
        for (AlertLevel al : AlertLevel.values()) {
            levelList.add(al.toString());
        }
        IncidentPageCount incidentPageCount = new IncidentPageCount();
        // Page 1 of size 10 is requested only because the DAO needs paging arguments; the total
        // count is all that is read.
        Page<Incident> pendingIncidentsEs = incidentDAO.listIncidents(accountId, userId, "", type, Arrays.asList(IncidentProcessStatusEnum.PENDING.toString()), levelList, "", "", null, 1, 10);
        incidentPageCount.setPendingCount(pendingIncidentsEs.getPagination().getTotalCount());
        Page<Incident> processIncidentsEs = incidentDAO.listIncidents(accountId, userId, "", type, Arrays.asList(IncidentProcessStatusEnum.PROCESSING.toString()), levelList, "", "", null, 1, 10);
        incidentPageCount.setProcessingCount(processIncidentsEs.getPagination().getTotalCount());
        Page<Incident> closedIncidentsEs = incidentDAO.listIncidents(accountId, userId, "", type, Arrays.asList(IncidentProcessStatusEnum.CLOSED.toString()), levelList, "", "", null, 1, 10);
        incidentPageCount.setClosedCount(closedIncidentsEs.getPagination().getTotalCount());
        return incidentPageCount;
    }


    /**
     * Builds the detail VO of one incident from its cached copy, or returns null when the incident
     * is not in the cache.
     */
    @Override
    public IncidentVO getIncidentVO(String accountId, String incidentId) throws Exception {
        IncidentVO incidentVO = null;
        Incident incidentPO = this.getIncident(accountId, incidentId);
        if (incidentPO != null) {
            // The unresolved alert count is worked out from the cached message groups, counting
            // each group whose level is not OK. For example, five groups with two at OK give 3. It
            // is set on the incident before convert copies it.
            List<MessageGroup> messageGroupList = incidentService.getAlertByIncidentIdFromCache(incidentId);
            final int count = (int) messageGroupList.stream().filter(msgGroup -> msgGroup.getLevel() != SeverityLevelEnum.OK).count();
            incidentPO.setUnresolvedAlertCount(count);
            incidentVO = this.convert(accountId, incidentPO);
        }

        if (incidentVO == null) {
            return null;
        }

        // Handler records are loaded for the incident, and the VO is returned whether or not any
        // are found.
        List<AlertGroupUserOfIncident> alertGroupUserOfIncidents =
                alertUserInIncidentDao.getAlertGropuUserOfIncidentByIncidentIds(accountId, Lists.newArrayList(incidentVO.getIncidentId()));

        if (CollectionUtils.isEmpty(alertGroupUserOfIncidents)) {
            return incidentVO;
        }

        return incidentVO;
    }

    /**
     * Builds the snapshot attached to forward and transfer assignments from the cached incident
     * and its newest alert message. The incident must be in INCIDENT_CACHE, because its getters
     * are called without a null check.
     */
    private IncidentSendSnapshotInfo createIncidentSnapshotInfo(String accountId, String incidentId) {
        Map<String, Object> map = alertMsgDataService.getLatestAlertMsg(incidentId);
        Incident incident = getIncident(accountId, incidentId);
        SeverityLevelEnum incidentLevel = incident.getLevel();
        IncidentProcessStatusEnum processStatus = incident.getProcessStatus();
        long lastOpenTime = incident.getLastOpenTimestamp();
        // IncidentDisplay supplies both display-name forms, plain and comma-joined, that the
        // snapshot carries.
        IncidentDisplay display = new IncidentDisplay(incident);

        IncidentSendSnapshotInfo incidentSendSnapshotInfo =
                new IncidentSendSnapshotInfo(incident.getAccountId(), incident.getId(), incident.getFirstDataTimestamp(), incident.getLastDataTimestamp(), incident.getUpdatedTime(),
                        incident.getCreatedTime(), incident.getMergeRuleId(), incident.getMergeRuleName(), incident.getSourceName(), display.getNameDisplay(), display.getNameDisplayComma(),
                        map, incidentLevel, processStatus, lastOpenTime, "", incident.getSeriNum(), incident.getIncidentNameText(), incident.getCiId(), null,
                        incident.getIncidentName().getTags());
        return incidentSendSnapshotInfo;
    }


    /**
     * Sends each incident in forwardVO to the given receivers as a FORWORD assignment. Unlike
     * addIncidentHandler, it changes neither the incident state nor its handlers.
     */
    @Override
    public void forwardIncident(String accountId, ForwardVO forwardVO, String userId) throws Exception {
        User user = userService.doGetUser(accountId, userId);
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern(YYYYMMDD_HHMMSS);
        String dateTime = dateTimeFormatter.format(LocalDateTime.now());

        // One Receiver is shared by all incidents. A blank type defaults to GROUP, as in
        // addIncidentHandler.
        Receiver receiver = new Receiver(forwardVO.getUserIds(), Strings.isBlank(forwardVO.getType()) ? ReceiverTypeEnum.GROUP.name() : forwardVO.getType(),
                forwardVO.getChannels(),
                Lists.newArrayList());

        // Each incident must be in the cache; its level and the VO built by convert feed the
        // notice text.
        for (String incidentId : forwardVO.getIds()) {
            Incident incident = this.getIncident(accountId, incidentId);
            IncidentVO incidentVO = this.convert(accountId, incident);
            String level = (String) Internationalization.map.get(incident.getLevel().name().toLowerCase());
            String notice = eventConfiguration.getAlertTemplateSign() + user.getName() + dateTime + "转发给你一个" + level + "级别的告警事件,事件ID:" + incident.getSeriNum() + ",请及时处理";
            String title = user.getName() + "转发:【" + level + "】" + incident.getIncidentNameText() + " " + incidentVO.getChecks() + "的告警通知";

            // The shared receiver's alarm modes are overwritten with this incident's notice@title.
            // This is correct per incident only because the assignment is serialized at send time,
            // before the next iteration rewrites them.
            List<AlarmMode> alarmModeList = receiver.getAlarmModes();
            for (AlarmMode alarmMode : alarmModeList) {
                alarmMode.setAlertTemplateName(notice + "@" + title);
            }

            IncidentSendSnapshotInfo snapshotInfo = createIncidentSnapshotInfo(accountId, incidentId);
            AssignInfo assignInfo = new AssignInfo(accountId, null, Lists.newArrayList(receiver), AssignInfoType.FORWORD, snapshotInfo);
            VertxUtil.getVertx().eventBus().send("assign_incident", JSON.toJSONString(assignInfo));
        }
    }


    /**
     * 分页获取所有事件
     */
    @Override
    public Page<IncidentVO> listIncidentsByStatus(String accountId, List<String> statuses, List<String> processStatuses, int currentPage, int pageSize) throws Exception {
        // A non-positive page becomes 1 and a non-positive size becomes 5.
        currentPage = currentPage <= 0 ? 1 : currentPage;
        pageSize = pageSize <= 0 ? 5 : pageSize;
        long timestamp = System.currentTimeMillis();
        // The offset is (currentPage - 1) * pageSize and twice the page size is requested. Page 3
        // of size 5 asks for offset 10 with size 10. getIncidentVOPage later trims the converted
        // list back to pageSize.
        Page<Incident> incidentsEs = super.listIncidentsByStatus(accountId, statuses, processStatuses, (currentPage - 1) * pageSize, currentPage, pageSize * 2);
        log.info("#%&incident_list_info#%&========================>>>>>>>>>>>>>>>>>listIncidentsByStatus=>::{}", System.currentTimeMillis() - timestamp);

        return getIncidentVOPage(accountId, statuses, processStatuses, incidentsEs, currentPage, pageSize);
    }


    @Override
    public Page<IncidentVO> listIncidentsByObjectIdentity(String accountId, ObjectIdentity oi, int currentPage, int pageSize) throws Exception {
        return null;
    }

    /**
     * Swaps the Elasticsearch hits of a page for their cached copies and converts them to VOs. ES
     * order is kept and the list is trimmed to pageSize. The statuses argument is not read;
     * processStatuses must be non-null whenever the cache returns entries.
     */
    @NotNull
    private Page<IncidentVO> getIncidentVOPage(String accountId, List<String> statuses, List<String> processStatuses, Page<Incident> incidentsEs, long currentPage, int pageSize) throws Exception {
        List<Incident> incidentEsList = incidentsEs.getList();

        List<IncidentVO> incidentVOs = Lists.newArrayList();
        Page<IncidentVO> page = new Page<>(currentPage, pageSize);

        List<Incident> incidentCaches = Lists.newArrayList();

        long timestamp = System.currentTimeMillis();
        int removedIncidents = 0;
        // Nothing is kept when the ES page is empty, and the result is then an empty list with
        // total equal to the ES total.
        if (CollectionUtils.isNotEmpty(incidentEsList)) {
            List<String> incidentIds = incidentEsList.stream().map(BaseEntity::getId).collect(Collectors.toList());

            // All ids of the page are fetched from the cache in one call. The returned map is
            // keyed "accountId@incidentId", not by the bare id.
            Map incidentsCacheMap = esSaveCacheService.getAll(EsSaveCacheEnum.INCIDENT_CACHE, accountId, new HashSet<>(incidentIds));

            // If none of the ids are cached, every hit is dropped and the page comes back empty.
            if (CollectionUtils.isNotEmpty(incidentsCacheMap.keySet())) {
                for (String incidentId : incidentIds) {
                    // A hit missing from the cache is skipped without being counted in
                    // removedIncidents, so the reported total still includes it.
                    Incident incident = (Incident) incidentsCacheMap.get(accountId + "@" + incidentId);
                    if (incident == null) {
                        continue;
                    }
                    // The cached state wins over the ES hit. An incident ES still indexes as
                    // PENDING but cached as CLOSED is dropped from a pending list and subtracted
                    // from the total.
                    if (!processStatuses.contains(incident.getProcessStatus().name())) {
                        removedIncidents += 1;
                        continue;
                    }
                    incidentCaches.add(incident);
                }
            }
        }


        log.info("#%&incident_list_info#%&========================>>>>>>>>>>>>>>>>>本次事件列表查询 缓存过滤事件 用时：" + (System.currentTimeMillis() - timestamp) + "ms 。");


        timestamp = System.currentTimeMillis();
        // convert may return null; each null counts as removed in the same way as a status
        // mismatch.
        for (Incident incident : incidentCaches) {
            IncidentVO incidentVO = convert(accountId, incident);
            if (incidentVO != null) {
                incidentVOs.add(incidentVO);
            } else {
                removedIncidents += 1;
            }
        }

        log.info("#%&incident_list_info#%&========================>>>>>>>>>>>>>>>>>本次事件列表查询 convert 用时：" + (System.currentTimeMillis() - timestamp) + "ms 。");


        List<IncidentVO> newList = Lists.newArrayList();
        // Keeps at most pageSize VOs. With pageSize 5 and 8 converted VOs, the first 5 are
        // returned as a subList view of incidentVOs.
        int num = incidentVOs.size() <= pageSize ? incidentVOs.size() : pageSize;
        newList = incidentVOs.subList(0, num);
        // Total = ES total - removed. For example, an ES total of 42 with three status mismatches
        // and no null conversions reports 39.
        page.setList(newList, incidentsEs.getPagination().getTotalCount() - removedIncidents);
        return page;
    }


    /**
     * 处理一批事件的接手/解决/失效操作
     */
    @Override
    public void handleAllIncidentIds(HandleIncidentStatusVO handleIncidentStatusVO, String accountId, String userId, String userIp) throws Exception {

        // Shared counters for the bucket callbacks, which may run on other threads. Atomic
        // integers and a synchronized list let parallel items update them together.
        AtomicInteger num = new AtomicInteger(0);
        AtomicInteger successNum = new AtomicInteger(0);
        BucketManager bucketManager = BucketManager.getInstance();
        List<String> successIdList = Collections.synchronizedList(Lists.newArrayList());
        Map<String, Object> paramMap = Maps.newHashMap();
        // The parameters of the request, passed unchanged into every audit entry written by the
        // callbacks.
        paramMap.put("incidentStatusVO", new IncidentStatusVO(handleIncidentStatusVO.getIds(), handleIncidentStatusVO.getStatus(), handleIncidentStatusVO.getProcessStatus(), handleIncidentStatusVO.getUserName(), handleIncidentStatusVO.getSolution()));
        // Each id is processed in a parallel stream. Every id must be in INCIDENT_CACHE, because
        // its nameIdentity is read without a null check.
        handleIncidentStatusVO.getIds().parallelStream().forEach(incidentId -> {
            Incident incident = (Incident) esSaveCacheService.get(EsSaveCacheEnum.INCIDENT_CACHE, accountId, incidentId);
            // EXPIRED is sent to the bucket as an IncidentInvalidAction. Every other process
            // status goes through incidentHandleAction.
            if(IncidentProcessStatusEnum.EXPIRED.equals(IncidentProcessStatusEnum.valueOf(handleIncidentStatusVO.getProcessStatus()))){
                IncidentInvalidModel incidentInvalidModel = new IncidentInvalidModel();
                incidentInvalidModel.setAccountId(accountId);
                incidentInvalidModel.setIncidentId(incidentId);
                incidentInvalidModel.setIncidentIdentity(incident.getNameIdentity());
                incidentInvalidModel.setUserId(userId);
                incidentInvalidModel.setUserName(handleIncidentStatusVO.getUserName());
                //使事件失效
                bucketManager.send(MessageProcessBucketInit.BUCKET_INCIDENT_PROCESS, "IncidentInvalidAction", incidentInvalidModel,
                        s -> {
                            // Each reply counts as done, and a reply of "success"
                            // (case-insensitive) also counts as a success. Once the done count
                            // reaches the number of ids, one audit entry is written for the whole
                            // batch.
                            num.incrementAndGet();
                            if ("success".equalsIgnoreCase(s.toString())) {
                                successNum.incrementAndGet();
                                successIdList.add(incidentId);
                            }

                            // All successful: audit without an error message. None successful:
                            // audit as total failure and throw 400. Partly successful: audit as
                            // partial success and throw 400. The audit goes through logService,
                            // not through the printAuditLog method of this class.
                            if (num.get() >= handleIncidentStatusVO.getIds().size()) {
                                if (successNum.get() >= handleIncidentStatusVO.getIds().size()) {
                                    logService.printAuditLog(accountId, userId, userIp, OperateEnum.DOEM_INVALID, "/v1/artemis/incident/handle", "使事件失效，事件名：", null, handleIncidentStatusVO, successIdList,paramMap);
                                } else if (successNum.get() == 0) {
                                    logService.printAuditLog(accountId, userId, userIp, OperateEnum.DOEM_INVALID, "/v1/artemis/incident/handle", "使事件失效，事件名：", "全部失败", handleIncidentStatusVO, successIdList,paramMap);
                                    HttpResponseUtil.throwException(400, "事件接手/解决操作失败");
                                } else if (successNum.get() < handleIncidentStatusVO.getIds().size()) {
                                    logService.printAuditLog(accountId, userId, userIp, OperateEnum.DOEM_INVALID, "/v1/artemis/incident/handle", "使事件失效，事件名：", "部分成功", handleIncidentStatusVO, successIdList,paramMap);
                                    HttpResponseUtil.throwException(400, "部分事件接手/解决操作失败");
                                }
                            }
                        },
                        o1 -> o1);
            }else {
                // CLOSED is audited as a solve and any other target status as a takeover, and the
                // description text follows the same choice.
                OperateEnum operateEnum = IncidentProcessStatusEnum.CLOSED.equals(IncidentProcessStatusEnum.valueOf(handleIncidentStatusVO.getProcessStatus())) ? OperateEnum.COMMON_SOLVE : OperateEnum.DOEM_TAKEOVER;
                String description = IncidentProcessStatusEnum.CLOSED.equals(IncidentProcessStatusEnum.valueOf(handleIncidentStatusVO.getProcessStatus())) ? "解决事件" : "接手事件";
                IncidentHandleModel incidentHandleModel =
                        new IncidentHandleModel(incidentId, incident.getNameIdentity(), accountId, userId, IncidentStatusEnum.valueOf(handleIncidentStatusVO.getStatus()), IncidentProcessStatusEnum.valueOf(handleIncidentStatusVO.getProcessStatus()), handleIncidentStatusVO.getUserName(), handleIncidentStatusVO.getSolution());
                // Sent to the same incident-process bucket as the invalidate action. The model
                // carries the target status, target process status, user name and solution.
                bucketManager.send(MessageProcessBucketInit.BUCKET_INCIDENT_PROCESS, "incidentHandleAction", incidentHandleModel,
                        s -> {
                            num.incrementAndGet();
                            if ("success".equalsIgnoreCase(s.toString())) {
                                successNum.incrementAndGet();
                                successIdList.add(incidentId);
                                log.info("#%&incident_handle_info#%&refreshIncidentHandler,incidentId:" + incidentId);
                                // After a successful take-over or solve, the incident's handler
                                // list is replaced by the acting user alone.
                                refreshIncidentHandler(accountId, incidentId, userId);
                            } else {
                                log.error("#%&incident_handle_error#%&============incidentHandleAction return {}", s.toString());
                            }

                            // Same end-of-batch audit as in the invalidate branch, with the
                            // operation and description chosen above. HttpUtil, not
                            // HttpResponseUtil, raises the 400 here.
                            if (num.get() >= handleIncidentStatusVO.getIds().size()) {
                                if (successNum.get() >= handleIncidentStatusVO.getIds().size()) {
                                    logService.printAuditLog(accountId, userId, userIp, operateEnum, "/v1/artemis/incident/handle", description, null, handleIncidentStatusVO, successIdList,paramMap);
                                } else if (successNum.get() == 0) {
                                    logService.printAuditLog(accountId, userId, userIp, operateEnum, "/v1/artemis/incident/handle", description, "全部失败", handleIncidentStatusVO, successIdList,paramMap);
                                    HttpUtil.throwException(400, "事件接手/解决操作失败");
                                } else if (successNum.get() < handleIncidentStatusVO.getIds().size()) {
                                    logService.printAuditLog(accountId, userId, userIp, operateEnum, "/v1/artemis/incident/handle", description, "部分成功", handleIncidentStatusVO, successIdList,paramMap);
                                    HttpUtil.throwException(400, "部分事件接手/解决操作失败");
                                }
                            }

                        },
                        o1 -> o1);
            }

        });

        //利用空闲时间，等待bucket返回信息
        if (num.get() >= handleIncidentStatusVO.getIds().size() && successNum.get() >= handleIncidentStatusVO.getIds().size()) return;
        // Reached when some reply has not arrived yet or some reply was not a success. The method
        // waits once for 100 ms and returns without checking the counters again.
        Thread.sleep(100);

        log.info("#%&incident_handle_info#%&--------------------事件接手解决，处理用时+100ms-----------------");
    }

    /**
     * Makes userId the only handler of the incident. The database handler rows are removed, and
     * the cache entry "accountId@incidentId@all" is overwritten with a one-element list.
     */
    @SneakyThrows
    private void refreshIncidentHandler(String accountId, String incidentId, String userId) {
        // 先进行数据库删除 后面合并到esCache保存
        incidentDAO.removeAllIncidentHandler(accountId, incidentId);
        List<AlertGroupUserOfIncident> addHandlers = new ArrayList<>();
        AlertGroupUserOfIncident alertGroupUserOfIncident = new AlertGroupUserOfIncident();
        alertGroupUserOfIncident.setId(UUID.randomUUID().toString());
        alertGroupUserOfIncident.setAccountId(accountId);
        alertGroupUserOfIncident.setAlertGroupId(null);
        alertGroupUserOfIncident.setAssignRuleId(null);
        alertGroupUserOfIncident.setIncidentId(incidentId);
        alertGroupUserOfIncident.setUserId(userId);
        alertGroupUserOfIncident.setUser(userService.doGetUser(accountId, userId));
        addHandlers.add(alertGroupUserOfIncident);
        //保存cache
        String key = accountId + "@" + incidentId + "@all";
        // Same key format as addIncidentHandler uses, so both paths replace the same cached
        // handler list.
        esSaveCacheService.save(EsSaveCacheEnum.INCIDENT_HANDLER_CACHE, key, addHandlers);
    }


    /**
     * 分页获取所有事件
     */
    @Override
    public Page<IncidentVO> listIncidentsByStatusAndAuthority(String accountId, String userId, List<String> rolesList, List<String> statuses,
                                                              List<String> processStatuses, int currentPage, int pageSize) throws Exception {
        // A non-positive page becomes 1 and a non-positive size becomes 5.
        currentPage = (currentPage <= 0) ? 1 : currentPage;
        pageSize = (pageSize <= 0) ? 5 : pageSize;
        long listIncidentTimestamp = System.currentTimeMillis();
        Page<Incident> incidentsEs = super.listIncidentsByStatus(accountId, statuses, processStatuses, 1, 0, 0);
        log.info("========================>>>>>>>>>>>>>>>>>listIncidentsByStatus=>::{}, size:{}"
                , System.currentTimeMillis() - listIncidentTimestamp
                , incidentsEs.getList() != null ? incidentsEs.getList().size() : 0);

        // Alert sources are indexed by id and passed down to the per-batch authority check.
        List<AlertSource> alertSourceList = alertSourceDAO.listAlertSource(null, accountId, 1, 100, "0");

        Map<String, AlertSource> alertSourceMap = new HashMap<>();
        // 数据源id map
        if (CollectionUtils.isNotEmpty(alertSourceList)) {
            for (AlertSource alertSource : alertSourceList) {
                alertSourceMap.put(alertSource.getId(), alertSource);
            }
        }
        long filterIncidentTimestampByAuthorityTimestamp = System.currentTimeMillis();
        // Paging happens in memory over the filtered list, not in Elasticsearch.
        List<IncidentVO> incidents = filterIncidentVOByAuthority(accountId, userId, rolesList, incidentsEs.getList(), alertSourceMap, processStatuses, currentPage, pageSize);
        if (incidents != null) {
            log.info("========================>>>>>>>>>>>>>>>>>filterIncidentVOByAuthority=>::{}, size:{}"
                    , System.currentTimeMillis() - filterIncidentTimestampByAuthorityTimestamp
                    , incidents.size());
        }
        // The page size and the total are both set to the number of returned VOs, so the total
        // describes this page only.
        Page<IncidentVO> page = new Page<>(currentPage, incidents.size());
        page.setList(incidents, incidents.size());
        return page;
    }

    /**
     * 分页多条件过滤事件
     */
    @Override
    public Page<IncidentVO> filterIncidentByAuthority(String accountId, String userId, List<String> rolesList, String query, List<String> processStatuses, int currentPage, int pageSize) throws Exception {
        Page<Incident> incidentsEs;
        // The query is escaped for the Lucene parser first, and then the full-width colon is
        // turned into an ASCII one. "合并规则：abc" thus becomes "合并规则:abc" with an unescaped colon. An
        // ASCII colon typed by the user is escaped to "\:" and does not start the exact merge-rule
        // match below.
        if (StringUtils.isNotEmpty(query)) {
            query = QueryParser.escape(query);
            if (query.contains("：")) {
                query = query.replace("：", ":");
            }
        }
        // Null or blank input becomes "", so the split and lower-case calls below always get a
        // string.
        query = StringUtils.trimToEmpty(query);

        List<String> mergeRuleIdList = Lists.newArrayList();
        List<String> alertSourceIdList = Lists.newArrayList();
        //精确查询合并规则名称，缺省合并规则匹配处理
        if ("合并规则".equals(query.split(":",2)[0]) && query.split(":",2).length > 1){
            // The text after the first colon is the exact rule name, looked up with the DAO's
            // default flag set to 0; a found rule id is added to the list.
            String mergeRuleName = query.split(":",2)[1];
            MergeRule mergeRule = mergeRuleDAO.getByRuleByNameAndDefault(accountId, 0, mergeRuleName);
            if (mergeRule.getId() != null) {
                mergeRuleIdList.add(mergeRule.getId());
            }
        }

        //模糊查询合并规则id
        List<MergeRule> mergeRuleByFuzzyName = mergeRuleDAO.getMergeRuleByFuzzyName(accountId, query.toLowerCase());
        // Merge rules whose names fuzzily match the whole lower-cased query are added as well, so
        // an id may appear twice.
        if (CollectionUtils.isNotEmpty(mergeRuleByFuzzyName)) {
            mergeRuleIdList.addAll(mergeRuleByFuzzyName.stream().map(BaseEntity::getId).collect(Collectors.toList()));
        }

        //模糊查询数据源id
        List<AlertSource> alertSourceList = alertSourceDAO.doGetAlertSourceByIgnoreCaseNameWildcard(accountId, query.toLowerCase());
        // Ids of alert sources whose names match the lower-cased query by a case-insensitive
        // wildcard; incidents from these sources are then included in the search.
        if (CollectionUtils.isNotEmpty(alertSourceList)) {
            for (AlertSource alertSource : alertSourceList) {
                alertSourceIdList.add(alertSource.getId());
            }
        }

        //获取数据源id map
        alertSourceList = alertSourceDAO.listAlertSource(null, accountId, 1, 100, "0");
        // alertSourceList is reused here to build the id map of the account's alert sources for
        // the authority check.
        Map<String, AlertSource> alertSourceMap = new HashMap<>();
        if (CollectionUtils.isNotEmpty(alertSourceList)) {
            for (AlertSource alertSource : alertSourceList) {
                alertSourceMap.put(alertSource.getId(), alertSource);
            }
        }
        // The search gets the query text together with the merge-rule and alert-source ids
        // collected above.
        incidentsEs = incidentDAO.filterIncidents(accountId, query, mergeRuleIdList, alertSourceIdList, processStatuses, 0, 0);
        List<IncidentVO> incidents = filterIncidentVOByAuthority(accountId, userId, rolesList, incidentsEs.getList(), alertSourceMap, processStatuses, currentPage, pageSize);
        // Page number 1 and a size equal to the returned count are used, so the result does not
        // echo the requested page number.
        Page<IncidentVO> page = new Page<>(1, incidents.size());
        page.setList(incidents, incidents.size());
        return page;
    }

    // 权限过滤未实现，始终返回null
    private List<IncidentVO> filterIncidentVOByAuthorityAndIncidentId(String accountId, String userId, List<String> rolesList, List<Incident> incidentCaches, Map<String, AlertSource> alertSourceMap, List<String> processStatuses, int retMaxSize) throws Exception {
        return null;
    }


    /**
     * Collects authorized VOs batch by batch and then cuts out the requested page. The page window
     * is from = (currentPage - 1) * pageSize and end = currentPage * pageSize; page 3 of size 20
     * gives 40 and 60.
     */
    private List<IncidentVO> filterIncidentVOByAuthority(String accountId, String userId, List<String> rolesList, List<Incident> incidentEsList, Map<String, AlertSource> alertSourceMap, List<String> processStatuses, int currentPage, int pageSize) throws Exception {
        List<IncidentVO> totalIncidentVo = Lists.newArrayList();

        int from = (currentPage - 1) * pageSize;
        int end = pageSize * currentPage;

        if (CollectionUtils.isNotEmpty(incidentEsList)) {
            List<String> incidentIds = incidentEsList.stream().map(BaseEntity::getId).collect(Collectors.toList());
            // Ids are read in batches of 500. For 1200 ids the batches are 0-500, 500-1000 and
            // 1000-1200; the fourth pass starts at 1500 and stops.
            int pageNum = 1;
            int size = 500;
            while (true) {
                int fromIndex = (pageNum - 1) * size;
                int endIndex = pageNum * size;
                //不必再去查询缓存
                if (fromIndex > (incidentIds.size() - 1)) {
                    break;
                }
                // The last batch is clipped to the list size.
                if (endIndex > incidentIds.size()) {
                    endIndex = incidentIds.size();
                }
                List<String> subIncidentIds = incidentIds.subList(fromIndex, endIndex);
                if (subIncidentIds == null || subIncidentIds.size() <= 0 ) {
                    break;
                }
                // Each batch is fetched from the cache in one call, and the map is keyed
                // "accountId@incidentId".
                List<Incident> incidentCaches = Lists.newArrayList();
                //缓存查询
                Map incidentsCacheMap = esSaveCacheService.getAll(EsSaveCacheEnum.INCIDENT_CACHE, accountId, new HashSet<>(subIncidentIds));
                if (CollectionUtils.isNotEmpty(incidentsCacheMap.keySet())) {
                    for (String incidentId : subIncidentIds) {
                        // Uncached ids and ids whose cached process status is not requested are
                        // skipped.
                        Incident incident = (Incident) incidentsCacheMap.get(accountId + "@" + incidentId);
                        if (incident == null) {
                            continue;
                        }
                        if (!processStatuses.contains(incident.getProcessStatus().name())) {
                            continue;
                        }
                        incidentCaches.add(incident);
                    }
                }
                // The batch check is given end as its upper bound. Its result is added only when
                // it is not null.
                List<IncidentVO> returnVoList = filterIncidentVOByAuthorityAndIncidentId(accountId, userId, rolesList, incidentCaches,
                        alertSourceMap, processStatuses, end);
                if(returnVoList != null) {
                    totalIncidentVo.addAll(returnVoList);
                }
                // Stops reading batches once enough VOs for the requested page have been
                // collected.
                if (totalIncidentVo.size() >= end) {
                    break;
                }
                pageNum++;
            }
        }

        // 分页
        if (totalIncidentVo.size() >= end) {
            // With at least end VOs the full window is returned. With fewer but at least from, the
            // tail from 'from' is returned: 50 VOs for page 3 of size 20 give items 40 to 49.
            // Otherwise the page is empty.
            return totalIncidentVo.subList(from, end);
        } else if (totalIncidentVo.size() >= from) {
            return totalIncidentVo.subList(from, totalIncidentVo.size());
        }

        return Lists.newArrayList();
    }


    /**
     * True when a tag named "roles" (case-insensitive) holds a JSON array equal to rolesList.
     * List.equals compares in order, so ["a","b"] does not match ["b","a"]. A parse failure gives
     * false.
     */
    private boolean filterMetricAlertIncident(Incident incident, List<String> rolesList) {
        try {
            List<IncidentNameTag> incidentNameTags = incident.getIncidentDisplayName().getTags();
            for (IncidentNameTag tag : incidentNameTags) {
                if (!tag.getTagName().equalsIgnoreCase("roles")) {
                    continue;
                }
                ObjectMapper objectMapper = new ObjectMapper();
                log.info("filterMetricAlertIncident:{}=={}", objectMapper.writeValueAsString(rolesList), tag.getTagValue().toString());
                // The tag value is parsed as a JSON array into a plain List of strings.
                List<String> roles = objectMapper.readValue(tag.getTagValue().toString(), List.class);
                if (rolesList.equals(roles)) {
                    return true;
                }
            }
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            return false;
        }
        return false;
    }

    /**
     * Decided by the first tag named "logsource". Its value is split on commas and trimmed, and
     * every part must be in logSources. "a, b" passes for [a, b, c] but fails for [a]. No such tag
     * gives false.
     */
    private boolean filterLogAlertIncident(Incident incident, String userId, List<String> logSources) {
        try {
            List<IncidentNameTag> incidentNameTags = incident.getIncidentDisplayName().getTags();
            //根据用户的日志源，过滤事件
            for (IncidentNameTag tag : incidentNameTags) {
                if (!"logsource".equalsIgnoreCase(tag.getTagName())) {
                    continue;
                }
                String logSourceStr = tag.getTagValue().toString();
                String[] logSourceArr = logSourceStr.split(",");
                for (String logSource : logSourceArr) {
                    if (!logSources.contains(logSource.trim())) {
                        return false;
                    }
                }
                return true;
            }
        } catch (Exception e) {
            log.error("filterLogAlertIncident incidentId:{}", incident.getId(), e);
            return false;
        }
        return false;
    }

    /**
     * 精准过滤zabbix或restapi事件
     */
    private boolean filterZabbixOrRestapiIncident(Incident incident, String userId, String alertSourceName, Map<String, List<String>> authorityData) {
        // Every tag must have a non-null value, its name must be a key of authorityData, and the
        // value's string form must be in that key's list. An incident with no tags passes. Unlike
        // the other two filters, an exception here yields true.
        try {
            List<IncidentNameTag> incidentNameTags = incident.getIncidentDisplayName().getTags();

            for (IncidentNameTag tag : incidentNameTags) {
                String tagName = tag.getTagName();
                Object tagValue = tag.getTagValue();
                if (tagValue == null ) {
                    return false;
                }
                if (!authorityData.containsKey(tagName)) {
                    return false;
                }
                List<String> datas = authorityData.get(tagName);
                if (!datas.contains(tagValue.toString())) {
                    return false;
                }
            }
        } catch (Exception e) {
            log.error("filterZabbixOrRestapiIncident incidentId:{}", incident.getId(), e);
            return true;
        }
        return true;
    }


    /**
     * 模糊查询事件列表
     */
    @Override
    public Page<IncidentVO> filterIncident(String accountId, String query, String status, String processStatus, int currentPage, int pageSize) throws Exception {
        Page<Incident> incidentsEs;
        String querySql = null;
        // Same normalization as filterIncidentByAuthority: the query is escaped for Lucene,
        // full-width colons become ASCII, and blank input becomes "".
        if (StringUtils.isNotEmpty(query)) {
            query = QueryParser.escape(query);
            if (query.contains("：")) {
                query = query.replace("：", ":");
            }
        }
        query = StringUtils.trimToEmpty(query);

        List<String> mergeRuleIdList = Lists.newArrayList();
        List<String> alertSourceIdList = Lists.newArrayList();
        // The "合并规则:" prefix selects an exact merge-rule lookup by the text after the first colon.
        if("合并规则".equals(query.split(":",2)[0]) && query.split(":",2).length > 1){
            String mergeRuleName = query.split(":",2)[1];
            MergeRule mergeRule = mergeRuleDAO.getByRuleByNameAndDefault(accountId, 0, mergeRuleName);
            if (mergeRule.getId() != null) {
                mergeRuleIdList.add(mergeRule.getId());
            }
        }

        // Rules and alert sources whose names fuzzily match the lower-cased query add their ids to
        // the search.
        List<MergeRule> mergeRuleByFuzzyName = mergeRuleDAO.getMergeRuleByFuzzyName(accountId, query.toLowerCase());
        if (CollectionUtils.isNotEmpty(mergeRuleByFuzzyName)) {
            mergeRuleIdList.addAll(mergeRuleByFuzzyName.stream().map(BaseEntity::getId).collect(Collectors.toList()));
        }

        List<AlertSource> alertSourceList = alertSourceDAO.doGetAlertSourceByIgnoreCaseNameWildcard(accountId, query.toLowerCase());
        if (CollectionUtils.isNotEmpty(alertSourceList)) {
            alertSourceIdList.addAll(alertSourceList.stream().map(BaseEntity::getId).collect(Collectors.toList()));
        }
        // processStatus is a comma-separated list such as "PENDING,PROCESSING", and both status
        // and processStatus must be non-null. Paging is done in Elasticsearch here.
        incidentsEs = incidentDAO.filterIncidents(accountId, query, mergeRuleIdList, alertSourceIdList, Lists.newArrayList(processStatus.split(",")), currentPage, pageSize);

        // The same split status list drives the cache-side filter, so incidents whose cached state
        // has moved out of it are dropped.
        return getIncidentVOPage(accountId, Lists.newArrayList(status.split(",")), Lists.newArrayList(processStatus.split(",")), incidentsEs, currentPage, pageSize);
    }


    /**
     * Clears work-order ids that the order service does not report as existing, editing the VOs of
     * result in place and returning the same page.
     */
    @Override
    public IncidentPage<IncidentVO> filterIncidentWorkOrderId(String accountId, String userId, IncidentPage<IncidentVO> result) throws Exception {
        List<IncidentVO> incidentVOList = result.getList();

        // Only non-empty work-order ids are checked. A page with none skips the remote call.
        List<String> orderIdList = new ArrayList<>();
        for (IncidentVO incidentVO : incidentVOList) {
            if (StringUtils.isNotEmpty(incidentVO.getWorkOrderId())) {
                orderIdList.add(incidentVO.getWorkOrderId());

            }
        }
        if (orderIdList.size() > 0) {
            // The ids are sent as a JSON array string built by hand, for example ["w1","w2"].
            String orderIdStr = "[\"" + String.join("\",\"", orderIdList) + "\"]";
            log.info("orderIdStr to filter:{}", orderIdStr);

            Set<String> orderIdSet = orderHttpService.getExistOrderId(accountId, userId, orderIdStr);
            log.info("filterIncidentWorkOrderId :{}", JSON.toJSONString(orderIdSet));

            for (IncidentVO incidentVO : incidentVOList) {
                if (StringUtils.isNotEmpty(incidentVO.getWorkOrderId())) {
                    // Ids missing from the returned set are set to "", and VOs without an order id
                    // are left unchanged.
                    if (!orderIdSet.contains(incidentVO.getWorkOrderId())) {
                        log.info("incident:{} set order null", incidentVO.getIncidentName());
                        incidentVO.setWorkOrderId("");
                    }
                }
            }
        }
        return result;
    }

    /**
     * Single-VO version that always makes the remote call, even when the VO carries no work-order
     * id.
     */
    @Override
    public IncidentVO filterIncidentWorkOrderId(String accountId, String userId, IncidentVO incidentVO) throws Exception {

        // The id is wrapped as a one-element JSON array string, for example ["w1"].
        String orderIdStr = "[\"" + incidentVO.getWorkOrderId() + "\"]";
        Set<String> orderIdSet = orderHttpService.getExistOrderId(accountId, userId, orderIdStr);
        log.info("filterIncidentWorkOrderId :{}", JSON.toJSONString(orderIdSet));
        if (!orderIdSet.contains(incidentVO.getWorkOrderId())) {
            log.info("incident:{} set order null", incidentVO.getIncidentName());
            incidentVO.setWorkOrderId("");
        }
        return incidentVO;
    }


    /**
     * Cache-only lookup; returns null when the incident is not in INCIDENT_CACHE for that account.
     */
    @Override
    public Incident getIncident(String accountId, String incidentId) {
        return (Incident) esSaveCacheService.get(EsSaveCacheEnum.INCIDENT_CACHE, accountId, incidentId);
    }

    /**
     * Reads the incident from Elasticsearch by id alone. Any exception is logged and turned into
     * null.
     */
    @Override
    public Incident getIncident(String incidentId){
        try {
            return incidentDAO.getIncidentById(incidentId);
        }catch (Exception e){
            log.error(ExceptionUtils.getStackTrace(e));
        }
        return null;
    }

    /**
     * Builds the list and detail VO from an incident. It queries the merge-rule service, the
     * alert-source DAO, the handler DAO and Elasticsearch twice, for checks and description. The
     * incident must have at least one alert source id, because the first one is looked up without
     * a check.
     */
    public IncidentVO convert(String accountId, Incident incident) throws Exception {

        // One timestamp is taken for all age and duration values, so they are consistent with each
        // other.
        long currentTime = System.currentTimeMillis();
        IncidentVO incidentVO = new IncidentVO();
        // Same-named properties are copied first. The setters below then overwrite the fields that
        // need conversion or lookup.
        BeanUtils.copyProperties(incident, incidentVO);
        // The current rule name is preferred. The name stored on the incident is used when the
        // rule can no longer be found.
        MergeRule mergeRule = mergeRuleService.getMergeRule(accountId, incident.getMergeRuleId());
        String mergeRuleName = (mergeRule != null) ? mergeRule.getName() : incident.getMergeRuleName();
        //当合并规则为非缺省合并规则 并且不存在事件groupTag情况下 生成事件展示名 incidentDisplayName->合并规则
        if (incident.getMergeRuleIsDefault() == 0 && StringUtils.isEmpty(incident.getGroupTag())) {
            // For a non-default rule (flag 0) with no groupTag, the display name becomes a single
            // "合并规则" tag holding the rule name. This changes the passed incident itself, not only
            // the VO.
            IncidentDisplayName incidentDisplayName = new IncidentDisplayName();
            incidentDisplayName.setTags(Lists.newArrayList(
                    new IncidentNameTag("合并规则", mergeRuleName)
            ));
            incident.setIncidentDisplayName(incidentDisplayName);
        }
        // 数据源名称及数据源恢复状态
        List<String> alertSourceIds = incident.getAlertSources();
        // Alert source names are collected in the order the DAO returns them.
        List<AlertSourceRecovery> alertSourceRecoveries = alertSourceDAO.getAlertSourceRecoveryByIds(accountId, alertSourceIds);
        List<String> alertSources = new ArrayList<>();
        // The flag starts true and is set false as soon as any source reports that it has not
        // recovered.
        AtomicBoolean alertSourcesRecovered = new AtomicBoolean(true);
        if (CollectionUtils.isNotEmpty(alertSourceRecoveries)) {
            alertSourceRecoveries.stream().forEach(
                    alertSourceRecovery -> {
                        alertSources.add(alertSourceRecovery.getName());
                        if (!alertSourceRecovery.getRecoveryStatus()) {
                            alertSourcesRecovered.set(false);
                        }
                    });
            // The recovered flag is set only when at least one recovery record was found;
            // otherwise the VO keeps its copied or default value.
            incidentVO.setAlertSourcesRecovered(alertSourcesRecovered.get());
        }
        String alertSourceNames = String.join(",", alertSources);
        // The source type shown is the type of the first alert source id.
        String sourceType = alertSourceDAO.doGetAlertSourceById(alertSourceIds.get(0)).getType();

        incidentVO.setLevel(incident.getLevel().toString());
        incidentVO.setIncidentId(incident.getId());
        incidentVO.setIncidentNameText(incident.getIncidentNameText());
        incidentVO.setIncidentName(incident.getIncidentDisplayName());
        incidentVO.setAlertSourceNames(alertSourceNames);
        incidentVO.setSourceType(sourceType);
        incidentVO.setMergeRuleName(mergeRuleName);

        // Ages are measured back from now. An incident created 300000 ms ago gets a lastCreateTime
        // of 300000.
        incidentVO.setLastCreateTime(currentTime - incident.getCreatedTime());
        incidentVO.setLastUpdateTime(currentTime - incident.getUpdatedTime());
        incidentVO.setCiId(incident.getCiId());

        // For a non-OK incident, alertCount is taken from the unresolved count copied from the
        // incident. An OK incident keeps its copied alertCount.
        if (incident.getLevel().compare(SeverityLevelEnum.OK) != 0) {
            incidentVO.setAlertCount(incidentVO.getUnresolvedAlertCount());
        }
        // Closed and expired incidents measure duration up to their last update; pending and
        // processing ones measure it up to now. The start is the reopen time when it is non-zero,
        // else the creation time. For example, reopened at T+100000 and still processing at
        // T+160000 gives 60000.
        if (!incident.getProcessStatus().name().equalsIgnoreCase(IncidentProcessStatusEnum.PENDING.name()) && !incident.getProcessStatus().name()
                .equalsIgnoreCase(IncidentProcessStatusEnum.PROCESSING.name())) {
            if (incidentVO.getReopenTime() != 0 && incidentVO.getReopenTime() != 0) {
                incidentVO.setDurationTime(incident.getUpdatedTime() - incident.getReopenTime());
            } else {
                incidentVO.setDurationTime(incident.getUpdatedTime() - incident.getCreatedTime());
            }
        } else {
            if (incidentVO.getReopenTime() != 0 && incidentVO.getReopenTime() != 0) {
                incidentVO.setDurationTime(currentTime - incident.getReopenTime());
            } else {
                incidentVO.setDurationTime(currentTime - incident.getCreatedTime());
            }
        }

        // An incident counts as controlled exactly when it has a non-empty ciId.
        Boolean controlled = true;
        if (StringUtils.isEmpty(incident.getCiId())) {
            controlled = false;
        }
        incidentVO.setControlled(controlled);

        // Handlers are read through the DAO. Duplicates by userId, compared case-insensitively,
        // are dropped, keeping the first occurrence.
        List<AlertGroupUserOfIncident> incidentHandlers = incidentDAO.getAllAlertGroupUserOfIncidents(accountId, incident.getId());

        if (CollectionUtils.isNotEmpty(incidentHandlers)) {
            List<AlertGroupUserOfIncident> newIncidentHandlers = Lists.newArrayList();
            for (AlertGroupUserOfIncident incidentHandler : incidentHandlers) {
                if (!newIncidentHandlers.stream().anyMatch(handler -> handler.getUserId().equalsIgnoreCase(incidentHandler.getUserId()))) {
                    newIncidentHandlers.add(incidentHandler);
                }
            }
            incidentHandlers = newIncidentHandlers;


            // Each handler must carry a user object, because its name is read directly.
            List<String> assignees = incidentHandlers.stream()
                    .map(alertGroupUserOfIncident -> alertGroupUserOfIncident.getUser().getName()).collect(Collectors.toList());
            incidentVO.setAssignees(new ArrayList(assignees));
        }

        // Checks and description come from Elasticsearch child documents. They follow the level
        // rule in buildCheck and buildDescription, where OK alerts are excluded unless the
        // incident itself is OK.
        String checks = buildCheck(incident.getId(), incident.getLevel().name());
        incidentVO.setChecks(checks);


        String description = buildDescription(incident.getId(), incident.getLevel().name());
        incidentVO.setDescription(description);

        // The level is set again with name(), overwriting the toString() value set earlier.
        incidentVO.setLevel(incident.getLevel().name());
        incidentVO.setProcessStatus(incident.getProcessStatus().name());
        incidentVO.setStatus(incident.getStatus().name());
        // The work-order id is set explicitly only when it is non-blank and not the literal text
        // "null".
        if (StringUtils.isNotBlank(incident.getWorkOrderId()) && !"null".equalsIgnoreCase(incident.getWorkOrderId())) {
            incidentVO.setWorkOrderId(incident.getWorkOrderId());
        }

        return incidentVO;
    }
    /**
     * Joins the check values of the incident's newest message groups with "&", up to checkNum of
     * them. Three hits c1, c2, c3 give "c1&c2&c3", and no hits give "".
     */
    private String buildCheck(String incidentId, String level) {
        StringBuilder checks = new StringBuilder("");
        BoolQueryBuilder fatherBoolQueryBuilder = new BoolQueryBuilder();
        // Only child documents that have messageGroup.group.check are considered.
        ExistsQueryBuilder existsQueryBuilder = new ExistsQueryBuilder(String.join(".",IncidentColumn.messageGroup.name(),IncidentColumn.group.name(),"check"));
        fatherBoolQueryBuilder.must(existsQueryBuilder);

        // For a non-OK incident, message groups at level OK are excluded. An OK incident keeps
        // them, because all of its alerts may be OK.
        if (!SeverityLevelEnum.OK.name().equalsIgnoreCase(level)){
            TermQueryBuilder termQueryBuilder = new TermQueryBuilder(String.join(".",IncidentColumn.messageGroup.name(),IncidentColumn.level.name()),SeverityLevelEnum.OK.name());
            fatherBoolQueryBuilder.mustNot(termQueryBuilder);
        }

        BoolQueryBuilder boolQueryBuilder = new BoolQueryBuilder();
        // Restricts the results to children whose parent, of join type incidentId, has this
        // incident's id. The third argument enables parent scoring.
        HasParentQueryBuilder hasParentQueryBuilder = new HasParentQueryBuilder(IncidentColumn.incidentId.name(), boolQueryBuilder, true);
        TermQueryBuilder termQueryBuilder1 = new TermQueryBuilder(IncidentColumn.id.name(),incidentId);
        boolQueryBuilder.must(termQueryBuilder1);

        fatherBoolQueryBuilder.must(hasParentQueryBuilder);
        // Newest message-group updates come first, so the size limit keeps the most recent checks.
        FieldSortBuilder sortBuilder = SortBuilders.fieldSort(String.join(".",IncidentColumn.messageGroup.name(),IncidentColumn.updatedTime.name()));
        sortBuilder.order(SortOrder.DESC);
        JSONObject query = new JSONObject();
        query.put("query",JSON.parseObject(fatherBoolQueryBuilder.toString()));
        query.put("sort",JSON.parseObject(sortBuilder.toString()));
        query.put("size",checkNum);
        // The query is assembled as raw JSON from the builders' string forms, because the DAO
        // takes a query string.
        List<IncidentMessageGroupRelation> messageGroupRelationLs = incidentDAO.getAlertByQuery(query.toJSONString());
        for (int i = 0; i < messageGroupRelationLs.size(); i++) {
            Map<String, Object> group = messageGroupRelationLs.get(i).getMessageGroup().getGroup();
            checks.append(group.get("check"));
            if(i != messageGroupRelationLs.size() -1){
                checks.append("&");
            }
        }
        return checks.toString();
    }

    /**
     * Returns the description of the incident's most recently updated message group that has one,
     * with OK groups excluded for non-OK incidents, or "" when none match.
     */
    private String buildDescription(String incidentId,String level){
        BoolQueryBuilder fatherBoolQueryBuilder = new BoolQueryBuilder();
        ExistsQueryBuilder existsQueryBuilder = new ExistsQueryBuilder(String.join(".",IncidentColumn.messageGroup.name(),IncidentColumn.description.name()));
        fatherBoolQueryBuilder.must(existsQueryBuilder);

        if(!SeverityLevelEnum.OK.name().equalsIgnoreCase(level)){
            TermQueryBuilder termQueryBuilder = new TermQueryBuilder(String.join(".",IncidentColumn.messageGroup.name(),IncidentColumn.level.name()),SeverityLevelEnum.OK.name());
            fatherBoolQueryBuilder.mustNot(termQueryBuilder);
        }
        BoolQueryBuilder boolQueryBuilder = new BoolQueryBuilder();
        HasParentQueryBuilder hasParentQueryBuilder = new HasParentQueryBuilder(IncidentColumn.incidentId.name(), boolQueryBuilder, true);
        TermQueryBuilder termQueryBuilder1 = new TermQueryBuilder(IncidentColumn.id.name(), incidentId);
        boolQueryBuilder.must(termQueryBuilder1);
        fatherBoolQueryBuilder.must(hasParentQueryBuilder);
        FieldSortBuilder sortBuilder = SortBuilders.fieldSort(String.join(".", IncidentColumn.messageGroup.name(), IncidentColumn.updatedTime.name()));
        sortBuilder.order(SortOrder.DESC);
        JSONObject query = new JSONObject();
        query.put("query",JSON.parseObject(fatherBoolQueryBuilder.toString()));
        query.put("sort",JSON.parseObject(sortBuilder.toString()));
        // Only the newest matching document is fetched, and the loop below returns on its first
        // element.
        query.put("size",1);
        List<IncidentMessageGroupRelation> messageGroupRelationLs = incidentDAO.getAlertByQuery(query.toJSONString());
        for (int i = 0;i< messageGroupRelationLs.size();i++){
            MessageGroup messageGroup = messageGroupRelationLs.get(i).getMessageGroup();
            return messageGroup.getDescription();
        }
        return "";
    }

    /**
     * 转换事件为导出事件
     */
    public IncidentVO convertExportIncident(String accountId, Incident incident,Map<String, MergeRule> mergeRulesMap,
                                            List<AlertSource> allAlertSources,
                                            Map<String, List<MessageGroupExportVO>> messageGroupExportMap,
                                            Map<String, List<AlertGroupUserOfIncident>> alertGroupUserOfIncidentMap) throws Exception {

        // Export variant of convert. It takes merge rules, alert sources, message groups and
        // handlers from maps built in advance instead of querying per incident.
        long currentTime = System.currentTimeMillis();
        IncidentVO incidentVO = new IncidentVO();
        BeanUtils.copyProperties(incident, incidentVO);
        // Rules are looked up by id in the preloaded map, with the stored name as fallback.
        MergeRule mergeRule = mergeRulesMap.get(incident.getMergeRuleId());
        String mergeRuleName = (mergeRule != null) ? mergeRule.getName() : incident.getMergeRuleName();
        //当合并规则为非缺省合并规则 并且不存在事件groupTag情况下 生成事件展示名 incidentDisplayName->合并规则
        if (incident.getMergeRuleIsDefault() == 0 && StringUtils.isEmpty(incident.getGroupTag())) {
            // Same display-name rule as in convert, and it also changes the passed incident.
            IncidentDisplayName incidentDisplayName = new IncidentDisplayName();
            incidentDisplayName.setTags(Lists.newArrayList(
                    new IncidentNameTag("合并规则", mergeRuleName)
            ));
            incident.setIncidentDisplayName(incidentDisplayName);
        }
        List<String> alertSourceIds = incident.getAlertSources();

        // The incident's sources are matched against the preloaded list, and at least one must
        // match because the first match supplies the type.
        List<AlertSource> alertSources = allAlertSources.stream().filter(alertSource -> alertSourceIds.contains(alertSource.getId())).collect(Collectors.toList());
        String alertSourceNames = alertSources.stream().map(AlertSource::getName).collect(Collectors.joining(","));
        String sourceType = alertSources.get(0).getType();

        incidentVO.setLevel(incident.getLevel().toString());
        incidentVO.setIncidentId(incident.getId());
        incidentVO.setIncidentNameText(incident.getIncidentNameText());
        incidentVO.setIncidentName(incident.getIncidentDisplayName());
        incidentVO.setAlertSourceNames(alertSourceNames);
        incidentVO.setSourceType(sourceType);
        incidentVO.setMergeRuleName(mergeRuleName);

        incidentVO.setLastCreateTime(currentTime - incident.getCreatedTime());
        incidentVO.setLastUpdateTime(currentTime - incident.getUpdatedTime());
        incidentVO.setCiId(incident.getCiId());

        if (incident.getLevel().compare(SeverityLevelEnum.OK) != 0) {
            incidentVO.setAlertCount(incidentVO.getUnresolvedAlertCount());
        }
        if (!incident.getProcessStatus().name().equalsIgnoreCase(IncidentProcessStatusEnum.PENDING.name()) && !incident.getProcessStatus().name()
                .equalsIgnoreCase(IncidentProcessStatusEnum.PROCESSING.name())) {
            if (incidentVO.getReopenTime() != 0 && incidentVO.getReopenTime() != 0) {
                incidentVO.setDurationTime(incident.getUpdatedTime() - incident.getReopenTime());
            } else {
                incidentVO.setDurationTime(incident.getUpdatedTime() - incident.getCreatedTime());
            }
        } else {
            if (incidentVO.getReopenTime() != 0 && incidentVO.getReopenTime() != 0) {
                incidentVO.setDurationTime(currentTime - incident.getReopenTime());
            } else {
                incidentVO.setDurationTime(currentTime - incident.getCreatedTime());
            }
        }

        Boolean controlled = true;
        if (StringUtils.isEmpty(incident.getCiId())) {
            controlled = false;
        }
        incidentVO.setControlled(controlled);

        // Handlers come from the preloaded map keyed by incident id and, unlike convert, are not
        // deduplicated by user.
        List<AlertGroupUserOfIncident> incidentHandlers = alertGroupUserOfIncidentMap.get(incidentVO.getIncidentId());

        if (CollectionUtils.isNotEmpty(incidentHandlers)) {
            List<String> assignees = incidentHandlers.stream()
                    .map(alertGroupUserOfIncident -> alertGroupUserOfIncident.getUser().getName()).collect(Collectors.toList());
            incidentVO.setAssignees(new ArrayList(assignees));

        }
        // The map must hold an entry for this incident id, because the list is iterated without a
        // null check.
        List<MessageGroupExportVO> messageGroups = messageGroupExportMap.get(incident.getId());
        String checks = "";

        for (MessageGroupExportVO messageGroup : messageGroups) {

            // Empty checks are skipped, whether null, "" or the text "null".
            if (messageGroup.getGroup().get("check") == null || messageGroup.getGroup().get("check").equals("") || messageGroup.getGroup().get("check").equals("null")) {
                continue;
            }
            if (messageGroup.getLevel() == null) {
                log.warn("messageGroup :{}  level is null", JSON.toJSONString(messageGroup));
            }

            // As in buildCheck, OK message groups are skipped unless the incident itself is OK.
            // Groups whose level is null are kept and only logged.
            if (!incidentVO.getLevel().equalsIgnoreCase(SeverityLevelEnum.OK.toString()) && messageGroup.getLevel() != null
                    && messageGroup.getLevel().toString().equalsIgnoreCase(SeverityLevelEnum.OK.toString()) ) {

                continue;
            }

            // Checks are joined with "&" in map order with no checkNum limit, and "-" stands in
            // when none remain.
            if (StringUtils.isNotEmpty(checks)) {
               checks += "&";
            }
            checks += messageGroup.getGroup().get("check");

        }
        incidentVO.setChecks(StringUtils.isEmpty(checks) ? "-" : checks);
        incidentVO.setLevel(incident.getLevel().name());
        incidentVO.setProcessStatus(incident.getProcessStatus().name());
        incidentVO.setStatus(incident.getStatus().name());
        incidentVO.setWorkOrderId(incident.getWorkOrderId());
        return incidentVO;
    }


    /**
     * 用缓存中的事件覆盖ES列表中状态不一致的事件，返回覆盖的数量
     */
    private int mergeIncidents(List<Incident> incidentsCache, List<Incident> incidentsEs) {
        // Cache entries are indexed by id, so each ES entry needs one map lookup.
        Map<String, Incident> map = Maps.newHashMap();
        for (Incident incident : incidentsCache) {
            map.put(incident.getId(), incident);
        }
        int size = incidentsEs.size();
        int removedNumber = 0;
        for (int i = 0; i < size; i++) {
            Incident incidentCache = map.get(incidentsEs.get(i).getId());
            // An ES entry is replaced in place when its cached twin differs in process status or
            // status. The replacement count is returned. If 2 of 10 ES entries have a differing
            // cached status, the list now holds those cached copies and 2 is returned.
            if (incidentCache != null && (!incidentsEs.get(i).getProcessStatus().equals(incidentCache.getProcessStatus()) || !incidentsEs.get(i).getStatus().equals(incidentCache.getStatus()))) {
                incidentsEs.set(i, incidentCache);
                removedNumber += 1;
            }
        }
        return removedNumber;
    }



    /**
     * Starts from the database map of the parent class and adds incidents with this nameIdentity
     * from the cache SQL table. A cached incident replaces a database one that has the same id.
     */
    @Override
    public Map<String, Incident> listIncidentByIdentity(String nameIdentity) {
        Map<String, Incident> map = super.listIncidentByIdentity(nameIdentity);
        List<Incident> re = new ArrayList<>();

        // The SELECT columns and the row positions both come from this one array, so row column i
        // is written through the setter of fieldNames[i]. Reordering the array keeps the two in
        // step.
        String[] fieldNames = {"id", "accountId", "incidentName", "nameIdentity", "incidentDisplayName", "incidentNameText", "status", "level", "processStatus", "sourceName",
                "sourceId", "mergeRuleId", "mergeRuleName", "mergeRuleWindow", "mergeRuleIsDefault", "mergeRuleVersionIdentity", "mergeRule", "initialTimeStamp", "firstDataTimestamp",
                "lastDataTimestamp", "lastOpenTimestamp", "resolvedTimestamp", "alertCount", "unresolvedAlertCount", "alertSources", "groupTag", "createdTime", "updatedTime"};
        String fieldSelect = Arrays.asList(fieldNames).stream().collect(Collectors.joining(", "));
        String sql = "SELECT " + fieldSelect + " from INCIDENT as a where a.nameIdentity = ?";
        // Each result row is a list of column values in the order of the SELECT.
        List list = this.esSaveCacheService.fieldQuery(EsSaveCacheEnum.INCIDENT_CACHE, sql, nameIdentity);

        if (CollectionUtils.isNotEmpty(list)) {
            list.stream().forEach(fields -> {
                List fieldList = (List) fields;
                // Rows whose column count differs from the array length are skipped.
                if (fieldList.size() == fieldNames.length) {
                    Class clazz = Incident.class;
                    try {
                        Object obj = clazz.newInstance();
                        for (int i = 0; i < fieldNames.length; i++) {
                            String fieldName = fieldNames[i];
                            try {
                                // Values are set through JavaBeans setters found by name. A failed
                                // setter is printed and skipped, leaving that property at its
                                // default.
                                PropertyDescriptor pd = new PropertyDescriptor(fieldName, clazz);
                                Method wM = pd.getWriteMethod();
                                wM.invoke(obj, fieldList.get(i));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        re.add((Incident) obj);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        // Cache results are put after the database results, so on equal ids the cached incident
        // wins.
        if (re != null && re.size() > 0) {
            for (Incident i : re) {
                map.put(i.getId(), i);
            }
        }

        return map;
    }

    /**
     * Batch version that also leaves out AUTO_EXPIRED and EXPIRED incidents on the cache side,
     * though not on the database side.
     */
    @Override
    public Map<String, Incident> listIncidentByIdentity(List<String> nameIdentitys) {

        // A null or empty list returns an empty map without touching either store.
        if (nameIdentitys == null || nameIdentitys.size() <= 0) {
            return new HashMap<>();
        }
        Map<String, Incident> map = new HashMap<>();
        // Database results go in first, so cache results for the same id overwrite them.
        Map<String, Incident> mapInDatabase = super.listIncidentByIdentity(nameIdentitys);
        if (mapInDatabase != null && mapInDatabase.size() > 0) {
            map.putAll(mapInDatabase);
        }

        // The identities are queried in chunks of 200. For 450 identities that is 200, 200 and 50.
        List<List<String>> objects = Lists.partition(nameIdentitys, 200);
        for (List<String> ids : objects) {
            try {
                // One "?" per identity builds the IN list, for example "?,?,?" for three.
                String nameIdentitysParamStr = ids.stream().map((s) -> "?").collect(Collectors.joining(","));
                // The arguments follow the placeholder order: the identities, then the two
                // excluded process statuses.
                List<Object> queryArgs = new ArrayList<>(ids);
                queryArgs.add(IncidentProcessStatusEnum.AUTO_EXPIRED);
                queryArgs.add(IncidentProcessStatusEnum.EXPIRED);
                List<Incident> re = new ArrayList<>();
                String[] fieldNames =
                        {"id", "accountId", "incidentName", "nameIdentity", "incidentDisplayName", "incidentNameText", "status", "level", "processStatus", "sourceName", "sourceId",
                                "mergeRuleId", "mergeRuleName", "mergeRuleWindow", "mergeRuleIsDefault", "mergeRuleVersionIdentity", "mergeRule", "initialTimeStamp", "firstDataTimestamp",
                                "lastDataTimestamp", "lastOpenTimestamp", "resolvedTimestamp", "alertCount", "unresolvedAlertCount", "alertSources", "groupTag", "createdTime", "updatedTime",

                        };
                String fieldSelect = Arrays.asList(fieldNames).stream().collect(Collectors.joining(", "));
                // The two "!=" conditions match the last two query arguments.
                String sql = "SELECT " + fieldSelect + " from INCIDENT as a where a.nameIdentity in (" + nameIdentitysParamStr + ")  and a.processStatus != ? and a.processStatus != ? ";
                log.info("listIncidentByIdentity sql : {}", sql);
                List list = this.esSaveCacheService.fieldQuery(EsSaveCacheEnum.INCIDENT_CACHE, sql, queryArgs.toArray());

                if (CollectionUtils.isNotEmpty(list)) {
                    list.stream().forEach(fields -> {
                        List fieldList = (List) fields;
                        // Rows are mapped into Incident by position in the same way as in the
                        // single-identity version.
                        if (fieldList.size() == fieldNames.length) {
                            Class clazz = Incident.class;
                            try {
                                Object obj = clazz.newInstance();
                                for (int i = 0; i < fieldNames.length; i++) {
                                    String fieldName = fieldNames[i];
                                    try {
                                        PropertyDescriptor pd = new PropertyDescriptor(fieldName, clazz);
                                        Method wM = pd.getWriteMethod();
                                        wM.invoke(obj, fieldList.get(i));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                re.add((Incident) obj);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

                if (re != null && re.size() > 0) {
                    for (Incident i : re) {
                        map.put(i.getId(), i);
                    }
                }

            } catch (Exception e) {

                // A failing chunk is logged and skipped, and the remaining chunks are still
                // queried.
                log.error(ExceptionUtils.getStackTrace(e));
            }
        }

        return map;
    }

    /**
     * Returns the id column of cached incidents of the account whose process status is in the
     * list.
     */
    private List<Incident> filterIncidentInIgniteCache(String accountId, List<String> processStatus) {
        // One placeholder per status, placed after the account id argument, which is added first.
        String processStatusStr = processStatus.stream().map((s) -> "?").collect(Collectors.joining(","));
        List<Object> queryArgs = new ArrayList<>();
        queryArgs.add(accountId);
        queryArgs.addAll(processStatus);

        String dml = "SELECT id FROM INCIDENT AS a WHERE a.accountId = ? and a.processStatus in (" + processStatusStr + ")";
        return this.esSaveCacheService.fieldQuery(EsSaveCacheEnum.INCIDENT_CACHE, dml, queryArgs.toArray());

    }

    /**
     * Union of name identities from the database and from the cache for the merge rule. The set
     * removes duplicates, and the set returned by the parent is the one extended.
     */
    @Override
    public Set<String> listIncidentNameIdentityByMergeRuleId(String accountId, String mergeRuleId) throws Exception {
        Set<String> nameIdentitys = super.listIncidentNameIdentityByMergeRuleId(accountId, mergeRuleId);
        List<String> l = getIncidentNameIdentityByMergeRuleIdInIgniteCache(accountId, mergeRuleId);
        nameIdentitys.addAll(l);
        return nameIdentitys;
    }

    /**
     * Distinct cached name identities of non-expired incidents under the merge rule. The first
     * column of each row is the identity.
     */
    private List<String> getIncidentNameIdentityByMergeRuleIdInIgniteCache(String accountId, String mergeRuleId) {
        List<String> re = new ArrayList<>();
        String dml = "SELECT distinct(nameIdentity) FROM INCIDENT AS a WHERE a.accountId = ? and a.mergeRuleId = ? and a.processStatus != ? and a.processStatus != ? ";
        List<List<String>> l = this.esSaveCacheService.fieldQuery(EsSaveCacheEnum.INCIDENT_CACHE, dml, accountId, mergeRuleId, IncidentProcessStatusEnum.AUTO_EXPIRED, IncidentProcessStatusEnum.EXPIRED);

        if (l != null && l.size() > 0) {
            for (List<String> s : l) {
                re.add(s.get(0));
            }
        }

        return re;
    }

    @Override
    public List<MessageGroup> getAlertByIncidentId(String accountId, String incidentId) {
        return super.getAlertByIncidentId(accountId, incidentId);
    }

    /**
     * Looks up the message groups of an incident in two cache steps. INCIDENT_MESSAGEGROUP_CACHE
     * maps the incident id to a map of group keys, and each relation is stored under incidentId +
     * groupKey with no separator.
     */
    @Override
    public List<MessageGroup> getAlertByIncidentIdFromCache(String incidentId) {
        List<MessageGroup> re = new ArrayList<>();
        Map<String, MessageGroupLevel> map = (Map<String, MessageGroupLevel>) EsSaveCacheEnum.INCIDENT_MESSAGEGROUP_CACHE.getIgniteCache().get(incidentId);
        if (map != null && map.size() > 0) {

            // Incident "i1" with group key "g7" gives the relation key "i1g7".
            Set<String> keys = map.keySet().stream().map((s) -> incidentId + s).collect(Collectors.toSet());
            Map<String, IncidentMessageGroupRelation> relations = EsSaveCacheEnum.INCIDENT_MESSAGEGROUP_RELATION_CACHE.getIgniteCache().getAll(keys);

            if (relations != null && relations.size() > 0) {
                // The groups come from the values of the getAll result, so their order follows
                // that map, not the group map.
                for (IncidentMessageGroupRelation r : relations.values()) {
                    re.add(r.getMessageGroup());
                }
            }
        }

        return re;
    }

    /**
     * Batch form for export. It collects the group keys of all incidents, fetches the relations in
     * one call and tags each group with its incident id.
     */
    public List<MessageGroupExportVO> getAlertByIncidentIdsFromCache(Set<String> incidentIds) {
        List<MessageGroupExportVO> re = new ArrayList<>();
        Map<String, Map> map = EsSaveCacheEnum.INCIDENT_MESSAGEGROUP_CACHE.getIgniteCache().getAll(incidentIds);
        if (map != null && map.size() > 0) {
            Set<String> keys = new HashSet<>();
            map.forEach((key,value) -> {
                // Relation keys are built as incidentId + groupKey, the same scheme as
                // getAlertByIncidentIdFromCache.
                Set<String> keySet = ((Map<?, ?>) value).keySet().stream().map((s) -> key + s).collect(Collectors.toSet());
                keys.addAll(keySet);
            });
            Map<String, IncidentMessageGroupRelation> relations = EsSaveCacheEnum.INCIDENT_MESSAGEGROUP_RELATION_CACHE.getIgniteCache().getAll(keys);
            if (relations != null && relations.size() > 0) {
                for (IncidentMessageGroupRelation r : relations.values()) {
                    // A JSON round trip through fastjson copies the message group into the export
                    // VO type.
                    MessageGroupExportVO messageGroupExportVO = JSONObject.parseObject(JSONObject.toJSON(r.getMessageGroup()).toString(), MessageGroupExportVO.class);
                    messageGroupExportVO.setIncidentId(r.getIncidentId());
                    re.add(messageGroupExportVO);
                }
            }
        }

        return re;
    }

    @Override
    public List<AlertLevelAndCount> getAlertCountByLevel(String incidentId) {
        return super.getAlertCountByLevel(incidentId);
    }


    @Override
    public MessageGroup getAlertById(String accountId, String incidentId, String groupIdentity) {
        return super.getAlertById(accountId, incidentId, groupIdentity);
    }

    /**
     * Attaches a work-order id to the incident in both caches and then in Elasticsearch. Returns
     * true only when all three writes succeed and false on any exception, including a null
     * incident.
     */
    @Override
    public Boolean addIncidentWorkOrder(Incident incident, String workOrderId) {

        try {
            if (incident == null) {
                throw new Exception("事件不存在");
            }
            log.info("#%&incident_workorder_info#%&addIncidentWorkOrder incidentId : {} ,workOrderId : {}", incident.getId(), workOrderId);
            incident.setWorkOrderId(workOrderId);
            // Written under the id key and the identity key, as addIncidentHandler does, so both
            // cache lookups see the order id.
            esSaveCacheService.save(EsSaveCacheEnum.INCIDENT_CACHE, incident.getAccountId(), incident.getId(), incident);
            String incidentIdentityCacheId = EsSaveCacheServiceImpl.generateKey(incident.getAccountId(), incident.getNameIdentity());
            esSaveCacheService.save(EsSaveCacheEnum.INCIDENT_IDENTITY_CACHE, incidentIdentityCacheId, incident);
            incident.setWorkOrderId(workOrderId);
            // If this ES save fails, the two cache writes above stay in place while false is
            // returned.
            incidentDAO.save(ESIndex.INCIDENT.getIndexName(), ESIndex.INCIDENT.getType(), incident);
            return true;
        } catch (Exception e) {
            log.error("#%&incident_workorder_error#%&addIncidentWorkOrder err ,msg : {}", ExceptionUtils.getStackTrace(e));
        }
        return false;
    }

    @Override
    public Incident getIncidentByOrderId(String orderId) throws Exception {
        return incidentDAO.getIncidentByOrderId(orderId);
    }

    @Override
    public Single<List<Map>> getIncidentCiInfos(String accountId, String userId, String incidentId) {
        return null;
    }


    /**
     * Scrolls through every ES incident that has a workOrderId, asks the order service which of
     * those orders still exist, and clears the id on incidents whose order is gone.
     */
    @Override
    public void doDeleteWorkOrder() {
        //滚动查询所有带工单id的事件
        Set<String> scrollIds = Sets.newHashSet();
        // Only id and workOrderId are fetched, oldest createdTime first, with scrollLength
        // documents per page.
        String query = "{\n" +
                " \"_source\":[\"id\",\"workOrderId\"], \n" +
                "    \"query\": { \"bool\": {\"must\":{\"exists\":{\"field\":\"workOrderId\"}}}},\n" +
                "    \"sort\" : [{\"createdTime\":{\"order\":\"asc\"}}], \n" +
                "    \"size\":  " + scrollLength + "\n" +
                "}";

        // A null result means the scroll could not start, and nothing is cleared.
        Map scrollResult = restBaseDAO.startScroll(
                ESIndex.INCIDENT.getIndexName(),
                ESIndex.INCIDENT.getType(),
                query,
                Incident.class);
        if(scrollResult == null){
            return ;
        }

        // String concatenation turns the scroll id into text, including a null id, which becomes
        // "null".
        String scrollId = scrollResult.get("scrollId") + "";
        scrollIds.add(scrollId);

        List<Incident> returnIncidents = (List<Incident>) scrollResult.get("result");
        // Pages are processed until a page comes back empty. Every scroll id seen is kept so all
        // can be released at the end.
        while (returnIncidents.size() > 0) {
            Map<String, String> incidents = Maps.newHashMap();
            // Maps workOrderId to incidentId. If two incidents share an order id, the later one in
            // the page wins.
            returnIncidents.stream().filter(e -> StringUtils.isNotEmpty(e.getWorkOrderId()))
                    .forEach(e -> incidents.put(e.getWorkOrderId(), e.getId()));

            doExecuteDeleteWorkOrder(incidents);

            scrollResult = restBaseDAO.continueScroll(scrollId, Incident.class);
            scrollId = scrollResult.get("scrollId") + "";
            scrollIds.add(scrollId);
            returnIncidents = (List<Incident>) scrollResult.get("result");
        }
        // All scroll ids collected are released together once the scroll is exhausted.
        restBaseDAO.stopScroll(scrollIds);
        returnIncidents.clear();
    }

    /**
     * Updates the work-order id in INCIDENT_CACHE, when the incident is cached, and then in
     * Elasticsearch, returning the DAO result.
     */
    @Override
    public Boolean udpateIncidentWorkOrder(String incidentId, String workOrderId) throws IOException {

        // The account id needed for the cache key comes from the Elasticsearch copy. If that
        // lookup fails, the cache is not touched but the ES update below still runs.
        Incident esIncident = getIncident(incidentId);
        Incident incident = esIncident == null ? null : (Incident)esSaveCacheService.get(EsSaveCacheEnum.INCIDENT_CACHE, esIncident.getAccountId(), incidentId);
        if (incident != null) {
            // Only the id-keyed cache entry is updated here, not the identity-keyed one.
            incident.setWorkOrderId(workOrderId);
            esSaveCacheService.save(EsSaveCacheEnum.INCIDENT_CACHE,incident.getAccountId(), incident.getId(), incident);
        }

        return incidentDAO.updateIncidentWorkOrder(incidentId, workOrderId);
    }

    /**
     * Takes a map of workOrderId to incidentId and checks the orders in batches of maxLength,
     * clearing the incidents whose orders no longer exist.
     */
    @Override
    public void doExecuteDeleteWorkOrder(Map<String, String> workOrderId) {
        // An empty map returns at once without any remote call.
        if(workOrderId.size() == 0) {
            return ;
        }
        log.info("doExecuteDeleteWorkOrder workOrderId:{}", JSON.toJSONString(workOrderId));
        List<String> orderIds = new ArrayList<>(workOrderId.keySet());

        List<String> orderIdList = new ArrayList<>();
        for (int i = 0; i < orderIds.size(); i++) {
            orderIdList.add(orderIds.get(i));
            // A batch is flushed every maxLength ids and at the last id. With 1200 ids and
            // maxLength 500, checks run after ids 500, 1000 and 1200.
            if((i + 1) % maxLength == 0 || i + 1 >= orderIds.size()) {
                String orderIdStr = "[\"" + String.join("\",\"",orderIdList) + "\"]";
                // The ids are sent as a hand-built JSON array string, and the ones not reported as
                // existing come back.
                List<String> deleteOrderIds = findWorkOrderIdExist(orderIdList, orderIdStr);
                log.info("deleteOrderIds:{}", deleteOrderIds);
                updateIncidentOrder(deleteOrderIds, workOrderId);

                // The buffer is reused for the next batch. findWorkOrderIdExist returns a new
                // list, so clearing it does not affect the ids just handled.
                orderIdList.clear();
            }
        }
    }


    /**
     * Counts incidents created from the start of the current minute up to now. Returns null on any
     * failure.
     */
    @Override
    public Map<String, Long> getCurrentIncidentCount() {
        Date currentMinuteTime = DateUtil.getCurrentMinuteTime(new Date());
        long startTime = currentMinuteTime.getTime();
        long endTime = System.currentTimeMillis();
        try {
            Map<String, Long> resultMap = incidentDAO.getCurrentIncidentCount(startTime, endTime);
            return resultMap;
        } catch (Exception e) {
            log.error("获取最近一分钟新生成事件数量失败");
            return null;
        }
    }


    @Override
    @SneakyThrows
    public IncidentPage<IncidentVO> listIncident(IncidentQO incidentQO) {

        //从ES查询出所需要的incidents
        Page<Incident> incidentsEs = incidentDAO.pageIncident(incidentQO);
        // The page is converted using the query's original status list, before the list is
        // overwritten below for the counts.
        Page<IncidentVO> incidentPage = getIncidentVOPage(incidentQO.getAccountId(), null, incidentQO.getProcessStatusList(), incidentsEs, incidentQO.getCurrentPage(), incidentQO.getPageSize());

        IncidentPageCount incidentPageCount = new IncidentPageCount();
        // Each count reuses the same query object with one status set. The caller's incidentQO is
        // left holding the CLOSED-only list when this returns.
        incidentQO.setProcessStatusList(Arrays.asList(IncidentProcessStatusEnum.PENDING.toString()));
        incidentPageCount.setPendingCount(incidentDAO.countIncident(incidentQO));

        incidentQO.setProcessStatusList(Arrays.asList(IncidentProcessStatusEnum.PROCESSING.toString()));
        incidentPageCount.setProcessingCount(incidentDAO.countIncident(incidentQO));

        incidentQO.setProcessStatusList(Arrays.asList(IncidentProcessStatusEnum.CLOSED.toString()));
        incidentPageCount.setClosedCount(incidentDAO.countIncident(incidentQO));


        // The page number and size are taken from the query object, not from the converted page.
        IncidentPage<IncidentVO> incidentPageWithCount = new IncidentPage(incidentQO.getCurrentPage(), incidentQO.getPageSize());
        incidentPageWithCount.setList(incidentPage.getList());
        incidentPageWithCount.setPagination(incidentPage.getPagination());
        incidentPageWithCount.setIncidentPageCount(incidentPageCount);

        return incidentPageWithCount;
    }


    /**
     * 导出事件列表
     */
    @Override
    public void exportIncident(HttpServletResponse response, IncidentQO incidentQO) throws Exception {

        // The type is used only to name the file. userId selects the saved column setting.
        String accountId = incidentQO.getAccountId();
        String userId = incidentQO.getUserId();
        String type = incidentQO.getType();
        //从ES查询出所需要的incidents
        List<Incident> incidentList = incidentDAO.listIncident(incidentQO);
        // read after the query, which sets the default (pending) status
        List<String> processStatusList = incidentQO.getProcessStatusList();
        // A mutable copy of the ES result, whose order is kept by the cache lookup below.
        List<Incident> incidentEsList = new ArrayList<>(incidentList);
        List<IncidentVO> incidentVOs = Lists.newArrayList();
        List<Incident> incidentCaches = Lists.newArrayList();
        // Cached copies replace the ES hits and uncached ones are dropped. Unlike
        // getIncidentVOPage, there is no status filter here.
        if (incidentEsList.size() > 0) {
            List<String> incidentIds = incidentEsList.stream().map(BaseEntity::getId).collect(Collectors.toList());
            // 缓存查询
            Map incidentsCacheMap = esSaveCacheService.getAll(EsSaveCacheEnum.INCIDENT_CACHE, accountId, new HashSet<>(incidentIds));

            if (!incidentsCacheMap.keySet().isEmpty()) {
                for (String incidentId : incidentIds) {
                    Incident incident = (Incident) incidentsCacheMap.get(accountId + "@" + incidentId);
                    if (incident == null) {
                        continue;
                    }
                    incidentCaches.add(incident);
                }
            }
        }
        // 查询所有合并规则
        List<MergeRule> mergeRules = mergeRuleService.listAllMergeRules(accountId);
        // Rules are indexed by id, and the first rule wins when an id repeats.
        Map<String, MergeRule> mergeRulesMap = mergeRules.stream().collect(Collectors.groupingBy(BaseEntity::getId, Collectors.collectingAndThen(Collectors.toList(), value -> value.get(0))));

        // 查询所有数据源
        alertSourceCaffeineCache.listAlertSource(accountId);
        //获取所有事件负责人
        List<AlertGroupUserOfIncident> alertGroupUserOfIncidents = incidentDAO.scrollAllAlertGroupUserOfIncidents(accountId);
        // Handler records of the whole account are grouped by incident id.
        Map<String, List<AlertGroupUserOfIncident>> alertGroupUserOfIncidentMap = alertGroupUserOfIncidents.stream().collect(Collectors.groupingBy(AlertGroupUserOfIncident::getIncidentId));

        //事件所关联的消息
        Set<String> incidentIds = incidentCaches.stream().map(BaseEntity::getId).collect(Collectors.toSet());
        // Message groups of the cached incidents are loaded in one batch and grouped by incident
        // id.
        List<MessageGroupExportVO> alertsByIncidentIdsFromCache = getAlertByIncidentIdsFromCache(incidentIds);
        Map<String, List<MessageGroupExportVO>> messageGroupExportMap = alertsByIncidentIdsFromCache.stream().collect(Collectors.groupingBy(MessageGroupExportVO::getIncidentId));

        // Rows are built with convert, one lookup set per incident.
        for (Incident incident : incidentCaches) {
            IncidentVO incidentVO = this.convert(accountId, incident);
            if (incidentVO != null) {
                incidentVOs.add(incidentVO);
            }
        }

        //根据incidentIdList获取事件信息
        List<String> incidentIdList = incidentQO.getIncidentIdList();
        // When the request names incident ids, only those are exported. The filter runs after
        // conversion, so excluded incidents are still converted.
        if (CollectionUtils.isNotEmpty(incidentIdList)) {
            incidentVOs = incidentVOs.stream().filter(incidentVO -> incidentIdList.contains(incidentVO.getIncidentId())).collect(Collectors.toList());
        }
        //获取导出控制的列名
        List<String> headList = Arrays.stream(IncidentExportColumnEnum.values()).map(f -> f.name()).collect(Collectors.toList());
        // The user's saved column setting replaces the default column list of all
        // IncidentExportColumnEnum names when it yields any fields.
        List<Map<String, Object>> userSettingColumn = (List<Map<String, Object>>) userSettingService.getUserSettingContent(accountId, userId, UserSettingColumn.column.name());
        List<String> field = UserSetting.getField(userSettingColumn);

        if (CollectionUtils.isNotEmpty(field)) {
            headList.clear();
            headList.addAll(field);
        }

        List<Map<String, Object>> exportResult = Lists.newArrayList();
        // Each row starts from the export VO. Its level is translated with convertStatus type 1,
        // empty checks or handlers become "-", and controlled is shown as a yes/no label.
        incidentVOs.forEach(incidentVO -> {
            IncidentExportVO incidentExportVO = new IncidentExportVO();
            incidentExportVO.setLevel(convertStatus(incidentVO.getLevel(), 1));
            incidentExportVO.setSeriNum(incidentVO.getSeriNum());
            incidentExportVO.setIncidentNameText(incidentVO.getIncidentNameText());
            incidentExportVO.setChecks(StringUtils.isEmpty(incidentVO.getChecks())?"-":incidentVO.getChecks());
            incidentExportVO.setAlertCount(incidentVO.getAlertCount());
            incidentExportVO.setCreatedTime(getDateByTimeStamp(incidentVO.getCreatedTime(), YYYYMMDD_HHMMSS));
            incidentExportVO.setUpdatedTime(getDateByTimeStamp(incidentVO.getUpdatedTime(), YYYYMMDD_HHMMSS));
            List<String> assignees = incidentVO.getAssignees();
            String handlers = CollectionUtils.isNotEmpty(assignees) ? String.join(",", assignees) : "-";
            incidentExportVO.setAssignees(handlers);
            incidentExportVO.setAlertSourceNames(incidentVO.getAlertSourceNames());
            incidentExportVO.setControlled(incidentVO.getControlled() ? "已纳管" : "未纳管");
            incidentExportVO.setDescription(incidentVO.getDescription());
            String s = JSONObject.toJSONString(incidentExportVO);
            // Serializing and reparsing turns the export VO into a map keyed by its property
            // names, so the column list can select them by name.
            Map<String, Object> export = JSONObject.parseObject(s, Map.class);
            IncidentDisplayName incidentName = incidentVO.getIncidentName();
            List<IncidentNameTag> tags = incidentName.getTags();
            //标签放入exoprtRes中
            tags.forEach(tag -> export.put(tag.getTagName(), tag.getTagValue()));

            // Incident name tags become extra cells keyed by tag name and overwrite a same-named
            // property. Only keys in the column list survive, so a tag is exported only when a
            // column of that name is listed.
            exportResult.add(Maps.filterKeys(export, given -> headList.contains(given)));
        });

        // With no rows, the method logs and returns without writing anything to the response.
        if (CollectionUtils.isEmpty(exportResult)) {
            log.error("事件列表查询为空，导出事件列表失败");
            return;
        }
        String incidentType = IncidentMenuEnum.translateIncidentMenuEnumIntoChinese(type);
        // The requested statuses are translated with convertStatus type 2 and joined with "_":
        // PENDING and PROCESSING give "待处理_处理中".
        String processStatusCollect = processStatusList.stream().map(processStatus -> convertStatus(processStatus, 2)).collect(Collectors.joining("_"));

        // The file name is menu label, status labels and a compact timestamp joined by "-";
        // encodeURIComponent later adds ".xlsx".
        String fileName = incidentType + "-" + processStatusCollect + "-" + getDateByTimeStamp(System.currentTimeMillis(), YYYYMMDDHHMMSS);
        // Each header maps to itself as its alias, in column-list order, which sets the column
        // order of the sheet.
        LinkedHashMap<String, String> headerMap = new LinkedHashMap<>();
        headList.forEach(head -> headerMap.put(head, head));
        //导出事件列表到excel中
        export(response, fileName, headerMap, exportResult);

    }

    /**
     * Writes the rows to an .xlsx spreadsheet in the response, spread over as many sheets as the
     * split size requires. The writer and the output stream are closed whatever happens.
     */
    public void export(HttpServletResponse response, String fileName, Map<String, String> headers,
                       List<Map<String, Object>> results) throws Exception {
        long exportStartTime = System.currentTimeMillis();
        BigExcelWriter writer = new BigExcelWriter(-1);
        try {
            writer.setHeaderAlias(headers);
            //切分规则
            String splitCountStr = CommonConfigUtils.getConf().getString("incident.export.split.count");
            // The rows per sheet come from config and default to 50000 when the key is empty.
            int splitCount = StringUtils.isNotEmpty(splitCountStr) ? Integer.parseInt(splitCountStr) : 50000;
            // Ceiling division: 120000 rows with a split of 50000 give 3 sheets, and 0 rows give
            // 0.
            int limit = (results.size() + splitCount - 1) / splitCount;
            //数据超过切分条数则放入多个sheet中, 将list集合等量切分
            List<List<Map<String, Object>>> partition =
                    Stream.iterate(0, n -> n + 1).limit(limit).parallel().map(index -> results.stream().skip((long) index * splitCount).limit(splitCount).parallel().collect(Collectors.toList())).collect(Collectors.toList());

            // Sheet i gets chunk i. The chunks are 50000, 50000 and 20000 in the example above,
            // and collecting the parallel stream keeps their index order.
            for (int i = 0; i < partition.size(); i++) {
                List<Map<String, Object>> maps = partition.get(i);
                String sheetName = "sheet" + (i + 1);
                writer.setSheet(sheetName);
                writer.write(maps);
                // Column widths are fitted to each sheet after its rows are written.
                writer.autoSizeColumnAll();
            }

            // The response is reset before content type and headers are set, so nothing written
            // earlier leaks into the download.
            response.reset();
            response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet;charset=utf-8");
            setFileDownloadHeader(response, fileName);
            writer.flush(response.getOutputStream());
            log.info("事件列表成功导出到excel文件，导出耗时{}ms", System.currentTimeMillis() - exportStartTime);
        } catch (Exception e) {
            log.error("导出事件列表异常，异常信息：{}", ExceptionUtils.getStackTrace(e));
            // Any failure is logged and rethrown as a 400 carrying the original message.
            throw HttpResponseUtil.throwException(400, e.getMessage());
        } finally {
            writer.close();
            IoUtil.close(response.getOutputStream());
        }
    }

    /**
     * Requires a request bound to the current thread; a missing User-Agent counts as empty.
     * Agents containing MSIE, TRIDENT or EDGE get a quoted filename; others get filename*.
     */
    public void setFileDownloadHeader(HttpServletResponse response, String filename) throws UnsupportedEncodingException {

        // The request is taken from the thread-bound request attributes, since only the response
        // is passed in.
        HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
        final String header = StringUtils.defaultString(request.getHeader("User-Agent")).toUpperCase();

        String headerValue = "attachment;";

        // Both branches percent-encode the name, and the encoded form already ends in ".xlsx".
        if (header.contains("MSIE") || header.contains("TRIDENT") || header.contains("EDGE")) {
            headerValue += " filename=\"" + encodeURIComponent(filename) + "\"";
        } else {
            headerValue += " filename*=UTF-8''" + encodeURIComponent(filename);
        }
        response.setHeader("Content-Disposition", headerValue);
    }

    public String encodeURIComponent(String value) throws UnsupportedEncodingException {
        // URLEncoder writes spaces as "+", and these are turned into "%20". A literal "+" in the
        // input was already encoded as "%2B", so only spaces change. "a b" becomes "a%20b.xlsx".
        return URLEncoder.encode(value, "UTF-8").replaceAll("\\+", "%20") + ".xlsx";
    }

    /**
     * A new formatter is made per call and uses the system time zone. timeStamp must be non-null,
     * because it is unboxed.
     */
    public String getDateByTimeStamp(Long timeStamp, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(new Date(timeStamp));
    }

    /**
     * Type 1 translates an alert level: disaster, high, average and warning get their labels, and
     * anything else, OK included, gets the recovered label "恢复". Any other type translates a
     * process status: processing and pending get labels, and anything else, such as CLOSED or
     * EXPIRED, gets "已解决".
     */
    public static String convertStatus(String status, int type) {
        String result = "";
        if (type == 1) {
            result = "恢复";
            if (status.equalsIgnoreCase(AlertLevel.DISASTER.name())) {
                result = "灾难";
            } else if (status.equalsIgnoreCase(AlertLevel.HIGH.name())) {
                result = "严重";
            } else if (status.equalsIgnoreCase(AlertLevel.AVERAGE.name())) {
                result = "一般严重";
            } else if (status.equalsIgnoreCase(AlertLevel.WARNING.name())) {
                result = "警告";
            }
        } else {
            result = "已解决";
            if (status.equalsIgnoreCase(IncidentProcessStatusEnum.PROCESSING.name())) {
                result = "处理中";
            } else if (status.equalsIgnoreCase(IncidentProcessStatusEnum.PENDING.name())) {
                result = "待处理";
            }
        }
        return result;
    }

    /**
     * Clears the work order of the incident behind each missing order id, going through the
     * injected service. An IOException for one id is logged and the loop continues with the next.
     */
    private void updateIncidentOrder(List<String> orderIds, Map<String, String> workOrderId) {
        for (String orderId : orderIds) {
            String incidentId = workOrderId.get(orderId);
            try {
                incidentService.udpateIncidentWorkOrder(incidentId, "");
            } catch (IOException e) {
                log.error(ExceptionUtils.getStackTrace(e));

            }
        }
    }


    /**
     * Returns the ids from allOrder that the order service did not report as existing, keeping
     * their order.
     */
    private List<String> findWorkOrderIdExist(List<String> allOrder, String queryOrderIds) {
        List<String> deleteOrderIds = new ArrayList<>();

        // The call passes fixed literal account and user arguments instead of values from a
        // request.
        Set<String> workOrderIdExist = orderHttpService.getExistOrderId("110", "2", queryOrderIds);
        for (String s : allOrder) {
            if (!workOrderIdExist.contains(s)) {
                deleteOrderIds.add(s);
            }
        }
        return deleteOrderIds;
    }

    /**
     * Writes one audit entry naming the incidents that were handled. Any exception is logged and
     * not rethrown, so audit problems never reach the caller.
     */
    public void printAuditLog(String accountId, String userId, String userIp, OperateEnum operateEnum, String URI, String description, String exceptionMsg,
                              HandleIncidentStatusVO handleIncidentStatusVO, List<String> successIdList,Map<String, Object> paramMap) {
        try {
            User user = userService.doGetUser(accountId, userId);
            List<String> ids = handleIncidentStatusVO.getIds();
            // For a partial success, the "部分成功" message is dropped and only the successful ids are
            // named.
            if (exceptionMsg != null && exceptionMsg.equals("部分成功")) {
                exceptionMsg = null;
                ids = successIdList;
            }

            String incidentNames = "";
            for (String id : ids) {
                Incident incident = incidentService.getIncident(accountId, id);
                //  拼接事件名称
                incidentNames += ",";
                // Each id must be in the cache, because its display name is read directly. Names
                // are gathered as ",a,b" and the leading comma is removed below.
                incidentNames += new IncidentDisplay(incident).getNameDisplay();
                log.info("审计——接手转发失效，incidentDisplayName{}", JSON.toJSONString(incident.getIncidentDisplayName().getTags()));
            }
            // replaceFirst removes only the leading comma, so ",a,b" becomes "a,b" and is appended
            // to the given description.
            description += incidentNames.replaceFirst(",", "");

            AuditLogUtil.printAuditLog(user, userIp, MODULE, operateEnum, URI, description, exceptionMsg,paramMap);
        } catch (Exception e) {
            log.error("#%&print_audit_log#%&print audit log occured exception.", e);
        }
    }


    /**
     * Collects up to ten incidents by severity, taking all of each level in the order disaster,
     * high, average, warning until ten are reached. It then returns the cached, converted copies.
     */
    @Override
    public List<IncidentVO> listTopTen(String userId, String accountId) throws Exception {
        List<Incident> incidentEsList = new ArrayList<>();
        List<String> levelList = new ArrayList<>();
        levelList.add(SeverityLevelEnum.DISASTER.toString().toUpperCase());
        levelList.add(SeverityLevelEnum.HIGH.toString().toUpperCase());
        levelList.add(SeverityLevelEnum.AVERAGE.toString().toUpperCase());
        levelList.add(SeverityLevelEnum.WARNING.toString().toUpperCase());
        // With 4 disaster and 8 high incidents, the list reaches 12 after the second level and is
        // cut to the first 10: 4 disaster and 6 high.
        for (String level : levelList) {
            List<Incident> incidentList = incidentDAO.listTopTenIncidenty(userId, accountId, level);
            if (incidentList == null || incidentList.size() == 0) {
                continue;
            }
            incidentEsList.addAll(incidentList);
            if (incidentEsList != null && incidentEsList.size() >= 10) {
                incidentEsList = incidentEsList.subList(0, 10);
                break;
            }
        }

        List<IncidentVO> incidentVOs = Lists.newArrayList();
        List<Incident> incidentCaches = Lists.newArrayList();
        if (incidentEsList != null && incidentEsList.size() != 0) {
            // Uncached incidents are dropped after the cut, so fewer than ten may be returned.
            List<String> incidentIds = incidentEsList.stream().map(BaseEntity::getId).collect(Collectors.toList());
            // 缓存查询
            Map incidentsCacheMap = esSaveCacheService.getAll(EsSaveCacheEnum.INCIDENT_CACHE, accountId, new HashSet<>(incidentIds));

            if (!incidentsCacheMap.keySet().isEmpty()) {
                for (String incidentId : incidentIds) {
                    Incident incident = (Incident) incidentsCacheMap.get(accountId + "@" + incidentId);
                    if (incident == null) {
                        continue;
                    }
                    incidentCaches.add(incident);
                }
            }
        }

        for (Incident incident : incidentCaches) {
            IncidentVO incidentVO = convert(accountId, incident);
            if (incidentVO != null) {
                incidentVOs.add(incidentVO);
            }
        }
        return incidentVOs;
    }

    @Override
    @SneakyThrows
    public List<OccurValue> getIncidentSumWithinSevenDays(String accountId, String userId) {
        // The range starts at 00:00, system time zone, six days before today, so it covers today
        // and the six days before.
        long begin = LocalDateTime.of(LocalDate.parse(LocalDate.now().minusDays(6).format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))), LocalTime.of(0, 0)).atZone(ZoneId.systemDefault())
                .toInstant().toEpochMilli();
        // The range ends at the current instant, so today's count is partial.
        long end = System.currentTimeMillis();
        return incidentDAO.getIncidentSumWithinSomeDays(accountId, userId, begin, end);
    }

    @Override
    public TwoDaysRecentProcessTimeAvg getIncidentProcessTimeAvgWithinTowDays(String accountId, String userId, Integer days) throws Exception {
        // Midnight today in the system time zone. The format-and-parse round trip gives back the
        // same date.
        long todayBegin = LocalDateTime.of(LocalDate.parse(LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))), LocalTime.of(0, 0)).atZone(ZoneId.systemDefault())
                .toInstant().toEpochMilli();
        long todayEnd = System.currentTimeMillis();
        // With days = 1 the range starts at today's midnight, and with days = 2 at yesterday's.
        // days must be non-null and is scaled by whole 24-hour spans.
        long yesterdayBegin = todayBegin - (24 * 60 * 60 * 1000L) * (days - 1);
        long yesterdayEnd = todayEnd;
        log.info("#%&overview_info#%&yesterdayBegin：{}, yesterdayEnd：{}", yesterdayBegin, yesterdayEnd);
        // The same begin and end are passed for both range pairs the DAO takes.
        return incidentDAO.getIncidentProcessTimeAvgWithinSomeDays(accountId, userId, yesterdayBegin, yesterdayEnd, yesterdayBegin, yesterdayEnd);
    }

    /**
     * Deletes the incident document from Elasticsearch and then its INCIDENT_CACHE entry under
     * "accountId@incidentId".
     */
    @Override
    public void removeIncidentById(String accountId, String incidentId) throws Exception {
        restBaseDAO.delete(ESIndex.INCIDENT.getIndexName(), ESIndex.INCIDENT.getType(), incidentId);
        // 删除缓存
        EsSaveCacheEnum.INCIDENT_CACHE.getIgniteCache().remove(accountId + "@" + incidentId);
    }

    @Override
    public void removeAlertByIncidentIdFromCache(String incidentId) throws Exception {
        // The incident's map of group keys decides which alerts are removed. When there is no map,
        // only the final remove below runs.
        Map<String, MessageGroupLevel> map = (Map<String, MessageGroupLevel>) EsSaveCacheEnum.INCIDENT_MESSAGEGROUP_CACHE.getIgniteCache().get(incidentId);
        if (map != null && map.size() > 0) {
            map.keySet().forEach(s->{
                String key = incidentId + s;
                //删除es中存储的消息
                List<QueryCondition> queryConditions = new ArrayList<>();
                // Each ES delete matches messageGroup.groupIdentity equal to the group key, with
                // no incident term in the condition.
                queryConditions.add(new QueryCondition("messageGroup.groupIdentity",s,"must","term",true));
                try {
                    // A failed ES delete is logged, and the relation cache entry is still removed.
                    restBaseDAO.deleteByConditions(ESIndex.INCIDENT.getIndexName(),ESIndex.INCIDENT.getType(), queryConditions);

                } catch (Exception e) {
                    log.error("清除警报es数据异常，{}", ExceptionUtils.getStackTrace(e));

                }
                //删除消息缓存
                EsSaveCacheEnum.INCIDENT_MESSAGEGROUP_RELATION_CACHE.getIgniteCache().remove(key);
              });
        }
        // The group map of the incident is removed last, after every relation it pointed to.
        EsSaveCacheEnum.INCIDENT_MESSAGEGROUP_CACHE.getIgniteCache().remove(incidentId);
    }
    /**
     * Fetches up to size alert child documents of the incident for the account, newest updatedTime
     * first, mapped to relation VOs.
     */
    @Override
    public List<IncidentMessageGroupRelationVo> getAlertList(String accountId,String incidentId,Integer size){
        BoolQueryBuilder boolQueryBuilder = new BoolQueryBuilder();
        // The account match and the parent id match use the keyword sub-fields for exact terms.
        TermQueryBuilder accountIdBuilder = new TermQueryBuilder("accountId.keyword", accountId);
        ExistsQueryBuilder messageGroup = new ExistsQueryBuilder("messageGroup");
        boolQueryBuilder.must(messageGroup).must(accountIdBuilder);
        TermQueryBuilder incidentIdQueryBuilder = new TermQueryBuilder(IncidentColumn.id.name().concat(".keyword"), incidentId);
        // Children are matched through their parent of join type incidentId, with parent scoring
        // off, unlike buildCheck.
        HasParentQueryBuilder parent_type = new HasParentQueryBuilder("incidentId", incidentIdQueryBuilder, false);
        boolQueryBuilder.must(parent_type);
        JSONObject query = new JSONObject();
        query.put("query",JSONObject.parse(boolQueryBuilder.toString()));
        query.put("size",size);
        // The sort uses the top-level updatedTime, not messageGroup.updatedTime as in buildCheck.
        FieldSortBuilder updatedTime = SortBuilders.fieldSort("updatedTime");
        updatedTime.order(SortOrder.DESC);
        query.put("sort", JSONObject.parse(updatedTime.toString()));
        return  incidentDAO.selectByQuery(query.toJSONString(),IncidentMessageGroupRelationVo.class);
    }
}
