/*
 * Delivers incident notifications. Assignment requests arrive as JSON on the Vert.x event-bus
 * address assign_incident, are parsed into AssignInfo and put on a static blocking queue, and one
 * long-lived RxJava pipeline drains that queue. For each receiver in a request, the code resolves
 * enabled users (or webhook URLs), may rewrite the stored incident handlers for loop or
 * level-change assignments, and writes an assign log keyed by a fresh sendId. It then renders a
 * Beetl template per alarm mode and sends it through the SendChannel registered for that contact
 * type. Before a channel is called, silence rules are checked and an IncidentSilenceModel is
 * posted to the incident-process bucket; afterwards incident logs record a status derived from the
 * channel's integer result. The channel map filled in init is read by send, and a userAlarmList
 * shared across one request's receivers keeps a user from being added twice for the same alarm
 * type and template.
 */
package com.ixnodor.doem.artemis.assign;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixnodor.doem.artemis.assign.dto.AssignInfo;
import com.ixnodor.doem.artemis.assign.dto.IncidentSendSnapshotInfo;
import com.ixnodor.doem.artemis.boot.Config;
import com.ixnodor.doem.artemis.boot.EventConfiguration;
import com.ixnodor.doem.artemis.bucket.BucketManager;
import com.ixnodor.doem.artemis.server.bucket.MessageProcessBucketInit;
import com.ixnodor.doem.artemis.server.bucketmodel.IncidentSilenceModel;
import com.ixnodor.doem.artemis.server.cache.EsSaveCacheEnum;
import com.ixnodor.doem.artemis.server.cache.caffeine.AlertTemplateCaffeineCache;
import com.ixnodor.doem.artemis.server.cache.caffeine.UserCaffeineCache;
import com.ixnodor.doem.artemis.server.cache.guava.AlertSourceCaffeineCache;
import com.ixnodor.doem.artemis.server.cache.guava.MergeRuleCaffeineCache;
import com.ixnodor.doem.artemis.server.channel.SendChannel;
import com.ixnodor.doem.artemis.server.constant.AlarmModeEnum;
import com.ixnodor.doem.artemis.server.constant.AlertLevel;
import com.ixnodor.doem.artemis.server.constant.AssignLogStatusEnum;
import com.ixnodor.doem.artemis.server.constant.ContactEnum;
import com.ixnodor.doem.artemis.server.constant.IncidentLogType;
import com.ixnodor.doem.artemis.server.constant.IncidentProcessStatusEnum;
import com.ixnodor.doem.artemis.server.constant.ReceiverTypeEnum;
import com.ixnodor.doem.artemis.server.constant.SeverityLevelEnum;
import com.ixnodor.doem.artemis.server.dao.AlertMsgDataDAO;
import com.ixnodor.doem.artemis.server.dao.IncidentDAO;
import com.ixnodor.doem.artemis.server.dubbo.vo.IncidentMessageGroupRelationVo;
import com.ixnodor.doem.artemis.server.po.AlarmMode;
import com.ixnodor.doem.artemis.server.po.AlertGroupUserOfIncident;
import com.ixnodor.doem.artemis.server.po.AlertSilence;
import com.ixnodor.doem.artemis.server.po.AlertSource;
import com.ixnodor.doem.artemis.server.po.AlertTemplate;
import com.ixnodor.doem.artemis.server.po.AlertVO;
import com.ixnodor.doem.artemis.server.po.AssignLog;
import com.ixnodor.doem.artemis.server.po.Incident;
import com.ixnodor.doem.artemis.server.po.IncidentLog;
import com.ixnodor.doem.artemis.server.po.IncidentName;
import com.ixnodor.doem.artemis.server.po.IncidentNameTag;
import com.ixnodor.doem.artemis.server.po.Internationalization;
import com.ixnodor.doem.artemis.server.po.MergeRule;
import com.ixnodor.doem.artemis.server.po.MessageGroup;
import com.ixnodor.doem.artemis.server.po.Notifier;
import com.ixnodor.doem.artemis.server.po.Receiver;
import com.ixnodor.doem.artemis.server.po.User;
import com.ixnodor.doem.artemis.server.service.AlertMsgDataService;
import com.ixnodor.doem.artemis.server.service.AlertService;
import com.ixnodor.doem.artemis.server.service.AlertSilenceService;
import com.ixnodor.doem.artemis.server.service.AssignLogService;
import com.ixnodor.doem.artemis.server.service.AssignRuleService;
import com.ixnodor.doem.artemis.server.service.EsSaveCacheService;
import com.ixnodor.doem.artemis.server.service.IncidentLogService;
import com.ixnodor.doem.artemis.server.service.IncidentService;
import com.ixnodor.doem.artemis.server.verticle.AssignAlarmMessage;
import com.ixnodor.dpm.common.util.VertxUtil;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import io.vertx.core.AbstractVerticle;
import io.vertx.core.eventbus.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.util.Strings;
import org.beetl.core.Configuration;
import org.beetl.core.GroupTemplate;
import org.beetl.core.resource.StringTemplateResourceLoader;
import org.reflections.Reflections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class AssignVerticle extends AbstractVerticle {

	private static final Logger log = LoggerFactory.getLogger(AssignVerticle.class);
	@Autowired
	private Config conf;
	@Autowired
	private IncidentService incidentService;
	@Autowired
	private IncidentLogService incidentLogService;
	@Autowired
	private AlertService alertService;

	@Autowired
	private UserCaffeineCache userCaffeineCache;
	@Autowired
	private AssignLogService assignLogService;
	@Autowired
	private EventConfiguration eventConfiguration;
	@Autowired
	private EsSaveCacheService esSaveCacheService;
	@Autowired
	private  AlertTemplateCaffeineCache alertTemplateCaffeineCache;
	@Autowired
	private AlertSourceCaffeineCache alertSourceCaffeineCache;
	@Autowired
	private MergeRuleCaffeineCache mergeRuleCaffeineCache;
	@Autowired
	private IncidentDAO incidentDAO;
	@Autowired
	private AlertSilenceService alertSilenceService;
	@Autowired
	private AssignRuleService assignRuleService;
	@Autowired
	private AlertMsgDataService alertMsgDataService;
	@Autowired
	private AlertMsgDataDAO alertMsgDataDAO;
	/**
	 * Six channel beans selected by qualifier; init registers each of them in sendUtilsMap under
	 * its own type.
	 */
	@Autowired
	@Qualifier("wechatChannel")
	private SendChannel wechatChannel;
	@Autowired
	@Qualifier("emailChannel")
	private SendChannel emailChannel;
	@Autowired
	@Qualifier("smsChannel")
	private SendChannel smsChannel;
	@Autowired
	@Qualifier("dingtalkChannel")
	private SendChannel dingtalkChannel;
	@Autowired
	@Qualifier("dingtalkWebhookChannel")
	private SendChannel dingtalkWebhookChannel;
	@Autowired
	@Qualifier("welinkChannel")
	private SendChannel welinkChannel;
	/**
	 * Base of the user-directory service. send posts each user's alias to this value plus
	 * "/mdm/getUserInMDM" to pick up a phone number, an employee number and a mail address.
	 */
	@Value("${mdm.url:203.0.113.30:8080/example-itsm}")
	private String mdmUrl;

	/**
	 * Beetl group template built in the constructor. Because its loader is a
	 * StringTemplateResourceLoader, each string passed to getTemplate is compiled from its own
	 * text.
	 */
	private GroupTemplate gt;
	/**
	 * Static, so every instance shares it: channel beans keyed by their lower-cased getType(),
	 * filled in init and looked up in send by the lower-cased ContactEnum name.
	 */
	private static final Map<String, SendChannel> sendUtilsMap = Maps.newConcurrentMap();
	/**
	 * Hand-off between the event-bus consumer in start, which offers, and the single emitter loop
	 * in createSendMassageFlowable, which takes. It is created without a capacity bound.
	 */
	public static final LinkedBlockingQueue<com.ixnodor.doem.artemis.server.verticle.AssignAlarmMessage> ASSIGN_ALARM_MESSAGE_QUEUE = new LinkedBlockingQueue<>();

	/**
	 * Safe output is switched on so that a placeholder with no bound value renders as empty
	 * instead of failing. Template variables come partly from per-incident tags and message
	 * fields, which differ between incidents.
	 */
	public AssignVerticle() throws IOException {
		final StringTemplateResourceLoader resourceLoader = new StringTemplateResourceLoader();
		final Configuration cfg = Configuration.defaultConfiguration();
		cfg.setSafeOutput(true);
		this.gt = new GroupTemplate(resourceLoader, cfg);
	}

	/**
	 * Runs after injection. The Reflections scan only logs the SendChannel subtypes found in the
	 * channel package; delivery uses just the six injected beans. Each is stored under its
	 * lower-cased type so that send can find it from a ContactEnum name; for example, a type "SMS"
	 * is stored as "sms".
	 */
	@PostConstruct
	private void init() throws Exception {
		final String parentPackage = SendChannel.class.getPackage().getName();
		final Reflections reflections = new Reflections(parentPackage);
		final Set<Class<? extends SendChannel>> classSet = reflections.getSubTypesOf(SendChannel.class);
		log.info("superclassList {}", classSet);

		sendUtilsMap.put(wechatChannel.getType().toLowerCase(), wechatChannel);
		sendUtilsMap.put(emailChannel.getType().toLowerCase(), emailChannel);
		sendUtilsMap.put(smsChannel.getType().toLowerCase(), smsChannel);
		sendUtilsMap.put(dingtalkChannel.getType().toLowerCase(), dingtalkChannel);
		sendUtilsMap.put(dingtalkWebhookChannel.getType().toLowerCase(), dingtalkWebhookChannel);
		sendUtilsMap.put(welinkChannel.getType().toLowerCase(), welinkChannel);
	}

	/**
	 * Starts the draining pipeline, then registers the consumer. Each body is parsed with fastjson
	 * into AssignInfo inside an unordered executeBlocking call, so concurrent messages may reach
	 * the queue in any order, and is wrapped with an empty list into AssignAlarmMessage. When
	 * config key assign.verticle is false, the message is dropped. The consumer never replies to
	 * the sender.
	 */
	public void start() throws Exception {
		createSendMassageFlowable();
		vertx.eventBus().consumer("assign_incident", message -> {
			VertxUtil.getVertx().executeBlocking(future -> {
				if (conf.getBoolean("assign.verticle", true)) {
					final AssignInfo assignInfo = JSON.parseObject(message.body().toString(), AssignInfo.class);
					//封装成队列消息，并放入queue中
					AssignAlarmMessage assignAlarmMessage = new AssignAlarmMessage(Lists.newArrayList(), assignInfo);
					boolean suc = false;
					// Retries the offer every 100 ms until the queue accepts the message; an
					// interrupt during the sleep is only logged and the loop goes on.
					do {
						if(log.isInfoEnabled()){
							log.info("#%&assign_info#%&Offer one message to queue, message is : {}", JSON.toJSONString(assignAlarmMessage));
						}
						suc = ASSIGN_ALARM_MESSAGE_QUEUE.offer(assignAlarmMessage);
						log.info("#%&assign_info#%&Offer one message to queue successfully!");
						if(!suc){
							log.warn("Offer alarm message failed! retry!");
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								log.error("#%&assign_error#%&Thread sleep error {}", ExceptionUtils.getStackTrace(e));
							}
						}
					} while(!suc);
				}
			}, false, result -> {
				// Only failures of the blocking task are logged; on success the work continues in
				// the queue pipeline.
				if (result.failed()) {
					if (result.failed()) {
						log.error("#%&assign_error#%&send notification result {} fail {}", new Object[] { result, result.cause() });
					}
				}
			});
		});
	}

	/**
	 * Builds the single Notifier stored in an assign log. Its name joins all user names with
	 * commas, and its contacts are the ContactEnum names for the receiver's alarm modes. Example:
	 * users {a, b} with email and sms modes give one Notifier named "a,b" (order follows the
	 * HashSet) with contacts email and sms. An empty user set gives an empty name.
	 */
	private List<Notifier> getNotifierList(final Receiver receiver, final Set<String> userNameSet) {
		final List<Notifier> result = Lists.newArrayList();
		final String name = String.join(",", userNameSet);
		// Two alarm modes that map to the same ContactEnum collapse into one contact because the
		// result is a set.
		final Set<String> contact = (Set<String>)receiver.getAlarmModes().stream().map(mode -> ContactEnum.getContactEnum(receiver.getType(), mode.getType()).name()).collect(Collectors.toSet());
		result.add(new Notifier("", name, Lists.newArrayList(contact)));
		return result;
	}

	/**
	 * Resolves a receiver to enabled users keyed by userId. USER receivers read the user cache
	 * under "accountId@USER@receiverId". CMDB receivers combine the CI's operators from
	 * assignRuleService with users found through the aliases of the incident's handlers. GROUP
	 * receivers split the id on commas and read "accountId@GROUP@groupId" for each part, so
	 * "g1,g2" gives two lookups. Another type, or an exception partway through, returns what was
	 * gathered so far.
	 */
	private Map<String, User> getEnableUserList(final String accountId, final Receiver receiver, final String ciId, final String incidentId) {
		final Map<String, User> allUsers = Maps.newHashMap();
		try {
			if (receiver.getType().equalsIgnoreCase(ReceiverTypeEnum.USER.name())) {
				final String key = accountId.concat("@").concat(ReceiverTypeEnum.USER.name()).concat("@").concat(receiver.getId());
				final List<User> users = userCaffeineCache.get(key);
				for (final User user : users) {
					this.addUser2List(allUsers, user, receiver);
				}
			} else if(receiver.getType().equalsIgnoreCase(ReceiverTypeEnum.CMDB.name())) {
				//通过cmdb获知运维人员
				final Set<User> cmdbOperator = assignRuleService.getCMDBOperator(ciId,accountId);
				//通过告警处置人查询douc用户
				List<AlertGroupUserOfIncident> incidentHandlers = incidentDAO.getAllAlertGroupUserOfIncidents(accountId, incidentId);
				// Keeps the first handler for each userId, ignoring case; for example, handlers
				// u1, U1, u2 leave u1 and u2.
				if(CollectionUtils.isNotEmpty(incidentHandlers)) {
					List<AlertGroupUserOfIncident> newIncidentHandlers =  Lists.newArrayList();
					for (AlertGroupUserOfIncident incidentHandler : incidentHandlers) {
						final boolean match = newIncidentHandlers.stream().anyMatch(handler -> handler.getUserId().equalsIgnoreCase(incidentHandler.getUserId()));
						if(!match){
							newIncidentHandlers.add(incidentHandler);
						}
					}
					incidentHandlers = newIncidentHandlers;
					// Handler aliases are turned into user records so they pass the same status
					// filter as the CMDB operators; the operator set returned by assignRuleService
					// is extended in place.
					Set<String> workset = incidentHandlers.stream().map(alertGroupUserOfIncident->alertGroupUserOfIncident.getUser().getUserAlias()).collect(Collectors.toSet());
					Set<User> doucUser = assignRuleService.getDoucUser(accountId, workset);
					cmdbOperator.addAll(doucUser);
				}
				if (CollectionUtils.isNotEmpty(cmdbOperator)){
					for (final User user : cmdbOperator) {
						this.addUser2List(allUsers, user, receiver);
					}
				}
			} else if (receiver.getType().equalsIgnoreCase(ReceiverTypeEnum.GROUP.name())) {
				String[] alertGroupIds = receiver.getId().split(",");
				for (String groupId : alertGroupIds) {
					final String key = accountId.concat("@").concat(ReceiverTypeEnum.GROUP.name()).concat("@").concat(groupId);
					List<User> userList = userCaffeineCache.get(key);
					if (log.isInfoEnabled()) {
						log.info("#%&assign_info#%&查询douc用户组 {},返回结果：{},receive:{}", groupId, JSON.toJSONString(userList), JSON.toJSONString(receiver));
					}
					for (User user : userList) {
						addUser2List(allUsers, user, receiver);
					}
				}
			} else {
				log.error("#%&assign_error#%&ReceiverType is not exists");
			}
		} catch (Exception e) {
			log.error("#%&assign_error#%&Get user occoured exception! {}", ExceptionUtils.getStackTrace(e));
		}
		log.info("#%&assign_info#%&casey-check buildAssignAlarmMessage-allUsers =====>>>{}", JSONObject.toJSONString(allUsers));
		return allUsers;
	}

	/**
	 * Keeps only users whose status equals "1", ignoring case. The first user seen for a userId
	 * wins, and the receiver argument is not consulted.
	 */
	private void addUser2List(final Map<String, User> allUsers, final User user, final Receiver receiver) {
		if ("1".equalsIgnoreCase(user.getStatus())) {
			if(!allUsers.keySet().contains(user.getUserId())){
				allUsers.put(user.getUserId(), user);
			}
		}
	}

	/**
	 * Builds the one long-lived delivery pipeline. The create lambda loops forever on a blocking
	 * take(), so subscribeOn gives it its own new thread. observeOn moves each message to the io
	 * scheduler, where flatMap merges the result streams of rxSendAlertMessage. BUFFER
	 * backpressure keeps messages while downstream lags. After a pipeline error, retry(3)
	 * resubscribes, which starts a new emitter loop on the same static queue.
	 */
	private void createSendMassageFlowable() {
		System.setProperty("rx2.buffer-size", "2048");
		Flowable.<AssignAlarmMessage>create(emitter -> {
			while(true){
				log.info("#%&assign_info#%&take from queue assignAlarmMessage wait ...");
				AssignAlarmMessage alertRuleMessage = null;
				try {
					// take() blocks the dedicated thread until a message arrives. A take or log
					// that throws is logged and the loop continues, so the Flowable never
					// completes on its own.
					alertRuleMessage = ASSIGN_ALARM_MESSAGE_QUEUE.take();
					if (log.isInfoEnabled()) {
						log.info("#%&assign_info#%&take from queue assignAlarmMessage=========>>>>>>>>>{}", JSON.toJSONString(alertRuleMessage));
					}
					emitter.onNext(alertRuleMessage);
				} catch (Exception e) {
					log.error("#%&assign_error#%&Task message from ASSIGN_ALARM_MESSAGE_QUEUE occurred exception: ", e);
				}
			}
		}, BackpressureStrategy.BUFFER)
		.subscribeOn(Schedulers.newThread())
		.observeOn(Schedulers.io())
		.flatMap(alertRuleMessage -> rxSendAlertMessage(alertRuleMessage.getAssignInfo()))
		.doOnError(onError-> log.error(ExceptionUtils.getStackTrace(onError)))
		.retry(3)
		.subscribe();
	}

	/**
	 * Turns one AssignInfo into a stream of per-alarm-mode send results. Snapshot fields are read
	 * once, and the check string is computed once per request. Each receiver gets a new UUID
	 * sendId, set on the receiver object itself. Its users or URLs are resolved, an assign log is
	 * written, and one send is made per alarm mode. userAlarmList is created here and shared by
	 * every receiver of this request. An exception before the stream is built yields a single
	 * false.
	 */
	private Flowable<Boolean> rxSendAlertMessage(AssignInfo assignInfo) {
		try {
			IncidentSendSnapshotInfo incidentSendSnapshotInfo = assignInfo.getIncidentSendSnapshotInfo();
			String mergeRuleId = incidentSendSnapshotInfo.getMergeRuleId();
			String incidentId = incidentSendSnapshotInfo.getIncidentId();
			String accountId = assignInfo.getAccountId();
			String seriNum = incidentSendSnapshotInfo.getSeriNum();
			String incidentNameText = incidentSendSnapshotInfo.getIncidentNameText();
			String ciId = incidentSendSnapshotInfo.getCiId();
			IncidentProcessStatusEnum incidentProcessStatus = incidentSendSnapshotInfo.getIncidentProcessStatus();
			SeverityLevelEnum triggerLevel = incidentSendSnapshotInfo.getTriggerLevel();
			log.info("#%&assign_info#%&begin sendAlertMessage of incidentId:{}, assignRuleId:{}", incidentId, assignInfo.getAssignRuleId());
			String checks = getIncidentChecks(accountId,incidentId,triggerLevel.toString());
			log.info("#%&assign_info#%&Get incident checks info finished. incidentId:{}, assignRuleId:{}", incidentId, assignInfo.getAssignRuleId());
			List<String> userAlarmList = Lists.newArrayList();
			return Flowable.fromIterable(assignInfo.getReceivers()).flatMap(receiver -> {
				String sendId = UUID.randomUUID().toString();
				receiver.setSendId(sendId);
				List<User> userList = Lists.newArrayList();
				List<String> webhookUrlList = Lists.newArrayList();
				Set<String> userNameSet = Sets.newHashSet();
				// WEBHOOK receivers carry URLs in their names list rather than users, so user
				// resolution and handler rewriting are skipped for them.
				if (!ReceiverTypeEnum.WEBHOOK.name().equalsIgnoreCase(receiver.getType())) {
					log.info("#%&assign_info#%&Get enableUserList begin, incidentId:{}, assignRuleId:{}", incidentId, assignInfo.getAssignRuleId());
					Map<String, User> userMap = getEnableUserList(assignInfo.getAccountId(), receiver, ciId, incidentId);
					log.info("#%&assign_info#%&Get enableUserList end, incidentId:{}, assignRuleId:{}", incidentId, assignInfo.getAssignRuleId());
					userList = Lists.newArrayList(userMap.values());
					//循环派发且事件处理中时，通知当前告警的处置人
					if (AssignInfoType.LOOP.name().equalsIgnoreCase(assignInfo.getAssignInfoType().name())) {
						if (IncidentProcessStatusEnum.PROCESSING.name().equalsIgnoreCase(incidentProcessStatus.name())) {
							String key = accountId + "@" + incidentId + "@" + "all";
							List<AlertGroupUserOfIncident> incidentHandlers =
									(List<AlertGroupUserOfIncident>) EsSaveCacheEnum.INCIDENT_HANDLER_CACHE.getIgniteCache().get(key);
							List<User> incidentUserList = incidentHandlers.stream()
									.map(alertGroupUserOfIncident -> alertGroupUserOfIncident.getUser())
									.collect(Collectors.toList());
							userList = incidentUserList;
						}
						else {
							userList = processLoopAssign(assignInfo, userList, incidentId, receiver, ciId);
						}
					}
					// LEVEL_CHANGE uses the same handler override while the incident is PROCESSING
					// but has no other branch, so in other states the resolved users are kept.
					if (AssignInfoType.LEVEL_CHANGE.name().equalsIgnoreCase(assignInfo.getAssignInfoType().name())) {
						if (IncidentProcessStatusEnum.PROCESSING.name().equalsIgnoreCase(incidentProcessStatus.name())) {
							String key = accountId + "@" + incidentId + "@" + "all";
							List<AlertGroupUserOfIncident> incidentHandlers =
									(List<AlertGroupUserOfIncident>) EsSaveCacheEnum.INCIDENT_HANDLER_CACHE.getIgniteCache().get(key);
							List<User> incidentUserList = incidentHandlers.stream()
									.map(alertGroupUserOfIncident -> alertGroupUserOfIncident.getUser())
									.collect(Collectors.toList());
							userList = incidentUserList;
						}
					}
					// Names feed the assign log only; users with equal names collapse to one
					// entry.
					userNameSet = userList.stream().map(User::getName).collect(Collectors.toSet());
				} else {
					webhookUrlList = receiver.getNames();
					userNameSet = new HashSet<>(webhookUrlList);
				}
				//保存证据链记录
				addAssignLog(assignInfo, userNameSet, receiver, seriNum, Strings.isBlank(checks)?"-":checks, incidentNameText);
				log.info("#%&assign_info#%&Save assign log end, sendId:{}, incidentId:{}, assignRuleId:{}", new Object[] { receiver.getSendId(), incidentId, assignInfo.getAssignRuleId() });
				//开始逐个循环调用接口发送通知
				final List<User> finalUserList = userList;
				final List<String> finalwebhookUrlList = webhookUrlList;
				// Each alarm mode renders its own template and resolves its ContactEnum from the
				// receiver type plus the mode type. An error in this receiver's inner stream emits
				// one false and ends the receiver's remaining modes, but not the whole request.
				return Flowable.fromIterable(receiver.getAlarmModes()).flatMapSingle(alarmMode -> {
					Map<String, String> template = convertTemplate(incidentSendSnapshotInfo, alarmMode, checks);
					ContactEnum contactEnum = ContactEnum.getContactEnum(receiver.getType(), alarmMode.getType());
					return send(accountId, mergeRuleId, finalUserList, finalwebhookUrlList, template, contactEnum, alarmMode, assignInfo, userAlarmList, sendId);
				}).onErrorReturnItem(false);
			}).doOnError(onError -> log.error(ExceptionUtils.getStackTrace(onError)));
		} catch (Exception e) {
			log.error("#%&assign_error#%&assign failed:{}",e);
			return Flowable.just(false);
		}
	}

	/**
	 * Joins the non-empty "check" values of the incident's cached message groups with "&",
	 * skipping values that are the text "null". While the incident level is not OK, only groups
	 * not at OK level contribute; for an OK incident, all groups do. Example: checks c1 at HIGH
	 * and c2 at OK give "c1" for a HIGH incident and "c1&c2" for an OK one. accountId is not used.
	 */
	private String getIncidentChecks(final String accountId, final String incidentId, final String incidentLevel) {
		final List<MessageGroup> messageGroups = incidentService.getAlertByIncidentIdFromCache(incidentId);
		String checks = "";
		for (final MessageGroup messageGroup : messageGroups) {
			if (messageGroup.getGroup().get("check") != null && !messageGroup.getGroup().get("check").equals("") && !messageGroup.getGroup().get("check").equals("null")) {
				if (incidentLevel.equalsIgnoreCase(SeverityLevelEnum.OK.toString()) || !messageGroup.getLevel().toString().equalsIgnoreCase(SeverityLevelEnum.OK.toString())) {
					if (StringUtils.isNotEmpty(checks)) {
						checks += "&";
					}
					checks += messageGroup.getGroup().get("check");
				}
			}
		}
		return checks;
	}

	/**
	 * Reconciles the handlers stored for this incident and rule with the users just resolved, and
	 * returns who to notify. The cache key is "accountId@incidentId@assignRuleId", or
	 * "accountId@incidentId@null" with an empty rule id for CMDB receivers. Stored handler ids use
	 * userId, falling back to id when userId is blank.
	 */
	private List<User> processLoopAssign(final AssignInfo assignInfo, List<User> userList, final String incidentId, final Receiver receiver, final String ciId) {
		String key = assignInfo.getAccountId() + "@" + incidentId + "@" + assignInfo.getAssignRuleId();
		String assignRuleId = assignInfo.getAssignRuleId();
		if (receiver.getType().equalsIgnoreCase(ReceiverTypeEnum.CMDB.name())) {
			key = assignInfo.getAccountId() + "@" + incidentId + "@" + "null";
			assignRuleId = "";
		}
		final List<AlertGroupUserOfIncident> incidentHandlers = (List<AlertGroupUserOfIncident>) EsSaveCacheEnum.INCIDENT_HANDLER_CACHE
				.getIgniteCache().get(key);
		Set<String> incidentUserIdSet = Sets.newHashSet();
		if (CollectionUtils.isNotEmpty(incidentHandlers)) {
			for (final AlertGroupUserOfIncident alertGroupUserOfIncident : incidentHandlers) {
				final User user = alertGroupUserOfIncident.getUser();
				if (user != null) {
					final String userId = Strings.isBlank(user.getUserId()) ? user.getId() : user.getUserId();
					incidentUserIdSet.add(userId);
				} else {
					log.warn("alertGroupUserOfIncident user is null,{}", JSON.toJSONString(alertGroupUserOfIncident));
				}
			}
		}
		final Set<String> userIdSet = userList.stream().map(User::getUserId).collect(Collectors.toSet());
		// Example: stored {u1,u2} and resolved {u2,u3} give removal {u1} and addition {u3}. If
		// both differences are empty, the input list is returned unchanged.
		final Set<String> removeIncidentUser = incidentUserIdSet.stream().filter(id -> !userIdSet.contains(id)).collect(Collectors.toSet());
		final Set<String> addIncidentUser = userIdSet.stream().filter(id -> !incidentUserIdSet.contains(id)).collect(Collectors.toSet());
		incidentUserIdSet.addAll(addIncidentUser);
		incidentUserIdSet.removeAll(removeIncidentUser);
		if (CollectionUtils.isEmpty(removeIncidentUser) && CollectionUtils.isEmpty(addIncidentUser)) {
			return userList;
		}
		// The returned users are reloaded from the USER cache, not taken from the input list. A
		// new handler record with a fresh UUID is built for every resolved id, here u2 and u3.
		final ArrayList<User> loopUserList = Lists.newArrayList();
		final List<AlertGroupUserOfIncident> incidentHandlersList = Lists.newArrayList();
		for (final String id : userIdSet) {
			// get(0) expects the USER cache to hold at least one user for every resolved id.
			final User user = userCaffeineCache.get(assignInfo.getAccountId().concat("@").concat(ReceiverTypeEnum.USER.name()).concat("@").concat(id)).get(0);
			loopUserList.add(user);
			if (CollectionUtils.isNotEmpty(removeIncidentUser) || CollectionUtils.isNotEmpty(addIncidentUser)) {
				final AlertGroupUserOfIncident alertGroupUserOfIncident = new AlertGroupUserOfIncident();
				alertGroupUserOfIncident.setId(UUID.randomUUID().toString());
				alertGroupUserOfIncident.setAccountId(assignInfo.getAccountId());
				alertGroupUserOfIncident.setAlertGroupId("");
				alertGroupUserOfIncident.setAssignRuleId(assignRuleId);
				alertGroupUserOfIncident.setIncidentId(incidentId);
				alertGroupUserOfIncident.setUserId(id);
				alertGroupUserOfIncident.setUser(user);
				incidentHandlersList.add(alertGroupUserOfIncident);
			}
		}
		if (CollectionUtils.isNotEmpty(incidentHandlersList)) {
			// Old records for this rule are deleted before the new list is saved under the same
			// cache key that was read above.
			this.incidentDAO.removeIncidentHandlerByAssignRuleId(assignInfo.getAccountId(), incidentId, assignRuleId);
			esSaveCacheService.save(EsSaveCacheEnum.INCIDENT_HANDLER_CACHE, key, incidentHandlersList);
		}
		return loopUserList;
	}

	/**
	 * Writes one assign record per receiver per request. Its id equals the receiver's sendId,
	 * which also tags every incident log written for that receiver in send, linking the two.
	 * Status starts as "send", and the incident level comes from the snapshot trigger level.
	 */
	private void addAssignLog(final AssignInfo assignInfo, final Set<String> userNameSet, final Receiver receiver, final String seriNum, final String check, final String incidentName) throws Exception {
		//保存证据链记录
		final AssignLog assignLog = new AssignLog();
		final IncidentSendSnapshotInfo snapshotInfo = assignInfo.getIncidentSendSnapshotInfo();
		assignLog.setAccountId(assignInfo.getAccountId());
		assignLog.setAssignRuleId(assignInfo.getAssignRuleId());
		assignLog.setNotifierList(this.getNotifierList(receiver, userNameSet));
		assignLog.setAssignRuleName(snapshotInfo.getAssignRuleName());
		assignLog.setIncidentId(snapshotInfo.getIncidentId());
		assignLog.setIncidentName(incidentName);
		assignLog.setIncidentLevel(snapshotInfo.getTriggerLevel().name());
		assignLog.setCheck(check);
		assignLog.setCreatedTime(System.currentTimeMillis());
		assignLog.setAlertSource(snapshotInfo.getSourceName());
		assignLog.setSeriNum(seriNum);
		assignLog.setStatus("send");
		final String sendId = receiver.getSendId();
		assignLog.setSendId(sendId);
		assignLog.setId(sendId);
		assignLog.setAccountId(assignInfo.getAccountId());
		this.assignLogService.addAssignLog(assignLog);
	}

	/**
	 * Delivers one rendered template through one channel and returns true when the flow completes.
	 * It returns false on a missing template, a missing channel or an exception. The inner integer
	 * comes from the channel or is set here: 0 for success, and also when assignSendFlag turns
	 * sending off; 1 when no destination was collected; -1 when a silence rule matched.
	 * addIncidentLog turns that integer into the log status.
	 */
	private Single<Boolean> send(final String accountId, final String mergeRuleId, final List<User> userList, final List<String> webhookUrlList, final Map<String, String> convertedTemplate, final ContactEnum contactEnum, final AlarmMode alarmMode, final AssignInfo assignInfo, final List<String> userAlarmList, final String sendId) {
		try {
			if (convertedTemplate == null) {
				log.error("template is null");
				return Single.just(false);
			}
			final IncidentSendSnapshotInfo incidentSendSnapshotInfo = assignInfo.getIncidentSendSnapshotInfo();
			log.info("#%&assign_info#%&Begin send action. incidentId:{}, assignRuleId:{}", incidentSendSnapshotInfo.getIncidentId(), assignInfo.getAssignRuleId());
			String type = alarmMode.getType();
			final Set<String> emailSet = Sets.newHashSet();
			final Set<String> mobileSet = Sets.newHashSet();
			final Set<String> wechatSet = Sets.newHashSet();
			final Set<String> welinkSet = Sets.newHashSet();
			// An empty list is only logged; the flow continues, and the type branches below then
			// report an empty destination.
			if(CollectionUtil.isEmpty(userList)) {
				log.warn("active user list is empty");
			}
			// For each user, the directory service is queried first. Any phone number, employee
			// number and mail address it returns are added whatever the alarm type, and then the
			// user's own field is added only for the matching type. The directory call runs before
			// the duplicate check, so a duplicate user still contributes directory contacts.
			for (User user : userList) {
				//获取当前用户的通知方式
				try {
					Map<String, Object> params = new HashMap<>();
					params.put("uuid", user.getUserAlias());
					String resultJson = HttpUtil.post(mdmUrl+"/mdm/getUserInMDM", params);
					JSONObject jsonObject = JSONObject.parseObject(resultJson);
					// A non-zero code only logs the response. An exception in the call is caught
					// for that user alone, so the remaining users are still processed.
					if(jsonObject.getInteger("code")!=0){
						log.error("get userinfo from mdm error: {}", resultJson);
					}else{
						JSONArray jsonArray = jsonObject.getJSONObject("data").getJSONArray("result");
						if( jsonArray != null && jsonArray .size()> 0) {
							JSONObject jsonObject1 = jsonArray.getJSONObject(0);
							String mobile = jsonObject1.getString("person_phone_code");
							String employee_number = jsonObject1.getString("employee_number");
							String person_mail = jsonObject1.getString("person_mail");
							if(StrUtil.isNotEmpty(mobile)){
								mobileSet.add(mobile);
							}
							if(StrUtil.isNotEmpty(employee_number)){
								welinkSet.add(employee_number);
							}
							if(StrUtil.isNotEmpty(person_mail)){
								emailSet.add(person_mail);
							}
						}
					}
				}catch (Exception e){
					log.error("invoke mdm exception, user alias is {}", user.getUserAlias(), e);
				}
				String userId = user.getUserId() == null ? user.getId():user.getUserId();
				// The duplicate key is userId (or id), alarm type and template id, for example
				// "u1@email@t9". Because userAlarmList spans all receivers of the request, a user
				// reached through two receivers with the same mode and template is added once.
				String userAlarm = userId + "@" + type + "@" + alarmMode.getAlertTemplateId();
				if (userAlarmList.contains(userAlarm)) {
					continue;
				}
				userAlarmList.add(userAlarm);
				if (ContactEnum.email.name().equalsIgnoreCase(type) && Strings.isNotBlank(user.getEmail())) {
					emailSet.add(user.getEmail());
				}
				if (ContactEnum.wechat.name().equalsIgnoreCase(type) && Strings.isNotBlank(user.getWechat())) {
					wechatSet.add(user.getWechat());
				}
				if (ContactEnum.welink.name().equalsIgnoreCase(type) && StringUtils.isNotBlank(user.getUserAlias())) {
					welinkSet.add(user.getUserAlias());
				}
				if (ContactEnum.sms.name().equalsIgnoreCase(type) && Strings.isNotBlank(user.getMobile())) {
					mobileSet.add(user.getMobile());
				}
				if(log.isDebugEnabled()){
					log.debug("userAlarmList:{}",JSON.toJSONString(userAlarmList));
				}
			}
			Single<Integer> single = null;
			// The lookup uses the lower-cased ContactEnum name, matching the keys written in init.
			// A missing channel returns false before any silence check or log.
			final SendChannel sendChannel = sendUtilsMap.get(contactEnum.name().toLowerCase());
			if(log.isInfoEnabled()){
				log.info("#%&assign_info#%&sendUtilsMap :{},sendChannel {}" , JSON.toJSONString(sendUtilsMap),sendChannel);
			}
			if(sendChannel == null){
				return Single.just(false);
			}
			// When assignSendFlag does not parse as true, nothing is sent and the result is 0, so
			// the incident logs still record success.
			if ( Boolean.parseBoolean(eventConfiguration.getAssignSendFlag())) {
				final IncidentName incidentName = JSON.parseObject(convertedTemplate.get("incident"), IncidentName.class);
				String incidentNameIdentity = convertedTemplate.get("incidentNameIdentity");
				final Map<String, Object> fieldsOfIncident = Incident.fieldsOfIncidentName(incidentName);
				fieldsOfIncident.put("level", incidentSendSnapshotInfo.getTriggerLevel());
				boolean isAlertSilence = false;
				// Silence rules are matched on the incident name fields plus the trigger level.
				// When any rule matches, the first rule's id is recorded and the result is -1
				// without calling a channel.
				final List<AlertSilence> alertSilences = this.alertSilenceService.matchSendAlertSilence(accountId, mergeRuleId, fieldsOfIncident);
				if (!CollectionUtils.isEmpty(alertSilences)) {
					log.error("#%&alert_silence_judger#%&incident[{}] is in silence duration！！！", incidentName);
					isAlertSilence = true;
				}
				// Every send that reaches the end of this branch posts a silence model to the
				// incident-process bucket, silenced or not, with flag "1" or "0".
				final BucketManager bucketManager = BucketManager.getInstance();
				IncidentSilenceModel incidentSilenceModel = new IncidentSilenceModel();
				incidentSilenceModel.setAccountId(accountId);
				incidentSilenceModel.setIncidentId(incidentSendSnapshotInfo.getIncidentId());
				incidentSilenceModel.setIncidentIdentity(incidentNameIdentity);
				incidentSilenceModel.setSilenceTime(System.currentTimeMillis());
				if (isAlertSilence) {
					log.warn("#%&assign_info#%&message in silence");
					incidentSilenceModel.setSilenceRuleId(alertSilences.get(0).getId());
					incidentSilenceModel.setIsSilencedOnTriggerAlert("1");
					single = Single.just(-1);
				}
				else {
					incidentSilenceModel.setIsSilencedOnTriggerAlert("0");
					// Each contact type sends only to the set collected for it; an empty set gives
					// 1 without calling the channel.
					if (contactEnum == ContactEnum.sms) {
						if (log.isInfoEnabled()) {
							log.info("#%&assign_info#%&Send sms to:{}, content:{}", JSON.toJSONString(mobileSet), convertedTemplate);
						}
						if (mobileSet.size() > 0) {
							single = sendChannel.rxSend(convertedTemplate, (Set)mobileSet);
						}
						else {
							log.error("#%&assign_info#%&Send destination empty");
							single = Single.just(1);
						}
					}
					else if (contactEnum == ContactEnum.email) {
						if (log.isInfoEnabled()) {
							log.info("#%&assign_info#%&Send email to {}", JSON.toJSONString(emailSet));
						}
						if (emailSet.size() > 0) {
							single = sendChannel.rxSend(convertedTemplate, (Set)emailSet);
						}
						else {
							log.error("#%&assign_info#%&Send destination empty");
							single = Single.just(1);
						}
					}
					else if (contactEnum == ContactEnum.dingtalk) {
						if (log.isInfoEnabled()) {
							log.info("#%&assign_info#%&Send dingtalk to {}", JSON.toJSONString(mobileSet));
						}
						if (mobileSet.size() > 0) {
							single = sendUtilsMap.get(contactEnum.name()).rxSend(convertedTemplate, (Set)mobileSet);
						}
						else {
							log.error("#%&assign_info#%&Send destination empty");
							single = Single.just(1);
						}
					}
					else if (contactEnum == ContactEnum.wechat) {
						if (log.isInfoEnabled()) {
							log.info("#%&assign_info#%&Send wechat to {}", JSON.toJSONString(wechatSet));
						}
						if (wechatSet.size() > 0) {
							single = sendUtilsMap.get(contactEnum.name()).rxSend(convertedTemplate,  wechatSet);
						}
						else {
							log.error("#%&assign_info#%&Send destination empty");
							single = Single.just(1);
						}
					}else if(contactEnum == ContactEnum.welink){
						if (log.isInfoEnabled()) {
							log.info("#%&assign_info#%&Send welink to {}", JSON.toJSONString(welinkSet));
						}
						if (welinkSet.size() > 0) {
							single = sendUtilsMap.get(contactEnum.name()).rxSend(convertedTemplate,  welinkSet);
						}
						else {
							log.error("#%&assign_info#%&Send destination empty");
							single = Single.just(1);
						}
					}
					else if (contactEnum == ContactEnum.dingtalkWebhook) {
						if (log.isInfoEnabled()) {
							log.info("#%&assign_info#%&Send to webhook {}", JSON.toJSONString(webhookUrlList));
						}
						if (webhookUrlList.size() > 0) {
							// 只发送到第一个webhook地址
							for (final String webhookUrl : webhookUrlList) {
								// The return inside the loop ends send here. The incident log is
								// written with the URL as receiver name, and the bucket post and
								// the shared logging below are not reached for this mode.
								final Single<Integer> webhookSendSingle = sendUtilsMap.get(contactEnum.name().toLowerCase()).rxSend(convertedTemplate, (Set)Sets.newHashSet(webhookUrl));
								return webhookSendSingle.map(sendResult -> {
									try {
										//保存通知记录
										addIncidentLog(sendResult, incidentSendSnapshotInfo, webhookUrl,
												ContactEnum.dingtalkWebhook.name(), ContactEnum.dingtalkWebhook.name().toLowerCase(), assignInfo, sendId);
									} catch (final Exception e) {
										log.error("#%&assign_error#%&Add incident send log failed ", e);
									}
									return true;
								}).onErrorReturnItem(false);
							}
						}
						else {
							log.error("#%&assign_info#%&Send destination empty");
							single = Single.just(1);
						}
					}
				}
				bucketManager.send(MessageProcessBucketInit.BUCKET_INCIDENT_PROCESS, "incidentSilenceAction", incidentSilenceModel, o->o);
			}
			else {
				single = Single.just(0);
			}
			// For the other types, one incident log is written for each user in userList,
			// including users skipped by the duplicate check, all with the same result code. A
			// logging failure is caught, so the result stays true.
			return single.map(sendResult -> {
				try {
					//记录通知日志,dingtalkWebhook类型，不入库
					if (!type.toLowerCase().equalsIgnoreCase(ContactEnum.dingtalkWebhook.name())) {
						for (final User user2 : userList) {
							addIncidentLog(sendResult, incidentSendSnapshotInfo, user2.getName(),
									contactEnum.name(), alarmMode.getType(), assignInfo, sendId);
						}
					}
				} catch (final Exception e2) {
					log.error("send ", e2);
				}
				return true;
			}).onErrorReturnItem(false);
		} catch (final Exception e) {
			log.error("#%&assign_error#%&send error:{}", ExceptionUtils.getStackTrace(e));
			return Single.just(false);
		}
	}

	/**
	 * A mode without a template id carries its text inline in alertTemplateName as
	 * "content@title"; for example, "Disk full@Alert" gives content "Disk full" and title "Alert".
	 * A name without "@" throws, and the receiver's stream turns that into false. Otherwise the
	 * stored template is rendered, and a null from rendering makes send return false.
	 */
	private Map<String, String> convertTemplate(IncidentSendSnapshotInfo snapshotInfo,
			AlarmMode mode,String checks) throws Exception {
		Map<String,String> content = Maps.newHashMap();
		if(Strings.isBlank(mode.getAlertTemplateId())) {
			String alertTemplateName = mode.getAlertTemplateName();
			String[] template = alertTemplateName.split("@");
			content.put("content",template[0]);
			content.put("title",template[1]);
			return content;
		}
		content = modifyKafkaMsgContent(snapshotInfo,mode,checks);
		if(log.isInfoEnabled()){
			log.info("#%&assign_info#%&convertTemplate=========>>>>>>>>>{}",JSON.toJSONString(content));
		}
		return content;
	}

	/**
	 * 对一个列表进行深拷贝一份返回的时候返回一个新对象
	 */
	public static <T> List<T> deepCopy(List<T> src) throws IOException, ClassNotFoundException {
		// Round-trips the list through Java serialization. The list and every element must be
		// Serializable, or writeObject throws NotSerializableException; the result shares no
		// objects with src.
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(byteOut);
		out.writeObject(src);
		ByteArrayInputStream byteIn = new ByteArrayInputStream(byteOut.toByteArray());
		ObjectInputStream in = new ObjectInputStream(byteIn);
		List<T> dest = (List<T>) in.readObject();
		return dest;
	}

	/**
	 * 渲染告警模板，返回标题和内容
	 */
	private Map<String, String> modifyKafkaMsgContent(IncidentSendSnapshotInfo snapshotInfo,
													  AlarmMode mode,String checks) throws Exception {
		// Renders the title and content for one alarm mode. The template is read from cache under
		// "accountId@templateId" and rejected with null if it is missing, disabled, or of a type
		// other than the mode type. An OK trigger level selects the recovered subject and content.
		// Map entries come from the incident, its handlers, alert sources, snapshot tags and the
		// latest message of its first alert, in that order, so later puts overwrite earlier keys.
		// Any exception yields null.
		try {
			Map<String,String> content = new HashMap<>();
			AlertTemplate alertTemplate = alertTemplateCaffeineCache.get(snapshotInfo.getAccountId()+ "@" + mode.getAlertTemplateId());
			if(alertTemplate == null) {
				log.error("#%&assign_error#%&AlertTemplate is null {}",mode.getAlertTemplateId());
				return null;
			}
			if(alertTemplate.getEnabled()==0) {
				log.error("#%&assign_error#%&AlertTemplate do not start {}",mode.getAlertTemplateId());
				return null;
			}
			//告警模板类型与通知类型对不上告警停止发送
			if(!mode.getType().equalsIgnoreCase(alertTemplate.getTemplateType())){
				log.error("#%&assign_error#%&AlertTemplate type has been modified {}",mode.getAlertTemplateName());
				return null;
			}
			String templateTitle; //主题
			String templateContent; //内容
			if (SeverityLevelEnum.OK.name().equalsIgnoreCase(snapshotInfo.getTriggerLevel().name())) {

				templateTitle = alertTemplate.getRecoveredSubject();
				templateContent = alertTemplate.getRecoveredContent().trim();

			}else{
				templateTitle = alertTemplate.getSubject();
				templateContent = alertTemplate.getContent().trim();

			}
			//遍历循环key
			if(templateContent.contains("${alarm_list}")){
				boolean endWithEnter =  templateContent.charAt(templateContent.length()-1) =='\n';
				int index = templateContent.indexOf("${alarm_list}");
				int end = endWithEnter ? templateContent.length()-2 :templateContent.length()-1;
				String alarm = templateContent.substring(index+"${alarm_list}".length()+1, end);
				// Short names in the row are rewritten into fields of the current AlertVO.
				// dola_message_type becomes a conditional on the messagetype value in primaryKeys.
				alarm = alarm.replace("alarm_name","alarm_list[i].alertName")
						.replace("alarm_check","alarm_list[i].check")
						.replace("alarm_level","alarm_list[i].level")
						.replace("alarm_description","alarm_list[i].description")
						.replace("alarm_number","alarm_list[i].times")
						.replace("alarm_Recent_time","alarm_list[i].updatedTimeStr")
						.replace("alarm_create_time","alarm_list[i].createdTimeStr")
						.replace("alarm_duration","alarm_list[i].duration")
						// 消息推送类型 日志异常跟日志监控
						.replace("dola_message_type", "(alarm_list[i].primaryKeys.messagetype)==\"log_metric\"?\"日志监控\":\"日志异常检测\"");
				// Everything after the marker is cut off. The marker is then replaced by a loop
				// over i from 0 to size that prefixes each row with its 1-based number; size and
				// alarm_list are bound on the content template further down.
				templateContent = templateContent.substring(0, index+"${alarm_list}".length());
				templateContent = templateContent.replace("${alarm_list}","\n\n <% for(var i=0;i<size;i++){ %>\n\n${i+1}、\n\n"  + alarm + "\n\n <%} %>");
				if(endWithEnter){
					templateContent = templateContent.concat(String.valueOf('\n'));
				}
			}
			// The string resource loader compiles both strings as template source.
			org.beetl.core.Template template = gt.getTemplate(templateContent);
			org.beetl.core.Template templateT = gt.getTemplate(templateTitle);

			//获取Incident对象
			Incident incident = incidentService.getIncident(snapshotInfo.getAccountId(),snapshotInfo.getIncidentId());
			if(incident ==null) {
				return null;
			}
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String incidentDisposer = "-";
			List<AlertGroupUserOfIncident> incidentHandlers = Lists.newArrayList();
			// When the snapshot lists handlers, they are combined with those cached under
			// "accountId@incidentId@null", the key processLoopAssign uses for CMDB receivers.
			// Otherwise all handlers are loaded from storage.
			if (CollectionUtils.isNotEmpty(snapshotInfo.getIncidentHandlers())){
				List<AlertGroupUserOfIncident>  sendTohandler = snapshotInfo.getIncidentHandlers();
				log.info("incidentId:{},sendTohandler:{}",incident.getId(),
						JSON.toJSON(sendTohandler));
				String searchKey = incident.getAccountId() + "@" + incident.getId() + "@" + "null";
				// 查询告警处置人以及处置人组增加告警运维人员
				List<AlertGroupUserOfIncident> noSendToHandler = (List<AlertGroupUserOfIncident>) EsSaveCacheEnum.INCIDENT_HANDLER_CACHE.getIgniteCache().get(searchKey);
				log.info("incidentId:{},nosendTohandler:{}",incident.getId(),
						JSON.toJSON(noSendToHandler));
				incidentHandlers.addAll(sendTohandler);
				if (noSendToHandler != null){
					incidentHandlers.addAll(noSendToHandler);
				}
			} else {
				incidentHandlers = incidentDAO.getAllAlertGroupUserOfIncidents(snapshotInfo.getAccountId(),   incident.getId());
			}

			if(CollectionUtils.isNotEmpty(incidentHandlers)) {
				// Distinct handler names are joined with commas; for example, handlers named a and
				// b become "a,b" in set order. With no handlers the value stays "-".
				Set<String> assignees = incidentHandlers.stream().map(alertGroupUserOfIncident->alertGroupUserOfIncident.getUser().getName()).collect(Collectors.toSet());
				if(CollectionUtils.isNotEmpty(assignees)) {
					incidentDisposer = String.join(",", assignees);
				}
			}

			List<String> alertSourceIds = incident.getAlertSources();
			List<String> alertSourceList = Lists.newArrayList();
			List<String> sourceTypeList = Lists.newArrayList();
			for (String id:alertSourceIds) {
				// Optional.get throws when an alert source id is missing from the cache, and the
				// catch below then makes the whole render return null.
				AlertSource alertSource = alertSourceCaffeineCache.getAlertSourceById(id).get();
				alertSourceList.add(alertSource.getName());
				sourceTypeList.add(alertSource.getType());
			}

			String alertSourceNames = String.join("、", alertSourceList);
			String sourceType = String.join("、", sourceTypeList);

			Map<String,Object> map = Maps.newHashMap();
			map.put("incident_name",incident.getIncidentNameText());
			map.put("incident_id",incident.getSeriNum());
			map.put("incident_check",checks);
			map.put("incident_level",convertStatus(incident.getLevel().name(),1));
			map.put("incident_create_time", dateFormat.format(incident.getLastOpenTimestamp()));
			map.put("incident_Recent_time", dateFormat.format(incident.getUpdatedTime()));
			map.put("incident_duration",transferDurationTime(calculateDurationTime(incident)));
			map.put("incident_Disposal_status",convertStatus(incident.getProcessStatus().name(),0));
			map.put("incident_alarm_number",incident.getUnresolvedAlertCount());
			// For the DINGTALK mode type, a lone "-" becomes "\-"; getAlertVOList does the same
			// for a "-" description.
			if("-".equals(incidentDisposer)&& AlarmModeEnum.DINGTALK.name().equalsIgnoreCase(mode.getType())){
				log.debug("#%&assign_info#处置人为-，且告警为钉钉消息模板，将'-'更新为'\\\\-'");
				incidentDisposer = "\\-";
			}
			map.put("incident_Disposer",incidentDisposer);
			map.put("source_type",sourceType);
			map.put("source_name", alertSourceNames);
			// Tags are put under their tag names, so a tag named like a built-in key replaces that
			// key's value.
			List<IncidentNameTag> tags = snapshotInfo.getTags();
			if (CollectionUtil.isNotEmpty(tags)) {
				tags.forEach(f->map.put(f.getTagName(),f.getTagValue()));
			}

			// Only the first entry of the returned alert list is used. Its latest message fields
			// are merged last and can overwrite any earlier key.
			List<IncidentMessageGroupRelationVo> alertList = this.incidentService.getAlertList(incident.getAccountId(), incident.getId(), 1);
			if(CollectionUtil.isNotEmpty(alertList)) {
				IncidentMessageGroupRelationVo incidentMessageGroupRelationVo = alertList.get(0);
				String groupIdentity = incidentMessageGroupRelationVo.getMessageGroup().getGroupIdentity();
				Map<String, Object> lastedMsgAndIsOK = alertMsgDataDAO.getLastedMsgAndIsOK(incident.getAccountId(), groupIdentity, null);
				map.putAll(lastedMsgAndIsOK);

			}

			template.binding(map);
			templateT.binding(map);

			// The list is bound only on the content template, so the title cannot use alarm_list
			// or size.
			List<AlertVO> alertVOList = getAlertVOList(incident, dateFormat);
			template.binding("size", alertVOList.size());
			template.binding("alarm_list",alertVOList);
			content.put("title",templateT.render());
			content.put("content",template.render());
			// send reads "incident" back as an IncidentName for silence matching, and reads
			// "incidentNameIdentity" for the silence model.
			content.put("incident", (JSON.toJSONString(incident.getIncidentName())));
			content.put("incidentNameIdentity", incident.getNameIdentity());
			log.warn("Parsing template complete");
			return content;
		} catch (Exception e) {
			log.error("Template conversion exception", e);
		}
		return null;
	}

	/**
	 * Picks the unit band the duration falls into: anything below 1000 ms is "1秒", then whole
	 * seconds, minutes, hours or days. Math.floor returns a double. For example, 90 000 ms falls
	 * in the minute band, 90000 / 60000 is 1 in long division, and the text is "1.0" followed by
	 * the minute unit.
	 */
	public static String transferDurationTime(long duration) {
		long oneMinute = 60 * 1000;
		long oneHour = 60 * oneMinute;
		long oneDay = 24 * oneHour;
		if (duration < 1000L) {
			return "1秒";
		}
		if (1000L < duration && duration < oneMinute) {
			return Math.floor(duration / 1000) + "秒";
		}
		if (oneMinute < duration && duration < oneHour) {
			return Math.floor(duration / (oneMinute)) + "分钟";
		}
		if (oneHour < duration && duration < oneDay) {
			return Math.floor(duration / (oneHour)) + "小时";
		}
		if (duration > oneDay) {
			return Math.floor(duration / (oneDay)) + "天";
		}
		return "";
	}

	/**
	 * Builds one AlertVO per message group for the alarm_list loop. The merge rule's
	 * comma-separated compressed fields choose which group fields become primaryKeys and the alert
	 * name. The merge rule must be in cache; a null rule throws, and the render then returns null.
	 */
	private List<AlertVO> getAlertVOList(Incident incident, SimpleDateFormat dateFormat) {
		MergeRule mergeRule = mergeRuleCaffeineCache.get(incident.getMergeRuleId());

		List<String> compressList = Lists.newArrayList();
		if (Strings.isNotBlank(mergeRule.getCompressedFields())) {
			compressList = Arrays.asList(mergeRule.getCompressedFields().split(","));
		}


		List<MessageGroup> messageGroupList = this.incidentService.getAlertByIncidentIdFromCache(incident.getId());

		//未关闭的事件只保留未恢复告警；均按最近数据时间倒序排序
		messageGroupList = !incident.getProcessStatus().equals(IncidentProcessStatusEnum.CLOSED) && !incident.getProcessStatus().equals(IncidentProcessStatusEnum.EXPIRED) && !incident.getProcessStatus().equals(IncidentProcessStatusEnum.AUTO_EXPIRED) ?
				messageGroupList.stream().filter(msgGroup->msgGroup.getLevel()!=SeverityLevelEnum.OK)
						.sorted(Comparator.comparing(MessageGroup::getLastDataTimeStamp).reversed()).collect(Collectors.toList()):
				messageGroupList.stream().sorted(Comparator.comparing(MessageGroup::getLastDataTimeStamp).reversed()).collect(Collectors.toList());
		Map<String, String> stringMap = Internationalization.map;
		List<AlertVO> alertVOList = Lists.newArrayList();
		for (MessageGroup messageGroup : messageGroupList) {
			final AlertVO alert = new AlertVO();
			//primaryKeys  --compress field
			Map<String, Object> primaryKeys = Maps.newHashMap();
			Map<String, Object> rawEventData = Maps.newHashMap();
			Map<String, Object> lastMessage = messageGroup.getGroup();
			for (String key : lastMessage.keySet()) {

				rawEventData.put(key, lastMessage.get(key));
				if (compressList.contains(key)) {
					primaryKeys.put(key, lastMessage.get(key));
				}
			}
			Set<Map.Entry<String, Object>> entries = primaryKeys.entrySet();
			List<String> tagList = Lists.newArrayList();
			// Each compressed field becomes "label:value", using the Internationalization.map
			// label when one exists and the level label for a level field. For example, host=A and
			// level=HIGH with no labels give "host:a & level:" plus the HIGH label after
			// lower-casing, in HashMap order.
			for (Map.Entry<String, Object> entry:entries){
				String value = String.valueOf(entry.getValue());
				if("level".equalsIgnoreCase(entry.getKey())){
					value=convertStatus(value,1);
				}
				if(stringMap.keySet().contains(entry.getKey())){
					tagList.add(stringMap.get(entry.getKey())+ ":"+value);
				}else{
					tagList.add(entry.getKey()+ ":"+ value);
				}
			}
			String name = String.join(" & ", tagList);
			alert.setAlertName(name.toLowerCase());
			alert.setLevel(convertStatus(messageGroup.getLevel().name(),1));
			// An update time of 0 falls back to the last data timestamp, which then also ends the
			// duration of an OK group; groups that are still open run up to now.
			long updatedTime = messageGroup.getUpdatedTime();
			if (updatedTime == 0) {
				updatedTime = messageGroup.getLastDataTimeStamp();
			}
			alert.setUpdatedTimeStr(dateFormat.format(updatedTime));
			alert.setCreatedTimeStr(dateFormat.format(messageGroup.getLastOpenTimestamp()));
			long duration;
			if (SeverityLevelEnum.OK.equals(messageGroup.getLevel())) {
				duration = updatedTime - messageGroup.getLastOpenTimestamp();
			} else {
				duration = System.currentTimeMillis() - messageGroup.getLastOpenTimestamp();
			}
			alert.setDuration(transferDurationTime(duration));
			alert.setTimes(messageGroup.getMsgCount());

			String description = messageGroup.getDescription();
			if ("-".equals(description)) {
				description = "\\-";
			}
			alert.setDescription(description);
			alert.setPrimaryKeys(primaryKeys);
			// The check is copied only when it is non-empty and not the text "null", the same test
			// getIncidentChecks uses; otherwise it is set to empty.
			if (messageGroup.getGroup().get("check") != null && !messageGroup.getGroup().get("check").equals("") && !messageGroup.getGroup().get("check").equals("null")) {
				alert.setCheck((String) messageGroup.getGroup().get("check"));
			} else {
				alert.setCheck("");
			}
			alertVOList.add(alert);
		}
		return alertVOList;
	}

	/**
	 * Open incidents (PENDING or PROCESSING) are measured up to now, all others up to updatedTime.
	 * The start is reopenTime when it is non-zero, else createdTime. Example: created at 1 000,
	 * never reopened, CLOSED with updatedTime 121 000, gives 120 000 ms, which
	 * transferDurationTime shows as "2.0" minutes.
	 */
	private long calculateDurationTime(Incident incident) {
		long currentTime = System.currentTimeMillis();
		if (incident.getProcessStatus().name().equalsIgnoreCase(IncidentProcessStatusEnum.PENDING.name()) || incident.getProcessStatus().name().equalsIgnoreCase(IncidentProcessStatusEnum.PROCESSING.name())) {
			if (incident.getReopenTime() != 0) {
				return (currentTime - incident.getReopenTime());
			} else {
				return (currentTime - incident.getCreatedTime());
			}
		} else {
			if (incident.getReopenTime() != 0) {
				return (incident.getUpdatedTime() - incident.getReopenTime());
			}else{
				return (incident.getUpdatedTime() - incident.getCreatedTime());
			}
		}
	}


	/**
	 * With type 1, an AlertLevel name is mapped, ignoring case, to its display label, and any
	 * other value, OK included, gets the recovery label. With any other type, PROCESSING and
	 * PENDING are mapped and every other status gets the resolved label. A null status throws.
	 */
	public static String convertStatus(String status, int type) {
		String result = "";
		if (type == 1) {
			//等级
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
			//状态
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
	 * 添加事件通知发送记录
	 */
	private void addIncidentLog(final Integer sendResult, final IncidentSendSnapshotInfo incidentSendSnapshotInfo,
								final String receiverName, final String channelType, final String alarmModeType, final AssignInfo assignInfo, final String sendId) throws Exception {
		// A sendResult of 0 means success and anything else means failed; -1 also marks the log as
		// SILENCE instead of SENT. Example: an empty destination (1) gives a failed SENT log, and
		// a silenced send (-1) gives a failed SILENCE log.
		String status = AssignLogStatusEnum.failed.name();
		int sendStatus = sendResult;
		if (sendStatus == 0) {
			status = AssignLogStatusEnum.success.name();
		}
		// The receivers and channels lists hold just this one name and channel, and the actor is
		// recorded as user id "-1".
		final Map<String, Object> optionalData = Maps.newConcurrentMap();
		final Long timeStamp = System.currentTimeMillis();
		optionalData.put("userId", "-1");
		optionalData.put("userName", "自动");
		optionalData.put("receivers", Lists.newArrayList(receiverName));
		optionalData.put("channels", Lists.newArrayList(channelType));
		final IncidentLog incidentLog = new IncidentLog();
		incidentLog.setId(UUID.randomUUID().toString());
		incidentLog.setAccountId(incidentSendSnapshotInfo.getAccountId());
		// createdTime is the incident's last open time, while timestamp and the log text use the
		// current time.
		incidentLog.setCreatedTime(new Date(incidentSendSnapshotInfo.getIncidentLastOpenTime()));
		incidentLog.setIncidentId(incidentSendSnapshotInfo.getIncidentId());
		incidentLog.setLog(new SimpleDateFormat("MM月dd日 HH:mm:ss").format(timeStamp) + " 告警通知: " + ContactEnum.translateIntoChinese(channelType) + " 通知 " + receiverName);
		incidentLog.setType(sendStatus == -1 ? IncidentLogType.SILENCE.name() : IncidentLogType.SENT.name());
		incidentLog.setSendType(assignInfo.getAssignInfoType().name());
		incidentLog.setId(UUID.randomUUID().toString());
		incidentLog.setOptionalData(optionalData);
		incidentLog.setTimestamp(timeStamp);
		incidentLog.setProcessTime(0L);
		incidentLog.setAssignRuleId(assignInfo.getAssignRuleId());
		incidentLog.setDeleteFlag(true);
		incidentLog.setAlarmMode(alarmModeType);
		incidentLog.setSendId(sendId);
		incidentLog.setStatus(status);
		incidentLog.setName(receiverName);
		this.incidentLogService.addIncidentLog(incidentLog);
	}

}
