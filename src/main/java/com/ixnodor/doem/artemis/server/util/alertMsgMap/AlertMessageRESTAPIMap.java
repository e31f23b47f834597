/*
 * Validates and normalizes an incoming custom REST alert map in place. transform first
 * range-checks an optional timestamp against the inherited collectionTimeMin and collectionTimeMax
 * bounds, then requires a level and rewrites it as an AlertMessageStatusEnum constant name. Each
 * step returns this so the checks chain, and a failure surfaces as an HttpException instead of a
 * converted map.
 */
package com.ixnodor.doem.artemis.server.util.alertMsgMap;

import com.ixnodor.doem.artemis.server.constant.AlertMessageStatusEnum;
import com.ixnodor.doem.artemis.server.constant.column.AlertMsgDataColumnEnum;
import com.ixnodor.doem.artemis.server.exception.HttpException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用来处理 http-request 的 rest post 请求(自定义 http 请求)
 */
public class AlertMessageRESTAPIMap extends AlertMessageBaseMap<String, Object> {
    private static final Logger log = LoggerFactory.getLogger(AlertMessageRESTAPIMap.class);
    private static final long serialVersionUID = -4574092615276060931L;

    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * restapi消息转换 只需要进行timestamp和level 的验证和转换
     */
    @Override
    public AlertMessageRESTAPIMap transform() throws HttpException {
        return verifyTimestamp().verifyLevel();
    }

    private AlertMessageRESTAPIMap verifyTimestamp() throws HttpException {
        if (containsKey(AlertMsgDataColumnEnum.timestamp.name())) {
            // The value is removed here and put back later as its string form, so a numeric
            // timestamp such as 1700000000000 leaves this step stored as the string
            // "1700000000000".
            String timestamp = remove(AlertMsgDataColumnEnum.timestamp.name()).toString();
            try {
                long time = Long.parseLong(timestamp);
                if (time < collectionTimeMin || time > collectionTimeMax) {
                    throw new HttpException(110020,
                            timestamp);
                }
            } catch (NumberFormatException ex) {
                // NumberFormatException is a subclass of IllegalArgumentException, so this handler
                // has to stay before the broader one below, or it would never be reached.
                log.error("restapi 消息中timestamp非数字异常,timestamp:" + timestamp + ", " + ex.getMessage());
                throw new HttpException(110021,
                        timestamp);
            } catch (IllegalArgumentException ex) {
                log.error("restapi 消息中timestamp超过取值范围," + ex.getMessage());
                throw new HttpException(
                        110022,
                        timestamp);
            }
            put(AlertMsgDataColumnEnum.timestamp.name(), timestamp);
        }
        return this;
    }

    private AlertMessageRESTAPIMap verifyLevel() throws HttpException {
        if (!containsKey(AlertMsgDataColumnEnum.level.name())) {
            log.error("restapi ---消息中没有level字段！！！！");
            throw new HttpException(400,
                    110023);
        }
        Object status = remove(AlertMsgDataColumnEnum.level.name());
        // The lookup uses the value's string form. A null result means the level is not
        // recognized, and the request is rejected.
        AlertMessageStatusEnum alertMessageStatusEnum = AlertMessageStatusEnum.getAlertMsgStatus(status.toString());
        if (alertMessageStatusEnum == null) {
            log.error("restapi ---消息中level非法！！！！");
            throw new HttpException(400,
                    110024);
        }
        put(AlertMsgDataColumnEnum.level.name(), alertMessageStatusEnum.name());

        return this;
    }
}
