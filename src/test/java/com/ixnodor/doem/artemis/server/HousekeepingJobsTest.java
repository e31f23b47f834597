/*
 * Runs the scheduled and background parts of the running program and asserts what each one leaves
 * behind. Jobs are started either by calling the job bean directly or through the Quartz
 * scheduler. Other work is started through HTTP calls, the recover-rule DAO, or by handing an
 * alert straight to the raw-message service. The effects are asynchronous, so the tests poll them:
 * with await from the base class, or with the local within helper where the action has to be
 * repeated. A random suffix keeps the rule, source, incident and log ids of one test apart from
 * those that other tests and runs leave in the shared stores.
 */
package com.ixnodor.doem.artemis.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.ixnodor.doem.artemis.ProgramTest;
import com.ixnodor.doem.artemis.server.cache.EsSaveCacheEnum;
import com.ixnodor.doem.artemis.server.constant.IncidentProcessStatusEnum;
import com.ixnodor.doem.artemis.server.constant.IncidentStatusEnum;
import com.ixnodor.doem.artemis.server.constant.SeverityLevelEnum;
import com.ixnodor.doem.artemis.server.dao.RecoverRuleDAO;
import com.ixnodor.doem.artemis.server.job.IncidentSeriNumClearJob;
import com.ixnodor.doem.artemis.server.po.Incident;
import com.ixnodor.doem.artemis.server.po.MergeRuleResult;
import com.ixnodor.doem.artemis.server.po.RawMessageGroupModel;
import com.ixnodor.doem.artemis.server.po.RecoverRule;
import com.ixnodor.doem.artemis.server.po.Source;
import com.ixnodor.doem.artemis.server.service.RawMessageProcessService;
import com.ixnodor.dpm.common.util.CommonUtils;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import cn.hutool.http.HttpUtil;

import org.apache.ignite.Ignite;
import org.junit.jupiter.api.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

/**
 * Housekeeping jobs and the parts nothing started before: daily serial numbers, batch saving of
 * incident logs, auto-expiry on a new merge-rule version, self-healing and the related-alert job.
 */
class HousekeepingJobsTest extends ProgramTest {

    @Autowired
    private IncidentSeriNumClearJob incidentSeriNumClearJob;
    @Autowired
    private RecoverRuleDAO recoverRuleDAO;
    @Autowired
    private RawMessageProcessService rawMessageProcessService;
    @Autowired
    private Scheduler scheduler;

    /**
     * This is the first eight characters of a random UUID. It is set per test instance, and JUnit
     * makes a new instance for each test method by default.
     */
    private final String unique = UUID.randomUUID().toString().substring(0, 8);

    @Test
    void serialNumbersAreSetAtStartAndTheDayBeforesAreDropped() {
        Ignite ignite = CommonUtils.getIgnite();
        DateTimeFormatter day = DateTimeFormatter.ofPattern("yyyyMMdd");
        // With create=false the call returns null when no sequence of that name exists, so a
        // non-null result proves today's sequence is already there. Its name is the eight-digit
        // yyyyMMdd date followed by the suffix.
        assertNotNull(ignite.atomicSequence(LocalDate.now().format(day) + "_INCIDENT_SERINUM", 0, false));
        String yesterday = LocalDate.now().minusDays(1).format(day) + "_INCIDENT_SERINUM";
        // With create=true this makes the previous day's sequence, starting at 7, so the job has
        // something to remove.
        ignite.atomicSequence(yesterday, 7, true);
        // Calls the job method directly instead of waiting for its schedule.
        incidentSeriNumClearJob.clearIncidentSeriNumTask();
        // A null result, again without creation, shows the job deleted the previous day's
        // sequence.
        assertNull(ignite.atomicSequence(yesterday, 0, false));
    }

    @Test
    void incidentLogsAreSavedInBatches() {
        String incidentId = "log-" + unique;
        // The log is not readable at once because saving happens in batches. The await below polls
        // the list until it holds exactly one entry.
        call(HttpMethod.POST, "/v1/artemis/incidentlog/add", new JSONObject().fluentPut("incidentId", incidentId).fluentPut("log", "note " + unique));
        await(() -> call(HttpMethod.GET, "/v1/artemis/incidentlog/list?incidentId=" + incidentId + "&currentPage=1&pageSize=10", null)
                .getJSONObject("data").getJSONArray("list").size(), size -> size == 1, 30);
    }

