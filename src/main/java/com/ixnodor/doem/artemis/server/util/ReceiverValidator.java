package com.ixnodor.doem.artemis.server.util;

import com.ixnodor.doem.artemis.server.constant.AlarmModeEnum;
import com.ixnodor.doem.artemis.server.constant.ReceiverErrorEnum;
import com.ixnodor.doem.artemis.server.constant.ReceiverTypeEnum;
import com.ixnodor.doem.artemis.server.po.AlarmMode;
import com.ixnodor.doem.artemis.server.po.Receiver;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 通知对象校验
 */
public class ReceiverValidator {

    /**
     * Checks, in this order: the type is a ReceiverTypeEnum name; a USER or GROUP receiver has
     * ids and a WEBHOOK receiver has URLs (names), while a CMDB receiver is resolved at send time
     * and needs neither; there is at least one alarm mode; every mode type is an AlarmModeEnum
     * name. Names are compared ignoring case. The first failure is returned, else OK.
     */
    public static ReceiverErrorEnum validate(Receiver receiver) {
        ReceiverTypeEnum type = EnumUtils.getEnumIgnoreCase(ReceiverTypeEnum.class, receiver.getType());
        if (type == null) {
            return ReceiverErrorEnum.TYPE_ERROR;
        }
        if ((type == ReceiverTypeEnum.USER || type == ReceiverTypeEnum.GROUP) && StringUtils.isBlank(receiver.getId())
                || type == ReceiverTypeEnum.WEBHOOK && CollectionUtils.isEmpty(receiver.getNames())) {
            return ReceiverErrorEnum.RECEIVER_EMPTY;
        }
        if (CollectionUtils.isEmpty(receiver.getAlarmModes())) {
            return ReceiverErrorEnum.ALARM_MODE_EMPTY;
        }
        for (AlarmMode alarmMode : receiver.getAlarmModes()) {
            if (EnumUtils.getEnumIgnoreCase(AlarmModeEnum.class, alarmMode.getType()) == null) {
                return ReceiverErrorEnum.ALARM_MODE_ERROR;
            }
        }
        return ReceiverErrorEnum.OK;
    }
}
