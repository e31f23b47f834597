/*
 * Runs daily at 01:00 and removes the previous day's Ignite atomic sequence, named as that day in
 * yyyyMMdd form followed by _INCIDENT_SERINUM. It looks the sequence up without creating it, logs
 * its last value if it exists and then closes it, which drops it from the cluster; if it does not
 * exist, the job only logs.
 */
package com.ixnodor.doem.artemis.server.job;

import com.ixnodor.dpm.common.util.CommonUtils;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteAtomicSequence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@EnableScheduling
public class IncidentSeriNumClearJob {
    private final static Logger log=LoggerFactory.getLogger(IncidentSeriNumClearJob.class);
    private Ignite ignite;
    private static final String seqName="_INCIDENT_SERINUM";
    
    //每天1点0分0秒
    @Scheduled(cron = "0 0 1 * * ?")
    public void clearIncidentSeriNumTask(){
        log.info("#%&clear_incidents_serinum_task#%&======================IncidentSeriNumClearJob start======================");
        // The previous day in the default time zone, formatted to match the date prefix of the
        // sequence name.
        String yesterday=LocalDate.now().minusDays(1).format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        ignite= CommonUtils.getIgnite();
        // With create set to false, Ignite returns null rather than making a new sequence, so a
        // day with no sequence is not recreated here.
        IgniteAtomicSequence igniteAtomicSequence=ignite.atomicSequence(yesterday.concat(seqName),0L,false);
        if (null!=igniteAtomicSequence){
            log.info("#%&clear_incidents_serinum_task#%&IncidentSeriNum:{}",yesterday+"-"+igniteAtomicSequence.get());
            igniteAtomicSequence.close();
        }else{
            log.info("#%&clear_incidents_serinum_task#%&IncidentSeriNum:{}",yesterday+"dont have incident");
        }
        log.info("#%&clear_incidents_serinum_task#%&======================IncidentSeriNumClearJob end  ======================");
    }
}
