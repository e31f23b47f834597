/*
 * Keeps one consumer task running in a cached thread pool for each kafka alert source whose status
 * is STARTED, keyed by app key. Every ten seconds, execute first blocks until the application
 * reports that startup has finished. workForAlertSourceData then lists kafka sources and clears
 * bookkeeping for tasks that have ended. It submits tasks for started sources not yet tracked and
 * signals and forgets tasks whose source is no longer started. threadMap and futureMap are shared
 * by the scheduled poll and the shutdown hook.
 */
package com.ixnodor.doem.artemis.server.executors;

import com.ixnodor.doem.artemis.Artemis2Application;
import com.ixnodor.doem.artemis.server.constant.AlertSourceStatusEnum;
import com.ixnodor.doem.artemis.server.po.AlertSource;
import com.ixnodor.doem.artemis.server.service.AlertSourceService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.annotation.PreDestroy;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class KafkaAlertSourceConsume {
    private final static Logger log = LoggerFactory.getLogger(KafkaAlertSourceConsume.class);
    @Autowired
    private AlertSourceService alertSourceService;
    /**
     * Tasks currently treated as active per app key; an entry here is what prevents a second
     * start.
     */
    private Map<String, KafkaAlertSourceTaskRunner> threadMap = new HashMap<>();
    /**
     * Pool futures per app key, used to notice tasks that ended on their own or by exception.
     */
    private Map<String, Future<?>> futureMap = new HashMap<>();
    private ExecutorService threadPool = Executors.newCachedThreadPool();
    /**
     * Seconds spent waiting for startup, accumulated across calls and never reset.
     */
    private int waitTime = 0;

    @Scheduled(cron = "*/10 * * * * ?")
    public void execute() throws Exception {
        waitForSpringBootFinished();
        try {
            workForAlertSourceData();
        } catch (Exception e) {
            log.error("#%&kafka_alertsource#%&--------kafka告警消息线程同步--------error--------", e);
        }
    }

    public void workForAlertSourceData() throws Exception {
        List<AlertSource> alertSourceList = alertSourceService.listAlertSourceByType(null, "kafka", 0, 0);
        for (AlertSource alertSource : alertSourceList) {
            String status = alertSource.getStatus();
            String appKey = alertSource.getAppKey();
            Future<?> future = futureMap.get(appKey);
            // A done future means the task stopped. get rethrows its failure as ExecutionException
            // so the cause can be logged. Removing both entries lets the start branch below
            // resubmit the task on this same pass if the source is still STARTED.
            if (future != null && future.isDone()) {
                try {
                    future.get();
                } catch (ExecutionException e) {
                    log.error("#%&kafka_alertsource#%&------appKey:" + appKey + ",线程异常结束.------", e.getCause());
                }
                log.warn("#%&kafka_alertsource#%&------appKey:" + appKey + ",线程已结束.------");
                threadMap.remove(appKey);
                futureMap.remove(appKey);
            }
            //如果未执行且状态为开启状态，则进行开启
            if(StringUtils.isNotBlank(status) && status.equals(AlertSourceStatusEnum.STARTED.name()) && (!threadMap.containsKey(appKey))){
                KafkaAlertSourceTaskRunner task = new KafkaAlertSourceTaskRunner(alertSource);
                futureMap.put(appKey, threadPool.submit(task));
                //等待通知用于判断线程启动成功
                long threadId = task.getThreadIdForWait();
                log.info("#%&kafka_alertsource#%&------appKey:" + appKey + ",线程创建了,threadId:" + threadId + "------");
                threadMap.put(appKey, task);
            }

            //如果已执行且状态为关闭，则进行移除
            if(StringUtils.isNotBlank(status) && !status.equals(AlertSourceStatusEnum.STARTED.name()) && threadMap.containsKey(appKey)){
                // Only the task's flag is changed; its future stays in futureMap until a later
                // poll sees it done, and how the runner reacts to the flag is up to
                // KafkaAlertSourceTaskRunner.
                KafkaAlertSourceTaskRunner task = threadMap.get(appKey);
                task.setCancelled(false);
                log.info("#%&kafka_alertsource#%&------appKey:" + appKey + ",线程关闭了.------");
                threadMap.remove(appKey);
            }
        }
    }

    /**
     * Sleeps one second per recursive call until Artemis2Application.bootStartFinish is true, so
     * the poll never runs before startup completes.
     */
    private void waitForSpringBootFinished() throws Exception {
        //等待SpringBoot启动
        if(!Artemis2Application.bootStartFinish) {
            Thread.sleep(1000);
            waitTime++;
            log.info("#%&kafka_alertsource#%&-------kafka告警消息线程同步--------wait for {} 秒--------", waitTime);
            waitForSpringBootFinished();
        }
    }

    /**
     * On bean destruction, sets the flag on every tracked task and stops the pool from accepting
     * new work; ExecutorService.shutdown neither waits for nor interrupts running tasks.
     */
    @PreDestroy
    private void shutdownthreadPool(){
        for (KafkaAlertSourceTaskRunner task : threadMap.values()) {
            task.setCancelled(false);
        }
        threadPool.shutdown();
    }
}
