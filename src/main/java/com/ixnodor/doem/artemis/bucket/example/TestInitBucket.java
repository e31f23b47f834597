/*
 * Example application whose startup hook registers two actions and two local buckets with the
 * singleton managers. It then starts a TaskProcessExecutor over those buckets and sends test
 * messages to one of them. Registration must come before the executor is built, because the
 * executor reads the bucket set only once. initApplicationOptions supplies default ports, a
 * database name and a project name to the options creator.
 */
package com.ixnodor.doem.artemis.bucket.example;

import com.ixnodor.doem.artemis.bucket.ActionManager;
import com.ixnodor.doem.artemis.bucket.BucketManager;
import com.ixnodor.doem.artemis.bucket.BucketModelTransformer;
import com.ixnodor.doem.artemis.bucket.LocalTaskBucket;
import com.ixnodor.doem.artemis.bucket.TaskProcessExecutor;
import com.ixnodor.doem.artemis.server.action.IncidentHandleAction;
import com.ixnodor.dpm.common.application.Application;
import com.ixnodor.dpm.common.context.ApplicationContext;
import com.ixnodor.dpm.common.options.ApplicationOptions;
import com.ixnodor.dpm.common.options.DefaultOptions;
import com.ixnodor.dpm.common.options.creator.ConfigOptionsCreator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestInitBucket extends Application {
    private static final Logger log = LoggerFactory.getLogger(TestInitBucket.class);
    private static BucketManager bucketManager = BucketManager.getInstance();
    private static ActionManager actionManager = ActionManager.getInstance();

    public static void main(String[] args) {
        try {
            // Any exception during startup is logged and ends the JVM with status 1.
            new TestInitBucket().start();
        } catch (Exception ex) {
            log.error("new Application(applicationOptions).start() error, cause ", ex);
            System.exit(1);
        }
    }

    @Override
    public void doWhenStartup(ApplicationContext applicationContext) {
        LocalTaskBucket bucket = new LocalTaskBucket(10, "group_process_bucket");
        LocalTaskBucket bucket2 = new LocalTaskBucket(10, "incident_process_bucket");

        actionManager.registAction("incidentMergeAction", new IncidentMergeAction());
        actionManager.registAction("incidentHandleAction", new IncidentHandleAction());

        // Both buckets use the same context factory type. The name given here is the one send must
        // use.
        bucketManager.registBucket("group_process_bucket", bucket, new RawMessageProcessContextFactory());
        bucketManager.registBucket("incident_process_bucket", bucket2, new RawMessageProcessContextFactory());

        // Must follow the registrations above, or the new buckets would get no processing threads.
        TaskProcessExecutor executor = new TaskProcessExecutor(bucketManager);
        executor.start();

        // Runs after the executor has started, so the processing threads may take batches while
        // messages are still being sent.
        test();

    }

    @Override
    public ApplicationOptions initApplicationOptions() {
        DefaultOptions defaultOptions = new DefaultOptions()
                .setDefaultIgniteCommPort(57108)
                .setDefaultIgniteDiscoveryPort(57508)
                .setDefaultServerPort(12800)
                .setDefaultServerAdminPort(12801)
                .setDefaultVertxClusterPort(12008)
                .setDefaultDatabaseName("example");
        ApplicationOptions applicationOptions = new ConfigOptionsCreator().createOptions(defaultOptions).setProjectName("example");
        return applicationOptions;
    }

    /**
     * Sends 10 × 1000 × 2 = 20,000 messages, all to group_process_bucket, so
     * incident_process_bucket receives nothing from here. Message ids run 0 to 999 for each
     * incident, so every id repeats ten times per action.
     */
    private static void test() {
        for (int i = 0; i < 10; i++) {
            // One Incident per outer pass is captured by 1000 transformers of each kind, so all
            // messages of that pass share the same object.
            Incident incident = new Incident();
            incident.setId(i + "");

            for (int j = 0; j < 1000; j++) {
                RawMessage model = new RawMessage();
                model.setId(j + "");
                // The transformer sets only the id and the incident on the model, and the message
                // text is left unset.
                bucketManager.send("group_process_bucket", "incidentMergeAction", model, new BucketModelTransformer<RawMessage, RawMessageModel>() {
                    @Override
                    public RawMessageModel transform(RawMessage o) {
                        RawMessageModel model = new RawMessageModel();
                        model.setId(o.getId());
                        model.setIncident(incident);
                        return model;
                    }
                });

                // This overload also passes a reply handler, which prints whatever reply arrives
                // for that message.
                bucketManager.send("group_process_bucket", "incidentHandleAction", model, s -> System.out.println("bbbbbb=========>>>>>>>>>" + s), new BucketModelTransformer<RawMessage, IncidentHandleModel>() {
                    @Override
                    public IncidentHandleModel transform(RawMessage o) {
                        IncidentHandleModel model2 = new IncidentHandleModel();
                        model2.setId(o.getId());
                        model2.setIncident(incident);
                        return model2;
                    }
                });
            }
        }
    }

}
