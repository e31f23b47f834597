/*
 * Builds one ProcessRunner per bucket that the BucketManager holds at construction time, then
 * start submits each runner threadNum times to a cached thread pool. Every bucket therefore gets
 * threadNum threads that loop over the same TaskProcessor forever. Buckets registered with the
 * manager after the constructor has run get no runners.
 */
package com.ixnodor.doem.artemis.bucket;

import com.ixnodor.doem.artemis.boot.CommonConfigUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 生命周期
 * 会读取BucketManager一次 ，之后增加BucketManager中的Bucket不会生效
 **/
public class TaskProcessExecutor {
    private static final Logger log = LoggerFactory.getLogger(TaskProcessExecutor.class);
    private List<ProcessRunner> processRunners = new ArrayList<ProcessRunner>();
    /**
     * Falls back to the number of available processors when the config key is absent. The total
     * thread count is threadNum times the bucket count, so 2 buckets on 8 cores give 16 threads.
     */
    private final int threadNum = CommonConfigUtils.getConf().getInt("taskProcessExecutor.threadNum", Runtime.getRuntime().availableProcessors());

    public TaskProcessExecutor(BucketManager bucketManager) {
        List<String> bucketsName = bucketManager.getBucketIdSet();
        for (String bucketName : bucketsName) {
            TaskProcessor taskProcessor = new TaskProcessor(bucketManager.getBucket(bucketName), bucketManager.getContextFactory(bucketName));
            processRunners.add(new ProcessRunner(taskProcessor));
        }
    }

    public void start() {
        ExecutorService service = Executors.newCachedThreadPool();
        for (int i = 0; i < processRunners.size(); i++) {
            for (int j = 0; j < threadNum; j++) {
                // All threadNum threads for a bucket share this one runner object, so its
                // TaskProcessor.process is called concurrently.
                service.execute(processRunners.get(i));
            }
        }
    }

    class ProcessRunner implements Runnable {
        private TaskProcessor taskProcessor;

        ProcessRunner(TaskProcessor taskProcessor) {
            this.taskProcessor = taskProcessor;
        }

        @Override
        public void run() {
            // The loop has no exit. Any exception from process is logged and the next call follows
            // at once.
            while (true) {
                try {
                    taskProcessor.process();
                } catch (Exception e) {
                    log.error("Error: ", e);
                }
            }
        }
    }
}
