/*
 * Converts an alert map sent by the tsb source into the common alert columns, changing the map in
 * place. transform runs fixed steps in order: alert_time becomes a validated timestamp, recovered
 * and alert_level become a level, and the part of alert_content after target_name becomes check.
 * Then target_type decides whether target_name is stored as host or application, alert_content
 * becomes description, and url_token is dropped. Order matters because the check step reads
 * alert_content before the description step removes it. Failures throw an HttpException with
 * status 400.
 */
package com.ixnodor.doem.artemis.server.util.alertMsgMap;

import com.ixnodor.doem.artemis.server.constant.AlertMessageStatusEnum;
import com.ixnodor.doem.artemis.server.constant.column.AlertMsgDataColumnEnum;
import com.ixnodor.doem.artemis.server.constant.column.RawEventdataColumn;
import com.ixnodor.doem.artemis.server.exception.HttpException;
import com.ixnodor.doem.artemis.server.util.HttpUtil;
import com.google.common.base.Splitter;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * tsb报警消息转换
 */
public class AlertMessageTSBMap extends AlertMessageBaseMap<String, Object> {
    private static final Logger log = LoggerFactory.getLogger(AlertMessageTSBMap.class);
    private static final long serialVersionUID = -5476863927559261617L;


    private static final String ALERT_CONTENT = "alert_content";

    private static final String ALERT_TIME = "alert_time";

    private static final String URL_TOKEN = "url_token";

    private static final String ALERT_GROUP_NAME = "alert_group_name";

    private static final String TARGET_NAME = "target_name";

    private static final String RECOVERED = "recovered";

    public AlertMessageTSBMap() {
        super();
        // Sets the inherited removeSpecifiedKeys list to the three raw tsb keys this class
        // consumes; how that list is applied is up to the base class.
        removeSpecifiedKeys = Arrays.asList(ALERT_CONTENT, ALERT_TIME, URL_TOKEN);
    }

    @Override
    public AlertMessageTSBMap transform() throws HttpException {
        return
                /**设置告警时间**/
                /**设置level**/
                this.fillTimestamp()
                        .fillLevel()
                        .getCheckByCutAlertContent()
                        .hostKeyMapping()
                        .descriptionMapping()
                        .ignoreUrlToken()
                ;


    }

    private static final Integer GENERAL = 1;
    private static final Integer MAJOR_SEVERITY = 2;
    private static final Integer SEVERITY = 3;
    private static final String ALERT_LEVEL = "alert_level";


    private AlertMessageTSBMap fillLevel() {
        // A recovered value of 1 or "1" wins over any alert_level and stores OK. A non-numeric
        // recovered such as "true" converts to null and falls through to the alert_level checks.
        // The recovered key itself stays in the map.
        if (containsKey(RECOVERED) && Optional.ofNullable(get(RECOVERED)).isPresent() && Integer.valueOf(1).equals(toInteger(get(RECOVERED)))) {
            put(AlertMsgDataColumnEnum.level.name(), AlertMessageStatusEnum.OK.name());
        } else if (!Optional.ofNullable(get(ALERT_LEVEL)).isPresent() || GENERAL.equals(toInteger(get(ALERT_LEVEL)))) {
            // A missing or null alert_level counts as general, so it maps to WARNING like a value
            // of 1. A non-numeric alert_level matches none of the branches and reaches the error.
            put(RawEventdataColumn.level.name(), AlertMessageStatusEnum.WARNING.name());
        } else if (MAJOR_SEVERITY.equals(toInteger(get(ALERT_LEVEL)))) {
            put(RawEventdataColumn.level.name(), AlertMessageStatusEnum.AVERAGE.name());
        } else if (SEVERITY.equals(toInteger(get(ALERT_LEVEL)))) {
            put(RawEventdataColumn.level.name(), AlertMessageStatusEnum.DISASTER.name());
        } else {
            log.error("tsb消息中alert_level值未知, 为 " + get(ALERT_LEVEL));
            throw HttpUtil.throwException(400,
                    "tsb消息中alert_level值未知, 为 " + get(ALERT_LEVEL));
        }
        // This runs on every branch that does not throw, including the recovered one, so
        // alert_level never survives this step.
        remove(ALERT_LEVEL);
        return this;
    }

    private static Integer toInteger(Object value) {
        try {
            // Parsing goes through toString, so both Integer 2 and "2" give 2, while "2.0" or " 2"
            // give null instead of throwing. Callers compare with equals, so a null never matches.
            return Integer.valueOf(value.toString());
        } catch (NumberFormatException ex) {
            return null;
        }
    }


