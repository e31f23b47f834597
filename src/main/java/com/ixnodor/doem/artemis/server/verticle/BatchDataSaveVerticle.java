/*
 * Moves incident logs and assign logs from two shared in-memory queues into the database in
 * batches. Other code puts entries into the public static queues, and after start each 100 ms
 * timer runs a blocking job that takes up to 500 entries and passes them to the matching DAO in
 * one call. Entries leave the queue before the save, so a batch whose save throws is logged and
 * not put back. The queues are static, so every instance and every producer share the same two
 * queues.
 */
package com.ixnodor.doem.artemis.server.verticle;

import com.ixnodor.doem.artemis.server.dao.IncidentAssignLogDAO;
import com.ixnodor.doem.artemis.server.dao.IncidentLogDAO;
import com.ixnodor.doem.artemis.server.po.AssignLog;
import com.ixnodor.doem.artemis.server.po.IncidentLog;
import com.ixnodor.doem.artemis.server.service.AssignLogService;
import com.ixnodor.dpm.common.util.CommonUtils;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Future;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BatchDataSaveVerticle extends AbstractVerticle {

    private static final Logger log = LoggerFactory.getLogger(BatchDataSaveVerticle.class);

    private IncidentLogDAO incidentLogDAO;
    private IncidentAssignLogDAO incidentAssignLogDAO;
    private AssignLogService assignLogService;

    /**
     * The no-argument LinkedBlockingQueue has a capacity of Integer.MAX_VALUE, so offers keep
     * succeeding while the timers lag behind.
     */
    public static final LinkedBlockingQueue<IncidentLog> INCIDENT_LOG_QUEUE = new LinkedBlockingQueue<>();
    public static final LinkedBlockingQueue<AssignLog> ASSIGN_LOG_QUEUE = new LinkedBlockingQueue<>();
    /**
     * Limits each drain, so 1200 waiting entries are saved over three ticks as 500, 500 and 200.
     */
    private static final int BATCH_SAVE_SIZE = 500;

    @Autowired
    public BatchDataSaveVerticle(IncidentLogDAO incidentLogDAO, IncidentAssignLogDAO incidentAssignLogDAO,
                                 AssignLogService assignLogService) {
        this.incidentLogDAO = incidentLogDAO;
        this.incidentAssignLogDAO = incidentAssignLogDAO;
        this.assignLogService = assignLogService;
    }

    @Override
    public void start(Future<Void> startFuture) throws Exception {
        try {
            // Every 100 ms, persist up to one batch of queued incident logs
            CommonUtils.getVertx().setPeriodic(100, h -> {
                // Passing true as the ordered flag makes Vert.x run this context's blocking jobs
                // one after another, so a slow save delays later batches instead of overlapping
                // them.
                vertx.executeBlocking(future -> {
                    List<IncidentLog> tmpList = new ArrayList<>(BATCH_SAVE_SIZE);
                    try {
                        // drainTo returns how many entries it moved, and 0 on an empty queue,
                        // which skips the DAO call.
                        int num = INCIDENT_LOG_QUEUE.drainTo(tmpList, BATCH_SAVE_SIZE);
                        if (num > 0) {
                            incidentLogDAO.addIncidentLogList(tmpList);
                        }
                    } catch (Exception e) {
                        log.error("#%&incident_log_error#%&ERROR when batch save incident log, then sleep one second!.", e);
                    }
                    // The job completes even after a caught exception, so the result handler only
                    // sees failures raised outside the try.
                    future.complete();
                }, true, asyncRes -> {
                    if (asyncRes.failed()) {
                        log.error("#%&incident_log_error#%&ERROR when batch save incident log.....", asyncRes.cause());
                    }
                });
            });

            // Every 100 ms, persist up to one batch of queued assign logs
            CommonUtils.getVertx().setPeriodic(100, h -> {
                vertx.executeBlocking(future -> {
                    List<AssignLog> entityList = new ArrayList<>(BATCH_SAVE_SIZE);
                    // Here the drain sits outside the try, so an error while draining fails the
                    // job and reaches the result handler.
                    int num = ASSIGN_LOG_QUEUE.drainTo(entityList, BATCH_SAVE_SIZE);

                    List<AssignLog> saveList = new ArrayList<>(BATCH_SAVE_SIZE);
                    try {
                        if (num > 0) {
                            incidentAssignLogDAO.saveIncidentAssignLog(entityList);
                        }
                    } catch (Exception e) {
                        log.error("#%&assignlog_error#%&ERROR when batch save assign log.....", e);
                    }
                    future.complete();
                }, true, asyncRes -> {
                    if (asyncRes.failed()) {
                        log.error("#%&assignlog_error#%&ERROR when batch save assign log.....", asyncRes.cause());
                    }
                });
            });

            // Completes as soon as both timers are registered, before any batch has been saved.
            startFuture.complete();
        } catch (Exception e) {
            startFuture.fail(e);
        }
    }
}
