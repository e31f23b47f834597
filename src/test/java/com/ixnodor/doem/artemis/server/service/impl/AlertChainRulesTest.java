/*
 * Exercises the alert chain's matching rules on objects built from inline JSON. Merge rules are
 * matched against a group of alert fields and name the incident from their tags. Silence and
 * assign rules are matched by merge rule id and criteria. The level and level-change checks for
 * notices are tested directly. The scheduler's loop-plan step is called by reflection with a
 * mocked assign service, whose recorded calls show what the step sent and rescheduled.
 */
package com.ixnodor.doem.artemis.server.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import com.alibaba.fastjson.JSON;
import com.ixnodor.doem.artemis.assign.AssignPlanTypeEnum;
import com.ixnodor.doem.artemis.assign.AssignServiceImpl;
import com.ixnodor.doem.artemis.assign.IAssignService;
import com.ixnodor.doem.artemis.assign.dto.AssignPlan;
import com.ixnodor.doem.artemis.server.constant.LevelChangeEnum;
import com.ixnodor.doem.artemis.server.constant.SeverityLevelEnum;
import com.ixnodor.doem.artemis.server.job.IncidentAssignSchedulerJob;
import com.ixnodor.doem.artemis.server.po.AssignRule;
import com.ixnodor.doem.artemis.server.po.Incident;
import com.ixnodor.doem.artemis.server.po.IncidentName;
import com.ixnodor.doem.artemis.server.po.MergeRule;
import com.ixnodor.doem.artemis.server.po.MergeRuleResult;
import com.ixnodor.doem.artemis.server.po.Rule;
import com.ixnodor.doem.artemis.server.service.AlertMsgDataService;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The rules the alert chain rests on: which merge rule an alert group falls under and the incident
 * it names, which silence and assign rules cover an incident, and when timed notices are due.
 */
class AlertChainRulesTest {

    /**
     * Lets the JSON in the tests be written with single quotes. Every apostrophe becomes a double
     * quote, so no value in the text can contain one.
     */
    private static <T> T json(String text, Class<T> type) {
        return JSON.parseObject(text.replace('\'', '"'), type);
    }

    @Test
    void mergeRulesMatchOnTheirCriteriaAndNameIncidentsByTheirTags() {
        // The top level is an or over one and-group: check must equal cpu and level must be HIGH
        // or DISASTER. The tag targetname supplies the incident's name.
        MergeRule cpu = json("{'id':'m1','name':'CPU','tags':['targetname'],'crossSourceMerge':false,'criteria':{'condition':'or','criterias':"
                + "[{'condition':'and','criterias':[{'name':'check','operator':'=','value':['cpu']},{'name':'level','operator':'in','value':['HIGH','DISASTER']}]}]}}",
                MergeRule.class);
        MergeRuleMatchServiceImpl match = new MergeRuleMatchServiceImpl();
        Map<String, Object> group = Map.of("targetname", "web", "check", "cpu", "level", "HIGH");

        List<MergeRuleResult> results = match.matchMergeRule(List.of(cpu), "s1", group);
        assertEquals(1, results.size());
        // The name's tag value comes from the group field named by the rule's tag, so targetname
        // gives web.
        assertEquals("web", results.get(0).getIncidentDisplayName().getTags().get(0).getTagValue());
        // A WARNING level fails the in test, and a mem check fails the equality test. Either
        // failing leaf fails the whole and-group, so no result comes back.
        assertTrue(match.matchMergeRule(List.of(cpu), "s1", Map.of("targetname", "web", "check", "cpu", "level", "WARNING")).isEmpty());
        assertTrue(match.matchMergeRule(List.of(cpu), "s1", Map.of("targetname", "web", "check", "mem", "level", "HIGH")).isEmpty());

        // One incident per target and source; across sources only when the rule merges across them.
        assertNotEquals(results.get(0).getIncidentNameIdentity(), match.matchMergeRule(List.of(cpu), "s2", group).get(0).getIncidentNameIdentity());
        // With cross-source merging on, the same group seen from s1 and s2 gets one identity. A
        // different targetname still gets its own identity, as the next assertion shows.
        cpu.setCrossSourceMerge(true);
        assertEquals(match.matchMergeRule(List.of(cpu), "s1", group).get(0).getIncidentNameIdentity(),
                match.matchMergeRule(List.of(cpu), "s2", group).get(0).getIncidentNameIdentity());
        assertNotEquals(match.matchMergeRule(List.of(cpu), "s1", group).get(0).getIncidentNameIdentity(),
                match.matchMergeRule(List.of(cpu), "s1", Map.of("targetname", "db", "check", "cpu", "level", "HIGH")).get(0).getIncidentNameIdentity());
    }

