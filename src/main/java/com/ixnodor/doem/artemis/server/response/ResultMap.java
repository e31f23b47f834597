/*
 * Holds the numeric result codes used across the server, grouped by leading digits for each area,
 * plus a Lombok data object that carries one code, message and payload. The static helpers turn a
 * code into message text through MessageUtils and hand it to HttpResponseUtil. There is one helper
 * each for the normal, error and fail response kinds, and all are typed as String. The SUCCESS
 * value 100000 is also the literal the order HTTP client compares remote replies against.
 */
package com.ixnodor.doem.artemis.server.response;

import com.ixnodor.doem.artemis.server.util.MessageUtils;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lombok generates getters, setters, equals, hashCode and toString for code, msg and data. It also
 * adds a no-argument constructor and a constructor taking those three fields in declaration order;
 * the static constants are part of neither.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ResultMap {

	//接口返回的普通字符串
	public static final String SUCCESS_STR = "success";

	// 999XX 公共错误
	public static final int DATABASE_ERROR = 99999; //数据库错误
	// 200XX http异常返回错误
	public static final int ALERT_MESSAGE_NULL = 200001; //告警报文为空
	/**
	 * The codes in this block run from 200001 to 200054 with gaps, so values such as 200003 and
	 * 200008 are not defined in this class.
	 */
	public static final int ALERT_SOURCE_NULL = 200002; //告警源为空
	public static final int ALERT_SOURCE_APP_KEY_NULL = 200004; //告警源APP_KEY为空
	public static final int ALERT_SOURCE_NAME_NULL = 200005; //告警源名称为空
	public static final int ALERT_SOURCE_STATUS_STARTED = 200006; //已启动的告警源无法修改或者删除
	public static final int ALERT_SOURCE_STATUS_DELETED = 200007; //已删除的告警源无法操作
	public static final int ALERT_SOURCE_ID_NULL = 200009; // 告警源ID为空
	public static final int ALERT_SOURCE_STATUS_NULL = 200010; //告警源状态为空
	public static final int ALERT_SOURCE_NOT_EXISTS = 200011; //告警源不存在
	/**
	 * PARM_ERROR is a general invalid-parameter code placed among the alert source codes, not tied
	 * to one entity.
	 */
	public static final int PARM_ERROR = 200012; //您传入的参数不合法，请核对后重试
	public static final int ALERT_SOURCE_APPKEY_EXISTS = 200013; //告警源APP_KEY已存在
	public static final int ALERT_SOURCE_NAME_EXISTS = 200014; //告警源名称已存在
	public static final int INCIDENT_SOURCE_ID_NULL = 200020; //事件源ID为空
	public static final int INCIDENT_STATUS_IS_WRONG = 200021; //事件状态不合法
	public static final int VIEW_MODEL_SOURCE_ID_NULL = 200030; //视图模型源ID为空
	public static final int VIEW_MODEL_SOURCE_NOT_FOUND = 200031; //视图模型源不存在
	public static final int VIEW_MODEL_SOURCE_NAME_NULL = 200032; //数据来源名称不能为空
	public static final int VIEW_MODEL_SOURCE_RULENAME_NULL = 200033; //规则名称不能为空
	public static final int ALERT_ID_NULL = 200040; //告警ID为空
	/**
	 * Codes 200050 to 200053 cover token and user checks, separate from the source and incident
	 * codes around them.
	 */
	public static final int TOKEN_ID_NULL = 200050; //TokenID为空
	public static final int TOKEN_ID_EXPIRE = 200051; //TokenID已过期，请重新获取
	public static final int USER_NOT_EXISTS = 200052; //用户不存在，请核对后重新登录
	public static final int ACTION_IS_WRONG = 200053; //不能进行该操作
	public static final int INCIDENT_ID_NULL = 200054; //事件ID为空

	// 10XXXX http返回结果
	public static final int SUCCESS = 100000; //成功
	/**
	 * These sit next to SUCCESS in the 1000XX range, so a check for the exact value 100000 treats
	 * each of them as a failure.
	 */
	public static final int SYSTEM_ERROR = 100001; //系统异常，请求失败
	public static final int ACCOUNT_ID_ILLEGAL = 100002; //您的账户id不合法
	public static final int ACCOUNT_ID_NULL = 100003; //您的账户id为空


    // 11XXXX 告警报文返回结果
	public static final int ALERT_MESSAGE_APPKEY_NULL = 110000; //告警报文appKey为空
	/**
	 * Alert message codes run from 110000 to 110042 without gaps. ALERT_MESSAGE_IS_NULL and
	 * ALERT_MESSAGE_NULL (200001) both describe an empty alert message, so a client checking for
	 * that case may need to handle both values.
	 */
	public static final int ALERT_MESSAGE_IS_NULL = 110001; //告警报文为空
	public static final int ALERT_MESSAGE_NOT_JSON = 110002; //告警报文不是标准的json格式
	public static final int ALERT_MESSAGE_APPKEY_NOT_EXISTS = 110003; //告警源app_key不存在
	public static final int ALERT_MESSAGE_KEY_DUPLICATE = 110004; //告警报文key重复
	public static final int ALERT_MESSAGE_KEY_COUNT_ILLEGAL = 110005; //告警报文key的条数不合法
	public static final int ALERT_MESSAGE_KEY_LENGTH_ILLEGAL = 110006; //告警报文key的长度不合法
	public static final int ALERT_MESSAGE_DISCARD = 110007; //告警报文经过映射规则匹配之后该条报文被丢弃
	public static final int ALERT_MESSAGE_SOURCE_STATUS_IS_WRONG = 110008; //源已停用，不能进行该操作
	public static final int ALERT_MESSAGE_PRIMARY_KEY_SIZE_ILLEGAL = 110009; //数据库ID长度不合法
	public static final int ALERT_MESSAGE_VES_TEST_MARK_NOT_EXISTS = 110010; //VES消息缺少testMark字段
	/**
	 * Codes 110011 to 110019 and 110034 to 110038 belong to specific sender formats, each checking
	 * its own URL token or required fields.
	 */
	public static final int ALERT_MESSAGE_ALERT_SOURCES_TOKEN_IS_NULL = 110011; //天眼报文的url缺少token参数
	public static final int ALERT_MESSAGE_TSB_URL_TOKEN_IS_NULL = 110012; //天事报文的url缺少token参数
	public static final int ALERT_MESSAGE_TSB_ALERT_MESSAGE_ID_IS_NULL = 110013; //天事报文缺少alert_message_id参数
	public static final int ALERT_MESSAGE_TSB_ALERT_TIME_IS_NULL = 110014; //天事报文缺少alert_time参数
	public static final int ALERT_MESSAGE_URL_TOKEN_CHECK_FAILED = 110015; //告警报文的url token校验失败
	public static final int ALERT_MESSAGE_JKB_URL_TOKEN_IS_NULL = 110016; //健康宝报文的url缺少token参数
	public static final int ALERT_MESSAGE_JKB_MSG_ID_IS_NULL = 110017; //健康宝报文缺少message_id参数
	public static final int ALERT_MESSAGE_JKB_TASK_ID_IS_NULL = 110018; //健康宝报文缺少task_id参数
	public static final int ALERT_MESSAGE_JKB_FAULT_TIME_IS_NULL = 110019; //健康宝报文缺少fault_time参数
	/**
	 * From here the codes report individual message fields: timestamp, level, sourceName,
	 * triggerStatus, severity and targetType. Most of these fields have separate codes for missing
	 * and illegal values.
	 */
	public static final int ALERT_MESSAGE_TIMESTAMP_EXCEED_THE_LIMIT = 110020;// 告警时间超出限制
	public static final int ALERT_MESSAGE_TIMESTAMP_NOT_NUM = 110021;// 时间戳非数字
	public static final int ALERT_MESSAGE_TIMESTAMP_IS_ILLEGAL = 110022;// 时间戳不合法
	public static final int ALERT_MESSAGE_LEVEL_NOT_EXIST = 110023;// 等级不存在
	public static final int ALERT_MESSAGE_LEVEL_ILLEGAL = 110024;// 等级不合法
	public static final int ALERT_MESSAGE_EXT2_NOT_EXIST = 110025;// ext2对应的值不存在
	public static final int ALERT_MESSAGE_SOURCE_NAME_NOT_EXIST = 110026;// sourceName对应的值不存在
	public static final int ALERT_MESSAGE_SOURCE_NAME_ILLEGAL = 110027;// sourceName对应的值不合法
	public static final int ALERT_MESSAGE_TRIGGER_STATUS_NOT_EXIST = 110028;// triggerStatus对应的值不存在
	public static final int ALERT_MESSAGE_SEVERITY_NOT_EXIST = 110029;// severity对应的值不存在
	public static final int ALERT_MESSAGE_LEVEL_ZABBIX_ILLEGAL = 110030;// zabbix等级不合法
	public static final int ALERT_MESSAGE_TRIGGER_STATUS_ILLEGAL = 110031;// triggerStatus不合法
	public static final int ALERT_MESSAGE_TARGET_TYPE_ILLEGAL = 110032;// targetType不合法
	public static final int ALERT_MESSAGE_TARGET_TYPE_NULL = 110033;// targetType为空或不存在
	public static final int ALERT_MESSAGE_JKB_MESSAGE_TYPE_NULL = 110034;// 健康宝消息messageType为空
	public static final int ALERT_MESSAGE_JKB_MESSAGE_TYPE_ILLEGAL = 110035;// 消息类型不合法
	public static final int ALERT_MESSAGE_JKB_MESSAGE_STATUS_ILLEGAL = 110036;// messageStatus不合法
	public static final int ALERT_MESSAGE_JKB_MESSAGE_STATUS_NULL = 110037;// 健康宝消息messageStatus为空
	public static final int ALERT_MESSAGE_JKB_TASK_NAME_NULL = 110038;// 健康宝消息taskName为空
	public static final int ALERT_MESSAGE_TIMESTAMP_NOT_EXIST = 110039; // 未配置时间字段信息
    public static final int ALERT_MESSAGE_ILLEGAL = 110040; // 告警报文不合法
	public static final int PHOEBE_ALERT_TYPE_ILLEGAL = 110041;// 智告警事件类型不合法
	public static final int ALERT_MESSAGE_PRIMARY_KEY_IS_NULL = 110042;//主键为空


	// 12XXXX 创建合并规则返回结果
	public static final int MERGE_RULE_ADD_HTTP_EXCEPTION = 120001; //合并规则调用http异常
	/**
	 * Merge rule codes run from 120001 to 120024. 120014 and 120019 carry the same message, and
	 * the last four cover rule status checks.
	 */
	public static final int MERGE_RULE_ADD_EXCEPTION = 120002; //合并规则调用异常
	public static final int MERGE_RULE_NAME_ILLEGAL = 120003; //合并规则名称不合法
	public static final int MERGE_RULE_NAME_DUPLICATE = 120004; //合并规则名称重复
	public static final int MERGE_RULE_DESC_LENGTH_LIMIT = 120005; //合并规则description长度不合法
	public static final int MERGE_RULE_TAG_NUMS_LIMIT = 120006; //合并规则category个数超出限制
	public static final int MERGE_RULE_DATA_STRUCTURE_ILLEGAL = 120007; //合并规则数据结构不合法
	public static final int MERGE_RULE_CRITERIA_NULL = 120008; //合并规则的conditions数组为空
	public static final int MERGE_RULE_CONDITION_NUM_LIMIT = 120009; //合并规则的conditions数组个数超出限制
	public static final int MERGE_RULE_CONDITION_ILLEGAL = 120010; //合并规则的condition不合法
	public static final int MERGE_RULE_OPERATOR_ILLEGAL = 120011; //合并规则的operator不合法
	public static final int MERGE_RULE_CRITERIA_CONTENT_LENGTH_ILLEGAL = 120012; //合并规则的判定条件长度不合法
	public static final int MERGE_RULE_TAG_IS_NOT_EXIST = 120013; //合并规则的判定条件对应的tag不存在
	public static final int MERGE_RULE_ALERT_RULE_IS_NOT_EXIST = 120014; //合并规则不存在
	public static final int MERGE_RULE_ALERT_SOURCE_ID_ILLEGAL = 120015; //合并规则的告警源sourceId不合法
	public static final int MERGE_RULE_CRITERIA_VALUE_NULL = 120016; //合并规则的判定条件为空
	public static final int MERGE_RULE_ONLY_DEAL_WITH_STOPED_STATUS = 120017; //合并规则只能处理已停用的规则
	public static final int MERGE_RULE_TIME_WINDOWS_ILLEGAL = 120018; //合并规则的时间窗口间隔不合法
	public static final int MERGE_RULE_IS_NOT_EXIST = 120019; //合并规则不存在
	public static final int MERGE_RULE_RULE_ID_NULL = 120020; //合并规则id为空
	public static final int MERGE_RULE_STATUS_NULL = 120021; //合并规则状态为空
	public static final int MERGE_RULE_STATUS_ILLEGAL = 120022; //合并规则状态非法
	public static final int MERGE_RULE_STATUS_STARTED = 120023; //合并规则状态为已启动
	public static final int MERGE_RULE_STATUS_STOPPED = 120024; //合并规则状态为已停用


	// 13XXXX 创建源http服务返回结果
	public static final int ALERT_SOURCE_STATUS_NOT_STARTED = 130001; //字段sourceStatus不为ALERT_SOURCE_STATUS_STARTED
	/**
	 * Some codes here overlap in meaning with the 2000XX source codes, for example
	 * ALERT_SOURCE_IS_NOT_EXIST (130002) and ALERT_SOURCE_NOT_EXISTS (200011), so the value a
	 * client sees depends on which constant the caller picked.
	 */
	public static final int ALERT_SOURCE_IS_NOT_EXIST = 130002;  //告警源不存在
	public static final int ALERT_SOURCE_ID_IS_NULL = 130003;  //告警源id为空
	public static final int ALERT_SOURCE_NAME_DUPLICATE = 130004;  //告警源名称重复


	// 140XXX 创建分析模型返回结果
	public static final int ANALYSIS_MODEL_MAX_NUM = 140001; //分析模型数量超出限制
	/**
	 * Only the codes for exceeded counts and lengths live here; the limits themselves are not
	 * defined in this class.
	 */
	public static final int ANALYSIS_NODE_MAX_NUM = 140002; //分析节点数量超出限制
	public static final int ANALYSIS_NODE_CRITERIA_MAX_NUM = 140003; //判定条件数量超出限制
	public static final int ANALYSIS_NAME_DUPLICATE = 140004;  //分析名称重复
	public static final int ANALYSIS_NODE_CRITERIA_CONTENT_LENGTH = 140005;  //节点判定条件长度超出限制
	public static final int ANALYSIS_ILLEGAL = 140006;  //分析模型不合法
	public static final int ANALYSIS_IS_NOT_EXIST = 140007;  //分析模型不存在
	public static final int ANALYSIS_DELETED = 140008;  //分析模型已被删除
	public static final int ANALYSIS_NODE_IS_NOT_EXIST = 140009;  //分析模型节点不存在
	public static final int ANALYSIS_NODE_NAME_DUPLICATE = 140010;  //分析节点名称重复

	// 141XXX 创建静默规则返回结果
	public static final int ALERT_SILENCE_NAME_IS_NULL = 141001;  //静默名称为空
	/**
	 * Silence rule codes follow the merge rule block closely in meaning. For example, 141019 and
	 * 141020 for started and stopped correspond to 120023 and 120024.
	 */
	public static final int ALERT_SILENCE_TYPE_ILLEGAL = 141002;  //静默类型不合法
	public static final int ALERT_SILENCE_TIME_TYPE_ILLEGAL = 141003;  //起止时间类型不合法
	public static final int ALERT_SILENCE_DESC_LENGTH_LIMIT = 141004; //静默规则description长度不合法
	public static final int ALERT_SILENCE_NAME_ILLEGAL = 141005; //静默规则名称不合法
	public static final int ALERT_SILENCE_NAME_DUPLICATE = 141006; //静默规则名称重复
	public static final int ALERT_SILENCE_CONDITION_NUM_LIMIT = 141007; //静默规则的conditions数组个数超出限制
	public static final int ALERT_SILENCE_CONDITION_ILLEGAL = 141008; //静默规则的condition不合法
	public static final int ALERT_SILENCE_OPERATOR_ILLEGAL = 141009; //静默规则的operator不合法
	public static final int ALERT_SILENCE_CRITERIA_CONTENT_LENGTH_ILLEGAL = 141010; //静默规则的判定条件长度不合法
	public static final int ALERT_SILENCE_TAG_IS_NOT_EXIST = 141011; //静默规则的判定条件对应的tag不存在
	public static final int ALERT_SILENCE_ALERT_SOURCE_ID_ILLEGAL = 141012; //静默规则的告警源sourceId不合法
	public static final int ALERT_SILENCE_CRITERIA_VALUE_NULL = 141013; //静默规则的判定条件为空
	public static final int ALERT_SILENCE_ONLY_DEAL_WITH_STOPED_STATUS = 141014; //静默规则只能处理已停用的规则
	public static final int ALERT_SILENCE_IS_NOT_EXIST = 141015; //静默规则不存在
	public static final int ALERT_SILENCE_RULE_ID_NULL = 141016; //静默规则id为空
	public static final int ALERT_SILENCE_STATUS_NULL = 141017; //静默规则状态为空
	public static final int ALERT_SILENCE_STATUS_ILLEGAL = 141018; //静默规则状态非法
	public static final int ALERT_SILENCE_STATUS_STARTED = 141019; //静默规则状态为已启动
	public static final int ALERT_SILENCE_STATUS_STOPPED = 141020; //静默规则状态为已停用

    /**
     * Defaults to SUCCESS, so an instance from the no-argument constructor reports success until
     * code is set. The all-argument constructor overwrites the default.
     */
    private int code = SUCCESS;
    private String msg;
    private Object data;


    /**
     * Looks up the text for code through MessageUtils and passes only that text, not the number,
     * into the response.
     */
    public static final SendResponse<String> returnHttpResponse(int code) {
        return HttpResponseUtil.response(String.class, MessageUtils.getMsg(code));
    }

    /**
     * Same lookup as returnHttpResponse, but the response is built through
     * HttpResponseUtil.responseError.
     */
    public static final SendResponse<String> returnErrorResponse(int code) {
        return HttpResponseUtil.responseError(String.class, MessageUtils.getMsg(code));
    }

    /**
     * Same lookup again, built through HttpResponseUtil.responseFail. The three helpers differ
     * only in which HttpResponseUtil method they call.
     */
    public static final SendResponse<String> returnFailResponse(int code) {
        return HttpResponseUtil.responseFail(String.class, MessageUtils.getMsg(code));
    }
}