    @Test
    void stoppingAMergeRuleExpiresTheIncidentsOfItsOlderVersion() {
        // The rule is created with empty criteria for this test's source, and the reply's data
        // field holds its new id.
        String ruleId = call(HttpMethod.POST, "/v1/artemis/mergerule/add",
                "{\"name\":\"auto expiry " + unique + "\",\"alertSources\":[\"src-" + unique + "\"],\"criteria\":{}}").getString("data");
        Incident incident = new Incident();
        incident.setId("inc-" + unique);
        incident.setAccountId(ACCOUNT);
        incident.setNameIdentity("name-" + unique);
        incident.setMergeRuleId(ruleId);
        // The version identity ruleId + "_1" ties the incident to the rule's first version, which
        // stopping the rule is expected to expire.
        incident.setMergeRuleVersionIdentity(ruleId + "_1");
        incident.setStatus(IncidentStatusEnum.UNRESOLVED);
        incident.setProcessStatus(IncidentProcessStatusEnum.PENDING);
        incident.setLevel(SeverityLevelEnum.HIGH);
        incident.setCreatedTime(System.currentTimeMillis());
        incident.setLastOpenTimestamp(System.currentTimeMillis());
        String key = ACCOUNT + "@" + incident.getId();
        // The incident is put straight into the Ignite incident cache under the same account@id
        // key format that the store uses.
        EsSaveCacheEnum.INCIDENT_CACHE.getIgniteCache().put(key, incident);

        // Bucket consumers start at the latest offset, and may join only after a first stop soon
        // after start-up: then the rule is started and stopped again.
        long end = System.currentTimeMillis() + 60_000;
        // Each round starts and stops the rule, then allows 10 seconds for the status to change.
        // Rounds repeat until the incident expires or 60 seconds have passed.
        do {
            assertEquals("success", call(HttpMethod.POST, "/v1/artemis/mergerule/status/" + ruleId, "{\"status\":\"started\"}").getString("status"));
            assertEquals("success", call(HttpMethod.POST, "/v1/artemis/mergerule/status/" + ruleId, "{\"status\":\"stopped\"}").getString("status"));
        } while (!within(10, () -> ((Incident) EsSaveCacheEnum.INCIDENT_CACHE.getIgniteCache().get(key)).getProcessStatus()
                == IncidentProcessStatusEnum.AUTO_EXPIRED) && System.currentTimeMillis() < end);
        // If the deadline ran out, this assertion fails and reports the status actually found.
        assertEquals(IncidentProcessStatusEnum.AUTO_EXPIRED, ((Incident) EsSaveCacheEnum.INCIDENT_CACHE.getIgniteCache().get(key)).getProcessStatus());
    }

    @Test
    void anAlertMatchingARecoverRuleTriggersItsHealingJob() throws Exception {
        // The rule matches HIGH alerts from this test's source with no further criteria, and names
        // healing job "heal-1" at version 2.
        RecoverRule rule = new RecoverRule();
        rule.setId("recover-" + unique);
        rule.setAccountId(ACCOUNT);
        rule.setName("recover " + unique);
        rule.setStatus("started");
        rule.setLevels(List.of(SeverityLevelEnum.HIGH));
        Source source = new Source();
        source.setSourceId("src-" + unique);
        source.setCriterias(Collections.emptyList());
        rule.setSources(List.of(source));
        rule.setHealingId("heal-1");
        rule.setHealingVersion(2);
        recoverRuleDAO.save(rule);

        // An alert of that source as intake hands it on (without ciIdList it stops at group condensing).
        RawMessageGroupModel alert = new RawMessageGroupModel();
        alert.setAccountId(ACCOUNT);
        alert.setSourceId("src-" + unique);
        alert.setLevel(SeverityLevelEnum.HIGH);
        alert.setGroupIdentity("group-" + unique);
        alert.setRawEventdata(new HashMap<>(Collections.singletonMap("host", "host-" + unique)));
        // The alert goes straight into the processing service, skipping HTTP intake. Its merge
        // result carries only a name; the other three fields are null.
        rawMessageProcessService.process(alert, new MergeRuleResult(null, null, null, "name-recover-" + unique));

        // Polls the local endpoint on port 18080 for requests received on the healing trigger
        // path. It waits until one of them carries the alert's host as healingTarget.
        await(() -> HttpUtil.get("http://127.0.0.1:18080/received?path=/api/v1/automation/healing/trigger")
                .contains("healingTarget=host-" + unique), Boolean::booleanValue, 30);
    }

    @Test
    void theRelatedAlertJobSubmitsTheSparkProgram() throws Exception {
        // The file's length before the trigger marks where the job's new output begins; it is 0
        // when the file does not exist yet.
        File out = new File(System.getProperty("java.io.tmpdir"), "spark-submit-standin.log");
        long before = out.length();
        // Fires the Quartz job registered under the key "RelevantResult" now, instead of at its
        // scheduled time.
        scheduler.triggerJob(JobKey.jobKey("RelevantResult"));
        await(out::length, length -> length > before, 30);
        // Keeps only the text written after the trigger, so output from earlier runs in the same
        // file is ignored.
        String line = new String(Files.readAllBytes(out.toPath())).substring((int) before);
        // The line itself is the failure message, so a failed run shows the full command.
        assertTrue(line.contains("--class") && line.contains("\"resultIndex\":\"relevant_alert\""), line);
    }

    /**
     * Checks the condition first and returns true at once if it already holds. Otherwise it sleeps
     * 300 ms between checks and returns false once the deadline has passed; seconds=10 gives a 10
     * 000 ms deadline. An interrupt is rethrown as an unchecked exception, so a stopped test does
     * not keep looping.
     */
    private static boolean within(int seconds, BooleanSupplier done) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return true;
    }
}