    @Test
    void silenceAndAssignRulesCoverOnlyTheirMergeRuleAndAllItsCriteria() throws Exception {
        // A single rule for merge rule m1 that needs targetname equal to web and level not equal
        // to OK.
        List<Rule> rules = Arrays.asList(json("[{'mergeRuleId':'m1','criterias':[{'name':'targetname','operator':'=','value':['web']},"
                + "{'name':'level','operator':'!=','value':['OK']}]}]", Rule[].class));
        // The level is an enum constant while the rule holds text. The assertions show it is
        // compared with the text value.
        Map<String, Object> incident = Map.of("targetname", "web", "level", SeverityLevelEnum.HIGH);
        AlertSilenceServiceImpl silence = new AlertSilenceServiceImpl();
        // Only m1's rules apply. A level of OK fails the != test, and target db fails the = test,
        // so each of those cases is rejected.
        assertTrue(silence.matchCriteria("110", "m1", incident, rules));
        assertFalse(silence.matchCriteria("110", "m2", incident, rules));
        assertFalse(silence.matchCriteria("110", "m1", Map.of("targetname", "web", "level", SeverityLevelEnum.OK), rules));
        assertFalse(silence.matchCriteria("110", "m1", Map.of("targetname", "db", "level", SeverityLevelEnum.HIGH), rules));

        AssignRule covering = new AssignRule();
        covering.setRules(rules);
        // other covers only m2 with no criteria. broken has no criteria list at all.
        AssignRule other = json("{'rules':[{'mergeRuleId':'m2','criterias':[]}]}", AssignRule.class);
        AssignRule broken = json("{'rules':[{'mergeRuleId':'m1'}]}", AssignRule.class);
        AssignRuleMatchServiceImpl assign = new AssignRuleMatchServiceImpl();
        // other is skipped because its rules belong to m2, so only covering is returned.
        assertEquals(List.of(covering), assign.matchAssignRules("m1", List.of(other, covering), incident));
        // A rule that cannot be evaluated ends the matching; the rules matched before it are kept.
        assertEquals(List.of(covering), assign.matchAssignRules("m1", List.of(covering, broken, covering), incident));
    }

    @Test
    void noticesGoOutAtTheirLevelsAndLevelChanges() {
        AssignServiceImpl assign = new AssignServiceImpl();
        // A level matches only if it appears in the list.
        assertTrue(assign.matchAlertLevel(SeverityLevelEnum.HIGH, List.of(SeverityLevelEnum.HIGH, SeverityLevelEnum.DISASTER)));
        assertFalse(assign.matchAlertLevel(SeverityLevelEnum.WARNING, List.of(SeverityLevelEnum.HIGH)));
        // WARNING to HIGH counts as an upgrade, and HIGH to WARNING does not.
        assertTrue(assign.matchLevelChange(SeverityLevelEnum.WARNING, SeverityLevelEnum.HIGH, List.of(LevelChangeEnum.UPGRADE)));
        assertFalse(assign.matchLevelChange(SeverityLevelEnum.HIGH, SeverityLevelEnum.WARNING, List.of(LevelChangeEnum.UPGRADE)));
        // Null entries in the list are tolerated and DOWNGRADE still matches. A null list matches
        // nothing.
        assertTrue(assign.matchLevelChange(SeverityLevelEnum.HIGH, SeverityLevelEnum.WARNING, Arrays.asList(null, LevelChangeEnum.DOWNGRADE)));
        assertFalse(assign.matchLevelChange(SeverityLevelEnum.HIGH, SeverityLevelEnum.WARNING, null));
    }

    @Test
    void loopPlansSkipMissedCycles() throws Exception {
        // Epoch seconds as an int, the type the plan's send times use.
        int now = (int) (System.currentTimeMillis() / 1000);
        // 12 minutes late on a 5-minute cycle: the missed cycles are skipped and nothing is sent.
        IAssignService late = runLoopPlan(now - 720);
        verify(late, never()).sendMessage(anyString(), anyString(), any(), any(), any());
        // Traced: the plan was due at now-720, and the cycle is 300 seconds. Adding cycles gives
        // now-420, then now-120, then now+180, the first time after now, which is now-720+900. The
        // last send time stays 100 because nothing was sent, and 5L is the incident's last open
        // timestamp.
        verify(late).addAssignPlan("p1", "110", "i1", "r1", 100, now - 720 + 900, 5, AssignPlanTypeEnum.LOOP, 5L, "");
    }

    /** Runs the scheduler's loop-plan step for a plan (cycle 5 min, last sent at 100) due at nextSendTime. */
    private static IAssignService runLoopPlan(int nextSendTime) throws Exception {
        // The mock records the sendMessage and addAssignPlan calls that the test verifies.
        IAssignService assignService = mock(IAssignService.class);
        IncidentAssignSchedulerJob job = new IncidentAssignSchedulerJob(assignService, null, null, mock(AlertMsgDataService.class), null);
        // setAccessible lets the test call the step directly, whatever its access modifier.
        Method loop = IncidentAssignSchedulerJob.class.getDeclaredMethod("processLoopAssignPlan", String.class, Incident.class, AssignPlan.class, AssignRule.class);
        loop.setAccessible(true);
        Incident incident = new Incident();
        incident.setId("i1");
        incident.setLevel(SeverityLevelEnum.HIGH);
        incident.setIncidentName(json("{'tags':[{'tagName':'targetname','tagValue':'web'}]}", IncidentName.class));
        // This value comes back as the 5L in the verified addAssignPlan call.
        incident.setLastOpenTimestamp(5L);
        loop.invoke(job, "110", incident, plan(100, nextSendTime), json("{'id':'r1','name':'r','cycleTime':5}", AssignRule.class));
        return assignService;
    }

    /**
     * The cycle time of 5 matches the rule's cycleTime, so plan and rule agree on the 300-second
     * step.
     */
    private static AssignPlan plan(int lastSendTime, int nextSendTime) {
        AssignPlan plan = new AssignPlan();
        plan.setId("p1");
        plan.setAssignRuleId("r1");
        plan.setLastSendTime(lastSendTime);
        plan.setNextSendTime(nextSendTime);
        plan.setCycleTime(5);
        return plan;
    }
}
