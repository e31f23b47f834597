/*
 * Converts an alert in the shape with message_status, message_type, message_detail, fault_time,
 * content, task_name and token keys into the common columns level, check, timestamp, description
 * and targetname. transform() runs each mapping step in a fixed chain on the same map. Each step
 * either adds its column, or throws HttpException with status 400 and its own error code when a
 * required field is missing or invalid.
 */
package com.ixnodor.doem.artemis.server.util.alertMsgMap;

import com.alibaba.fastjson.JSONObject;
import com.ixnodor.doem.artemis.server.constant.AlertMessageStatusEnum;
import com.ixnodor.doem.artemis.server.constant.column.AlertMsgDataColumnEnum;
import com.ixnodor.doem.artemis.server.exception.HttpException;

import java.util.Arrays;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class AlertMessageJKBMap extends AlertMessageBaseMap<String, Object> {

    /**
     * serialVersionUID.
     */
    private static final long serialVersionUID = 4198150909330662361L;

    private static final String MESSAGE_STATUS = "message_status";

    private static final String MESSAGE_TYPE = "message_type";

    private static final String MESSAGE_DETAIL = "message_detail";

    private static final String CONTENT = "content";

    private static final String TOKEN = "token";

    private static final String FAULT_TIME = "fault_time";

    private static final String METRIC = "metric";

    public AlertMessageJKBMap() {
        // Replaces the shared static list, so from now on removeSpecifiedKeys() on any subclass
        // instance strips these three source keys.
        removeSpecifiedKeys = Arrays.asList(MESSAGE_STATUS, MESSAGE_TYPE, MESSAGE_DETAIL);
    }

    @Override
    public AlertMessageJKBMap transform() throws HttpException {
        // levelMapping runs first and validates message_type when status is "1". When status is
        // "2", a missing message_type is still caught by checkMapping with code 110034. Any
        // exception stops the chain and leaves the map partly converted.
        return levelMapping().checkMapping().fillTimestamp().descriptionMapping().targetNameKeyMapping()
                .ignoreUrlToken();
    }

    private AlertMessageJKBMap levelMapping() throws HttpException {
        if (containsKey(MESSAGE_STATUS)) {
            // Status "2" maps to OK without looking at message_type. Status "1" needs message_type
            // "1" (DISASTER) or "2" (AVERAGE). Any other status throws 110036, and a missing
            // status throws 110037.
            if (get(MESSAGE_STATUS).toString().equals("2")) {
                put(AlertMsgDataColumnEnum.level.name(), AlertMessageStatusEnum.OK.name());
            } else if (get(MESSAGE_STATUS).toString().equals("1")) {
                if (containsKey(MESSAGE_TYPE)) {
                    String messageType = get(MESSAGE_TYPE).toString();
                    switch (messageType) {
                        case "1":
                            put(AlertMsgDataColumnEnum.level.name(), AlertMessageStatusEnum.DISASTER.name());
                            break;
                        case "2":
                            put(AlertMsgDataColumnEnum.level.name(), AlertMessageStatusEnum.AVERAGE.name());
                            break;
                        default:
                            log.error("jkb message_type illegal!");
                            throw new HttpException(400, 110035);
                    }
                } else {
                    log.error("jkb message_type null!");
                    throw new HttpException(400, 110034);
                }
            } else {
                log.error("jkb message_status illegal!");
                throw new HttpException(400, 110036);
            }
            return this;
        } else {
            log.error("jkb message_status null!");
            throw new HttpException(400, 110037);
        }
    }

    private AlertMessageJKBMap checkMapping() throws HttpException {
        Object messageTypeValue = get(MESSAGE_TYPE);
        if (messageTypeValue == null) {
            log.error("jkb message_type null!");
            throw new HttpException(400, 110034);
        }
        String messageType = messageTypeValue.toString();
        String check = "";
        // Type "1" gets a fixed check text. Type "2" parses message_detail as JSON and uses its
        // metric field, e.g. {"metric":"cpu"} gives check "cpu".
        if (messageType.equalsIgnoreCase("1")) {
            check = "\u6545\u969c";
        } else if (messageType.equalsIgnoreCase("2")) {
            JSONObject jsonObject = JSONObject.parseObject(get(MESSAGE_DETAIL).toString());
            check = jsonObject.getString(METRIC);
        } else {
            log.error("jkb messageType illegal! messageType:{}", messageType);
            throw new HttpException(400, 110035);
        }
        put(AlertMsgDataColumnEnum.check.name(), check);
        return this;
    }

    private AlertMessageJKBMap targetNameKeyMapping() throws HttpException {
        if (containsKey("task_name")) {
            put(AlertMsgDataColumnEnum.targetname.name(), get("task_name"));
            return this;
        }
        log.error("jkb task_name null!");
        throw new HttpException(400, 110038);
    }

    private AlertMessageJKBMap fillTimestamp() throws HttpException {
        if (containsKey(FAULT_TIME)) {
            // The source key is removed before conversion, so only the normalised timestamp column
            // remains afterwards.
            String alertTime = remove(FAULT_TIME).toString();
            alertTime = super.toMillisecond(alertTime, FAULT_TIME);
            try {
                long time = Long.parseLong(alertTime);
                // The range check uses the shared static bounds, which runtime configuration can
                // change.
                if (time < collectionTimeMin || time > collectionTimeMax) {
                    log.error("jkb\u6d88\u606f\u4e2dfault_time\u8d85\u8fc7\u53d6\u503c\u8303\u56f4 :" + time);
                    throw new HttpException(400, 110020);
                }
            } catch (NumberFormatException ex) {
                log.error("jkb\u6d88\u606f\u4e2dfault_time\u975e\u6570\u5b57\u5f02\u5e38,fault_time:" + alertTime + ", " + ex.getMessage());
                throw new HttpException(400, 110021);
            } catch (IllegalArgumentException ex) {
                log.error("jkb\u6d88\u606f\u4e2dfault_time\u8d85\u8fc7\u53d6\u503c\u8303\u56f4," + ex.getMessage());
                throw new HttpException(400, 110022);
            }
            // Stored as the normalised string, not as a number.
            put(AlertMsgDataColumnEnum.timestamp.name(), alertTime);
            return this;
        }
        log.error("jkb\u6d88\u606f\u4e2dfault_time is not exist");
        throw new HttpException(400, 110039);
    }

    private AlertMessageJKBMap descriptionMapping() {
        // content is optional; when present it is moved to description and the original key is
        // removed.
        if (containsKey(CONTENT)) {
            Object content = remove(CONTENT);
            put(AlertMsgDataColumnEnum.description.name(), content);
        }
        return this;
    }

    /**
     * Drops the token key.
     *
     * @return this
     */
    public AlertMessageJKBMap ignoreUrlToken() {
        // Removes any token key so it is not kept with the alert data.
        if (containsKey(TOKEN)) {
            remove(TOKEN);
        }
        return this;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
