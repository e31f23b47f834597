/*
 * Converts a Zabbix alert map in place. transform translates triggerStatus plus severity into a
 * level, checks an existing timestamp against the inherited collectionTimeMin and
 * collectionTimeMax bounds, then hands off to the inherited removeSpecifiedKeys. OK events always
 * get level OK, while problem events map severity to the matching level. Information and Not
 * classified set the inherited isDiscarded flag in both cases.
 */
package com.ixnodor.doem.artemis.server.util.alertMsgMap;

import com.ixnodor.doem.artemis.server.constant.AlertMessageStatusEnum;
import com.ixnodor.doem.artemis.server.constant.column.AlertMsgDataColumnEnum;
import com.ixnodor.doem.artemis.server.exception.HttpException;
import com.google.common.collect.Lists;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * zabbix警报数据转换: level转换和timestamp校验
 */
public class AlertMessageZabbixMap extends AlertMessageBaseMap<String, Object> {
    private static final Logger log = LoggerFactory.getLogger(AlertMessageZabbixMap.class);
    private static final long serialVersionUID = -7675064322252624937L;

    public AlertMessageZabbixMap() {
        super();
        ignoreKeyList = Lists.newArrayListWithCapacity(3);
        // Sets the inherited ignoreKeyList to eventTime and eventDate; the base class decides how
        // listed keys are treated.
        ignoreKeyList.add("eventTime");
        ignoreKeyList.add("eventDate");
    }

    @Override
    public AlertMessageBaseMap transform() throws HttpException {
        return this.transformLevel()
                .validateTimestamp()
                .removeSpecifiedKeys();
    }

    public AlertMessageZabbixMap addTargetName() throws HttpException {
        // containsKey is true even for a key mapped to null, so a null host is copied as a null
        // targetname instead of raising 110038.
        if (containsKey(AlertMsgDataColumnEnum.host.name())) {
            put(AlertMsgDataColumnEnum.targetname.name(), get(AlertMsgDataColumnEnum.host.name()));
        } else {
            log.error("zabbix host null!");
            throw new HttpException(400, 110038);
        }
        return this;
    }

    private static final String SEVERITY = "severity";
    private static final String TRIGGER_STATUS = "triggerStatus";

    private AlertMessageZabbixMap transformLevel() throws HttpException {
        String keyLevel = SEVERITY;
        String keyTriggerStatus = TRIGGER_STATUS;
        if (!containsKey(keyTriggerStatus)) {
            log.error("zabbix " + keyTriggerStatus + " is not exist!");
            throw new HttpException(400, 110028);
        }
        // triggerStatus is read with get and stays in the map, while severity below is removed and
        // replaced by the level column.
        Object valueTriggerStatus = get(keyTriggerStatus);
        if (valueTriggerStatus == null || StringUtils.isBlank(valueTriggerStatus.toString())) {
            log.error("zabbix " + keyTriggerStatus + " is not exist!");
            throw new HttpException(400, 110028);
        }
        if (!containsKey(keyLevel)) {
            log.error("zabbix " + keyLevel + " is not exist!");
            throw new HttpException(400, 110029);
        }
        Object valueLevel = remove(keyLevel);
        if (valueLevel == null || StringUtils.isBlank(valueLevel.toString())) {
            log.error("zabbix " + keyLevel + " is not exist!");
            throw new HttpException(400, 110029);
        }
        String levelZabbix = valueLevel.toString();
        String level;
        // ok事件 忽略not classified 和 information
        if (valueTriggerStatus.toString().equalsIgnoreCase("ok")) {
            // triggerStatus is compared ignoring case, so "OK" and "ok" both match, but severity
            // in the switches must match exactly, as in "Not classified" with a lower-case c. An
            // OK event keeps level OK whatever its severity; the switch only validates severity
            // and flags Information and Not classified as discarded.
            level = AlertMessageStatusEnum.OK.name();
            switch (levelZabbix) {
                case "Information":
                    isDiscarded = true;
                    break;
                case "Not classified":
                    isDiscarded = true;
                    break;
                case "Disaster":
                case "High":
                case "Average":
                case "Warning":
                    break;
                default:
                    log.error("zabbix level is ok to AlertMessageStatusZabbixConsts illegal! " + "levelZabbix:" + levelZabbix);
                    throw new HttpException(400, 110030);
            }
        } else if (valueTriggerStatus.toString().equalsIgnoreCase("problem")) {
            switch (levelZabbix) {
                case "Disaster":
                    level = AlertMessageStatusEnum.DISASTER.name();
                    break;
                case "High":
                    level = AlertMessageStatusEnum.HIGH.name();
                    break;
                case "Average":
                    level = AlertMessageStatusEnum.AVERAGE.name();
                    break;
                case "Warning":
                    level = AlertMessageStatusEnum.WARNING.name();
                    break;
                // Discarded problem events store the raw severity as level, so "Information" stays
                // "Information" instead of becoming an enum name.
                case "Information":
                    isDiscarded = true;
                    level = "Information";
                    break;
                case "Not classified":
                    isDiscarded = true;
                    level = "Not classified";
                    break;
                default:
                    log.error("zabbix level is problem to AlertMessageStatusZabbixConsts illegal! " + "levelZabbix:" + levelZabbix);
                    throw new HttpException(400, 110030);
            }
        } else {
            // Any status other than ok or problem gets 110028, the same code as a missing or blank
            // triggerStatus.
            log.error("zabbix  valueTriggerStatus illegal :" + valueTriggerStatus);
            throw new HttpException(400, 110028);
        }

        // Example: triggerStatus "PROBLEM" with severity "High" stores level "HIGH", and
        // triggerStatus "ok" with severity "Disaster" stores "OK".
        put(AlertMsgDataColumnEnum.level.name(), level);
        return this;
    }

    private AlertMessageZabbixMap validateTimestamp() throws HttpException {
        // The timestamp is checked where it already is and is neither removed nor rewritten. A
        // missing or null value skips the check.
        Object timestamp = get(AlertMsgDataColumnEnum.timestamp.name());

        if (null != timestamp) {
            try {
                long time = Long.parseLong(timestamp.toString());
                if (time < collectionTimeMin || time > collectionTimeMax) {
                    log.error("zabbix  timestamp exceed the limit");
                    throw new HttpException(400, 110020);
                }
            } catch (NumberFormatException ex) {
                // A non-numeric value such as "abc" gives code 110022 here, and an out-of-range
                // one gives 110020.
                log.error("zabbix  timestamp illegal :" + timestamp);
                throw new HttpException(400, 110022);
            }
        }
        return this;
    }


    private AlertMessageZabbixMap validateCluster() {
        String cluster = "cluster";
        if (containsKey(cluster)) {
            // A cluster value containing a comma, such as "a,b", is removed entirely, while a
            // single value such as "a" is kept.
            if (get(cluster).toString().contains(",")) {
                remove(cluster);
            }
        }
        return this;
    }

    @Override
    public String toString() {
        return super.toString();
    }

}
