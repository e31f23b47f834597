package com.ixnodor.doem.artemis.server.quartz;

import com.ixnodor.doem.artemis.server.constant.ESIndex;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Schedules RelevantJob on the Quartz scheduler of the context, by the cron of relevantAlert.cron.
 * Its job data, handed to the Spark program, names the index of the alert messages it reads and the
 * index of the results it writes (read back by RelevantAlertDAOImpl).
 */
@Configuration
public class RelevantJobConfig {

    @Bean
    public JobDetail relevantJobDetail() {
        return JobBuilder.newJob(RelevantJob.class).withIdentity("RelevantResult").storeDurably()
                .usingJobData("alertIndex", ESIndex.ALERT_MSG.getIndexName())
                .usingJobData("resultIndex", ESIndex.RELEVANT_ALERT.getIndexName())
                .build();
    }

    @Bean
    public Trigger relevantJobTrigger(JobDetail relevantJobDetail, @Value("${relevantAlert.cron:0 0 2 * * ?}") String cron) {
        return TriggerBuilder.newTrigger().forJob(relevantJobDetail).withIdentity("RelevantResult")
                .withSchedule(CronScheduleBuilder.cronSchedule(cron)).build();
    }
}