    /**
     * 将tsb传过来的告警时间转化成毫秒并验证是否合法
     */
    private AlertMessageTSBMap fillTimestamp() throws HttpException {
        if (containsKey(ALERT_TIME)) {
            String alertTime = remove(ALERT_TIME).toString();
            // alert_time is converted to milliseconds by the inherited toMillisecond before the
            // range check, so the bounds apply to the converted value.
            alertTime = toMillisecond(alertTime, ALERT_TIME);
            try {
                long time = Long.parseLong(alertTime);
                if (time < collectionTimeMin || time > collectionTimeMax) {
                    log.error("tsb  timestamp exceed the limit");
                    throw new HttpException(400, 110020);
                }
            } catch (NumberFormatException ex) {
                log.error("tsb消息中alert_time非数字异常,alert_time:" + alertTime + ", " + ex.getMessage());
                throw new HttpException(400, 110021);
            } catch (IllegalArgumentException ex) {
                log.error("tsb消息中alert_time超过取值范围," + ex.getMessage());
                throw new HttpException(400, 110022);
            }
            put(AlertMsgDataColumnEnum.timestamp.name(), alertTime);
        }
        return this;
    }


    public AlertMessageTSBMap ignoreUrlToken() {
        if (containsKey(URL_TOKEN)) {
            remove(URL_TOKEN);
        }
        return this;
    }

    /**
     * 以target_name切分alert_content, 取其后的部分作为check
     */
    private AlertMessageTSBMap getCheckByCutAlertContent() {
        if (containsKey(TARGET_NAME)) {
            String targetName = get(TARGET_NAME).toString();
            if (containsKey(ALERT_CONTENT)) {
                String alertContent = get(ALERT_CONTENT).toString();
                // Example with target_name "web01": "host web01 CPU 空闲 < 6.0%" splits into "host "
                // and " CPU 空闲 < 6.0%", and the second part, with its leading space, becomes
                // check. "disk on web01" gives an empty check, and a target_name that occurs twice
                // yields three parts and no check.
                List<String> list = Splitter.on(targetName).splitToList(alertContent);
                if (!list.isEmpty()) {
                    if (list.size() == 2) {
                        put(AlertMsgDataColumnEnum.check.name(), list.get(1));
                    } else if (list.size() == 1 && alertContent.endsWith(list.get(0))) {
                        // When target_name does not occur, the single part is the whole content,
                        // which always ends with itself, so the full alert_content becomes check.
                        put(AlertMsgDataColumnEnum.check.name(), list.get(0));//CPU 空闲 < 6.0%
                    }
                }
            }
        }
        return this;
    }


    private static final String TARGET_TYPE = "target_type";

    private AlertMessageTSBMap hostKeyMapping() throws HttpException {
        if (containsKey(TARGET_TYPE)) {
            // target_type 2, 5 and 6 put target_name under application, and 3 puts it under host.
            // Any other value is a 400 error, and so is a missing target_type. A value that is not
            // a number takes the default branch like any other unknown type.
            Integer type = toInteger(get(TARGET_TYPE));
            String hostKey = "";
            switch (type == null ? 0 : type) {
                case 2:
                case 5:
                case 6:
                    hostKey = AlertMsgDataColumnEnum.application.name();
                    break;
                case 3:
                    hostKey = AlertMsgDataColumnEnum.host.name();
                    break;
                default:
                    log.error("tsb target_type illegal!");
                    throw new HttpException(400, 110032);
            }
            if (get(TARGET_NAME) == null) {
                log.error("tsb target_name null!");
                throw HttpUtil.throwException(400, "tsb target_name null!");
            }
            // target_name is read, not removed, so it stays in the map alongside the host or
            // application copy and the targetname copy.
            put(hostKey, get(TARGET_NAME).toString());
            put(AlertMsgDataColumnEnum.targetname.name(),get(TARGET_NAME).toString());
            return this;
        }
        log.error("tsb target_type null!");
        // A missing target_type gets the same code, 110032, as an unrecognized one.
        throw new HttpException(400, 110032);

    }

    private AlertMessageTSBMap descriptionMapping() {
        if (containsKey(ALERT_CONTENT)) {
            put(AlertMsgDataColumnEnum.description.name(), remove(ALERT_CONTENT));
        }
        return this;
    }


    @Override
    public String toString() {
        return super.toString();
    }

}
