/*
 * Quartz job that runs a relevance analysis by launching spark-submit as a child process. The
 * job's data map is serialized to JSON and passed as the application's single argument. Paths,
 * main class and master come from the shared configuration, which is loaded once when the class
 * initializes. The child's stdout and stderr are drained to the log on background threads while
 * execute blocks until the process exits.
 */
package com.ixnodor.doem.artemis.server.quartz;

import com.alibaba.fastjson.JSON;
import com.ixnodor.doem.artemis.boot.CommonConfigUtils;
import com.ixnodor.doem.artemis.boot.Config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RelevantJob implements Job{

    protected static Config conf = CommonConfigUtils.getConf();

    private static final Logger log = LoggerFactory.getLogger(RelevantJob.class);



    @Override
    public void execute(JobExecutionContext jobExecutionContext) {
        log.info("--------------444");
        JobDetail jobDetail = jobExecutionContext.getJobDetail();
        JobDataMap jobDataMap = jobDetail.getJobDataMap();
        log.info("-------4444444 "+ JSON.toJSONString(jobDataMap));

        try {
            // Launch the relevance analysis as a spark-submit process with the job data as argument
            String submitPath = conf.getString("spark.submit.path","/data/app/spark/bin/spark-submit");
            String mainClass = conf.getString("relevantAlert.main.class","com.ixnodor.ai.RelevanceSpark");
            String master = conf.getString("spark.master", "local[*]");
            String jarPath = conf.getString("relevantAlert.jar.path","/data/app/artemis/lib/ixnodor-assembly-0.2.jar");
            String jobData = JSON.toJSONString(jobDataMap);
            // This joined string is only logged. The process is started from the argument array
            // below, so the JSON keeps its spaces and quotes as one argument instead of being
            // split.
            String  command = submitPath + " " +
                    "--class "+ mainClass + " " +
                    "--master " + master + " " +
                    jarPath + " " +
                    jobData;
            log.info("command is : " + command);
            String[] commandArgs = {submitPath, "--class", mainClass, "--master", master, jarPath, jobData};
            Process process = Runtime.getRuntime().exec(commandArgs);
            // Both streams are drained before waitFor, so the child does not stall on a full pipe
            // buffer. The reader threads are not joined, so their output can still be logged after
            // the exit code.
            printMessage(process.getInputStream());
            printMessage(process.getErrorStream());
            int value = process.waitFor();
            log.info("----------:"+value);

        }catch (Exception e){
            // Errors are logged and swallowed, so Quartz sees the run as finished normally.
            log.error("RelevantJob:"+e.getMessage());
            e.printStackTrace();
        }
    }

    private static void printMessage(final InputStream input) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Reads with the platform default charset until the stream ends, which happens
                // when the process exits.
                BufferedReader bf = new BufferedReader(new InputStreamReader(input));
                String line = null;
                try {
                    while ((line = bf.readLine()) != null) {
                        log.info("spark out:"+line);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }



}
