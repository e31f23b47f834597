/*
 * Holds alert-related settings injected from Spring properties. Because of @RefreshScope, a
 * context refresh rebuilds the bean with current values. It also derives an incident cutoff
 * timestamp from either a minutes setting or a days setting.
 */
package com.ixnodor.doem.artemis.boot;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;

import lombok.Data;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Component;

/**
 * 包括告警的一些参数配置
 *
 * 现包含：告警消息中字符长度
 *
 **/
@Component
@RefreshScope
@Data
public class EventConfiguration {

    /**
     * Placeholders without a default after a colon, such as this one, must resolve, or Spring
     * fails to create the bean.
     */
    @Value("${alert_msg.size}")
    private int alertMsgSize;//告警消息最大字符长度

    /**
     * Used only as the fallback in getFildIncidentEndTime when incident.file.mins is absent.
     */
    @Value("${incident.file.days}")
    private int incidentFileDays;

    @Value("${merge.globle.param}")
    private String mergeGlobleParam;


    //kafka参数值 主题
    @Value("${kafka.msg.param.topic:artemis_msg}")
    private String mergeTopic;

    @Value("${isAlgorithm}")
    private int isAlgorithm;

    @Value("${default.compressedFields:level,check,description,targetname}")
    private String compressedFields;

    /**
     * These flags are held as strings rather than booleans, so callers compare the text.
     */
    @Value("${assign.send.flag:true}")
    private String assignSendFlag;

    @Value("${cmdbOperator.fields:product_family_owner,microservice_owner,product_owner,application_owner,service_owner}")
    private String cmdbOperatorFields;

    @Value("${cmdbOperator.uprelation:true}")
    private String cmdbOperatorFlag;

    @Value("${alertTemplate.sign:【示例科技】}")
    private String alertTemplateSign;

    @Value("${cache.template.expiredtime:10}")
    private Long templateCacheExpiredTime;


    /**
     * Returns now minus a retention window, in epoch milliseconds. With no incident.file.mins key
     * and incidentFileDays of 7, the result is the current local time minus 7 days.
     */
    public long getFildIncidentEndTime(){
        LocalDateTime time = LocalDateTime.now();
        // The minutes key, when present, takes precedence over the days field.
        if (CommonConfigUtils.getConf().hasPath("incident.file.mins")) {
            time = time.minus(CommonConfigUtils.getConf().getInt("incident.file.mins"), ChronoUnit.MINUTES);
        }else{
            time = time.minus(getIncidentFileDays(), ChronoUnit.DAYS);
        }
        // The local time is interpreted in the JVM default zone, so the instant depends on the
        // host's zone setting.
        long endTime = time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        return endTime;
    }

}
