/*
 * Takes one task, a batch of bucket messages, from a bucket and runs each message's registered
 * action against a single context made for that batch. The batch is then committed or rolled back
 * as a whole. Failure counts per message live in the Ignite cache "error", keyed by message uuid.
 * A message whose count exceeds rollbackTime is skipped, and any failure increments that message's
 * count and rolls the whole task back. A batch with no failures removes the counts of the messages
 * that had them. process blocks until a task is available.
 */
package com.ixnodor.doem.artemis.bucket;

import com.ixnodor.doem.artemis.boot.CommonConfigUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskProcessor {
    private static final Logger log = LoggerFactory.getLogger(TaskProcessor.class);
    private Bucket bucket;
    private ContextFactory contextFactory;
    private Ignite ignite = CommonConfigUtils.getIgnite();
    /**
     * Defaults to 2. A message runs while its stored count is at most this value. With 2, counts
     * go absent→1→2→3 over three failed runs, and from then on the message is skipped.
     */
    private final int rollbackTime = CommonConfigUtils.getConf().getInt("taskProcess.rollbackTime", 2);

    public TaskProcessor(Bucket bucket, ContextFactory contextFactory) {
        this.bucket = bucket;
        this.contextFactory = contextFactory;
    }

    public void process() {
        Task<BucketMessage<?>> task = null;
        // Polls once a second until a task arrives. An interrupt is only logged, so polling
        // continues.
        do {
            task = bucket.pollTask();
            if (task == null) {
                try {
                    Thread.sleep(1000);
                    log.debug("Dit not poll task from queue, sleep.");
                } catch (InterruptedException e) {
                    log.error(ExceptionUtils.getStackTrace(e));
                }
            }
        } while (task == null);
        try {
            List<BucketMessage<?>> q = task.getTask();
            IgniteCache<String, Integer> errorCache = ignite.getOrCreateCache("error");

            log.info("get from : {} , count : {}", task.getBucketName(), q.size());
            long timestamp = System.currentTimeMillis();
            // A null or empty list falls through without a context being created, and the task is
            // neither committed nor rolled back.
            if (CollectionUtils.isNotEmpty(q)) {
                Context context = contextFactory.create(q);
                long createContextTs = System.currentTimeMillis();
                long createContext = createContextTs - timestamp;

                Map<String, Exception> errorMessageId = new HashMap<>();
                //批量从缓存取失败次数
                Set<String> keys = q.stream().map(BucketMessage::getUuid).collect(Collectors.toSet());
                // getAll returns entries only for keys present in the cache, so errorMap holds
                // only messages with earlier failures.
                Map<String, Integer> errorMap = errorCache.getAll(keys);
                long getAllErrorTs = System.currentTimeMillis();
                long getAllError = getAllErrorTs - createContextTs;

                // Each action's exception is caught and recorded instead of being rethrown, so the
                // rest of the batch still runs. An action name with no registration is only logged
                // and does not count as a failure.
                q.forEach((BucketMessage<?> r) -> {
                    if (r != null) {
                        //失败次数超过阈值的消息跳过
                        Integer errorTime = errorMap.get(r.getUuid());
                        if (errorTime != null && errorTime > rollbackTime) {
                            log.info("{} : errorTime > {}", r.getUuid(), rollbackTime);
                            return;
                        }
                        try {
                            ActionMessage<?> m = new ActionMessage<>(r);
                            Action<ActionMessage<?>> action = ActionManager.getInstance().getAction(r.getAction());
                            if (action != null) {
                                action.execute(m, context);
                            } else {
                                log.error("action : {} not regist.", r.getAction());
                            }
                        } catch (Exception e) {
                            log.error(ExceptionUtils.getStackTrace(e));
                            String uuid = r.getUuid();
                            errorMessageId.put(uuid, e);
                        }
                    }
                });
                long actionTime = System.currentTimeMillis() - getAllErrorTs;

                if (errorMessageId != null && errorMessageId.size() > 0) {
                    StringBuffer errorMessage = new StringBuffer();

                    //记录本次异常的失败次数加1
                    Map<String, Integer> errors = new TreeMap<>();
                    for (String errorUuid : errorMessageId.keySet()) {
                        Exception e = errorMessageId.get(errorUuid);
                        errorMessage.append(errorUuid + " error : " + e.getMessage() + " \r\n");
                        // Re-reads each count from the cache rather than using errorMap. A message
                        // stored at 1 goes to 2, and an absent one goes to 1.
                        Integer i = errorCache.get(errorUuid);
                        if (i != null) {
                            errors.put(errorUuid, i + 1);
                        } else {
                            errors.put(errorUuid, 1);
                        }
                    }
                    errorCache.putAll(errors);

                    log.error("一次任务处理中的所有异常信息 : {}", errorMessage.toString());
                    // Sends control to the outer catch, which rolls back the whole task, including
                    // the messages whose actions succeeded.
                    throw new Exception(errorMessage.toString());
                }
                long commitTimestamp = System.currentTimeMillis();
                // Reached only when no action threw. This clears the counts of every message that
                // had one, skipped messages included.
                if (errorMap != null && errorMap.size() > 0) {
                    errorCache.removeAll(errorMap.keySet());
                }

                // The bucket commit happens before the context commit. An exception from either
                // one leads to a rollback of the task.
                bucket.commitTask(task);
                context.commit();
                long time = System.currentTimeMillis() - timestamp;
                log.info(task.getBucketName() + "【 task use time: " + time + "ms, count: " + q.size() + ", avg time: " + (time * 1.0 / q.size()) + "ms" +
                    ", in it, createContext use time:" + createContext + "ms" +
                    ",getAllError use time: " + getAllError + "" +
                    "all action use time:" + actionTime +
                    ", commit time: " + (System.currentTimeMillis() - commitTimestamp) + "ms" +
                    "】");
            }
        } catch (Exception e) {
            // task is always non-null here, because the poll loop exits only with a task.
            task.setRollbackException(e);
            bucket.rollback(task);
        }
    }
}
