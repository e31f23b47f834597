/*
 * Every five minutes, each node tries to become the only caller of
 * incidentService.doDeleteWorkOrder() for that round. A transactional Ignite cache holds one flag
 * entry of the form ip@minute@status, which is read and rewritten under a cluster-wide lock on
 * deleteWorkIdJobLock. A node claims the flag if the entry is blank, if a running flag has reached
 * the configured expiry, or if an ended flag carries a different minute. After the call, the node
 * writes the flag back with status end so that the next round can claim it.
 */
package com.ixnodor.doem.artemis.server.job;

import com.ixnodor.doem.artemis.boot.CommonConfigUtils;
import com.ixnodor.doem.artemis.server.service.IncidentService;
import com.ixnodor.doem.artemis.server.util.IPUtil;
import com.ixnodor.dpm.common.util.CommonUtils;

import java.time.LocalDateTime;
import java.util.concurrent.locks.Lock;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.cache.CacheAtomicityMode;
import org.apache.ignite.configuration.CacheConfiguration;
import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@EnableScheduling
public class IncidentWorkerIdSchedulerJob {

    private static final Logger log =
            LoggerFactory.getLogger(IncidentWorkerIdSchedulerJob.class);
    private IncidentService incidentService;
    private IgniteCache<String, String> schedulerJobCache;
    private static final String JOB_EXECUTE_LOCK = "deleteWorkIdJobLock";
    private static final String name = "IncidentWorkerIdSchedulerJob";

    @Autowired
    public IncidentWorkerIdSchedulerJob(IncidentService incidentService) {
        this.incidentService = incidentService;
    }

    public IgniteCache<String, String> getSchedulerJobCache() {
        if (schedulerJobCache == null) {
            Ignite ignite = CommonUtils.getIgnite();
            CacheConfiguration<String, String> cacheConfig = new CacheConfiguration<>();
            cacheConfig.setName(name);
            // Ignite allows explicit cache locks only on transactional caches, so the lock taken
            // in executeSchedulerJob depends on this mode.
            cacheConfig.setAtomicityMode(CacheAtomicityMode.TRANSACTIONAL);
            schedulerJobCache = ignite.getOrCreateCache(cacheConfig);
        }
        return schedulerJobCache;
    }

    // runs every 5 minutes; only the node holding the execute flag does the work
    @Scheduled(cron = "0 0/5 * * * ?")
    public void executeSchedulerJob() {
        String localIp = IPUtil.getLocalIp();
        schedulerJobCache = getSchedulerJobCache();
        log.info(
                "#%&incident_workerid_job#%&----IncidentWorkerIdSchedulerJob------begin, time:{}",
                LocalDateTime.now());
        boolean executeFlag = false;
        // Whole minutes since the epoch, shifted ten seconds forward so that a trigger firing just
        // before a minute boundary counts as the next minute; for example, 12:04:55 becomes
        // 12:05:05 and yields the minute of 12:05.
        long currentMin = (System.currentTimeMillis() + 10000) / 1000 / 60;
        try {
            // The lock is cluster-wide on this key, so only one node at a time reads, checks and
            // rewrites the flag.
            Lock lock = schedulerJobCache.lock(JOB_EXECUTE_LOCK);
            try {
                lock.lock();
                log.info("#%&incident_workerid_job#%&Current thred get the lock. localIp:{}", localIp);
                String falgValue = schedulerJobCache.get(name);
                log.info("#%&incident_workerid_job#%&Get current execute thread flag:{}", falgValue);
                if (Strings.isBlank(falgValue)) {
                    schedulerJobCache.put(name, localIp + "@" + currentMin + "@" + "running");
                    executeFlag = true;
                    log.info(
                            "#%&incident_workerid_job#%&First round job begin. Current thred get the execute flag, and will execute  workOrder delete job. localIp:{}",
                            localIp);
                } else {
                    // A value with fewer than three @-separated parts, or a minute that is not a
                    // number, throws here; the catch below logs it and returns without running the
                    // deletion.
                    String[] keyItems = falgValue.split("@");
                    String cMin = keyItems[1];
                    String status = keyItems[2];
                    log.info(
                            "#%&incident_workerid_job#%&cacheMin:{}, currentMin:{}, falgValue:{}",
                            cMin,
                            currentMin,
                            falgValue);
                    // Takes over a stale running flag: with the default expiry of 5, a flag
                    // claimed at minute 1000 can be taken at minute 1005 or later.
                    if ((currentMin - Long.parseLong(cMin))
                                    >= CommonConfigUtils.getConf()
                                            .getInt("job.workOrderDelete.executeFlag.expired", 5)
                            && "running".equals(status)) {
                        schedulerJobCache.put(name, localIp + "@" + currentMin + "@" + "running");
                        executeFlag = true;
                        log.info(
                                "#%&incident_workerid_job#%&The execute flag in cache is not flush over ten minute. Current thred get the execute flag, and will execute  workOrder delete job. localIp:{}",
                                localIp);
                    } else if (!cMin.equals(currentMin + "") && "end".equals(status)) {
                        schedulerJobCache.put(name, localIp + "@" + currentMin + "@" + "running");
                        executeFlag = true;
                        log.info(
                                "#%&incident_workerid_job#%&New round of job begin. Current thred get the execute flag, and will execute  workOrder delete job. localIp:{}",
                                localIp);
                    } else {
                        executeFlag = false;
                    }
                }
            } catch (Exception e) {
                log.error(
                        "#%&incident_workerid_job_error#%&Get lock and execute flag failed. localIp:{}",
                        localIp,
                        e);
                return;
            } finally {
                if (lock != null) {
                    lock.unlock();
                }
            }
            if (!executeFlag) {
                log.info(
                        "#%&incident_workerid_job#%&Did not get execute flag, return! localIp:{}",
                        localIp);
                // Nodes that did not claim the flag return before the end write below, so they
                // never overwrite the owner's entry.
                return;
            }
            incidentService.doDeleteWorkOrder();
        } catch (Exception e) {
            log.error(
                    "#%&incident_workerid_job_error#%&WorkOrder delete job failed. localIp:{}",
                    localIp,
                    e);
        }
        // Reached after the deletion whether it succeeded or threw, and records the minute taken
        // at the start, not the finish time; a failure inside the lock block returned earlier and
        // leaves the entry unchanged.
        if (schedulerJobCache != null) {
            schedulerJobCache.put(name, localIp + "@" + currentMin + "@" + "end");
        }
        log.info(
                "#%&incident_workerid_job#%&----IncidentWorkerIdSchedulerJob------end. time:{}",
                LocalDateTime.now());
    }
}
