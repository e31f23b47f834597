/*
 * Checks the rules behind the configuration services. GcRuleServiceImpl turns an amount and unit
 * into a cut-off time and matches a group against a GC rule's merge rules and criteria.
 * MergeRuleServiceImpl and AlertSilence.check reject bad input with an HttpException. A helper
 * asserts the expected status code and HTTP 400 on each rejection, and the checks are walked in
 * order by fixing one field at a time.
 */
package com.ixnodor.doem.artemis.server.service.impl;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.ixnodor.doem.artemis.server.exception.HttpException;
import com.ixnodor.doem.artemis.server.po.AlertSilence;
import com.ixnodor.doem.artemis.server.po.Criteria;
import com.ixnodor.doem.artemis.server.po.GcRule;
import com.ixnodor.doem.artemis.server.po.MergeRule;
import com.ixnodor.doem.artemis.server.po.Rule;
import com.ixnodor.doem.artemis.server.po.alertsilence.AlertSilenceCondition;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.assertj.core.api.ThrowableAssert.ThrowingCallable;
import org.junit.jupiter.api.Test;

/**
 * The rules the configuration jobs rest on: the cut-off and the matching of a GC run, and the
 * checks of merge rules and silence rules with the result codes they answer.
 */
class ConfigurationRulesTest {

    /**
     * Every rejection is an HttpException with HTTP code 400. The status code tells which check
     * failed.
     */
    private static void rejects(ThrowingCallable call, int code) {
        assertThatThrownBy(call).isInstanceOfSatisfying(HttpException.class, e -> {
            assertThat(e.getStatusCode()).isEqualTo(code);
            assertThat(e.getHttpCode()).isEqualTo(400);
        });
    }

    private static Criteria criteria(String condition, Criteria... criterias) {
        Criteria criteria = new Criteria();
        criteria.setCondition(condition);
        // With no arguments, the sub-criteria are null rather than an empty list.
        criteria.setCriterias(criterias.length == 0 ? null : Arrays.asList(criterias));
        return criteria;
    }

    /**
     * The expected time is read just before the call, and the one-second margin covers the gap
     * between the two clock reads.
     */
    private static long cutOff(String unit, long amount, int field, int calendarAmount) throws Exception {
        Calendar expected = Calendar.getInstance();
        expected.add(field, calendarAmount);
        long actual = new GcRuleServiceImpl().getGcTime(amount, unit).getTime();
        assertThat(actual).isBetween(expected.getTimeInMillis() - 1_000, expected.getTimeInMillis() + 1_000);
        return actual;
    }

    @Test
    void gcCutOffCountsBackInTheRuleUnitAndMonthsOtherwise() throws Exception {
        cutOff("MONTH", 2, Calendar.MONTH, -2);
        // The unit is matched without regard to case, and a week counts as 7 days, so 3 weeks
        // means 21 days back.
        cutOff("week", 3, Calendar.DAY_OF_MONTH, -21);
        cutOff("DAY", 5, Calendar.DAY_OF_MONTH, -5);
        cutOff("HOUR", 4, Calendar.HOUR_OF_DAY, -4);
        cutOff("minute", 30, Calendar.MINUTE, -30);
        // YEAR is not among the units handled, so it falls back to months: an amount of 1 means
        // one month back.
        cutOff("YEAR", 1, Calendar.MONTH, -1);
    }

    @Test
    void gcRunMatchesTheMergeRulesOfTheRuleAndAllTheirCriteria() throws Exception {
        Criteria host = new Criteria();
        host.setName("host");
        host.setOperator("=");
        host.setValue(Collections.singletonList("web-01"));
        // A criteria with no name or operator does not block the match, since web01 still matches
        // mr-1.
        Criteria any = new Criteria();
        Rule filtered = new Rule();
        filtered.setMergeRuleId("mr-1");
        filtered.setCriterias(Arrays.asList(host, any));
        Rule all = new Rule();
        all.setMergeRuleId("mr-2");
        // An empty criteria list matches every group under mr-2.
        all.setCriterias(Collections.emptyList());
        GcRule gcRule = new GcRule();
        gcRule.setRules(Arrays.asList(filtered, all));

        GcRuleServiceImpl service = new GcRuleServiceImpl();
        Map<String, Object> web01 = Collections.singletonMap("host", "web-01");
        Map<String, Object> web02 = Collections.singletonMap("host", "web-02");
        assertThat(service.matchCriteria("mr-1", web01, gcRule)).isTrue();
        assertThat(service.matchCriteria("mr-1", web02, gcRule)).isFalse();
        assertThat(service.matchCriteria("mr-2", web02, gcRule)).isTrue();
        // mr-3 appears in none of the rule's entries, so nothing matches.
        assertThat(service.matchCriteria("mr-3", web01, gcRule)).isFalse();
    }

    @Test
    void mergeRuleChecksAnswerTheirCodesInOrder() throws Exception {
        MergeRuleServiceImpl service = new MergeRuleServiceImpl();
        MergeRule rule = new MergeRule();
        // 2001 characters exceeds the limit and 2000 is allowed. Six tags exceed the limit and
        // five pass. Each fix moves the check on to the next code.
        rule.setDescription(StringUtils.repeat('d', 2001));
        rejects(() -> service.mergeRuleBaseCheck(rule), 120005);
        rule.setDescription(StringUtils.repeat('d', 2000));
        rule.setTags(Arrays.asList("a", "b", "c", "d", "e", "f"));
        rejects(() -> service.mergeRuleBaseCheck(rule), 120006);
        rule.setTags(Arrays.asList("a", "b", "c", "d", "e"));
        // Description and tags now pass, but no criteria is set, which gives 120007.
        rejects(() -> service.mergeRuleBaseCheck(rule), 120007);
        // no sub-criteria: the criteria checks are skipped
        rule.setCriteria(criteria("xor"));
        // The check returns false here and true once sub-criteria exist.
        assertThat(service.mergeRuleBaseCheck(rule)).isFalse();
        rule.setCriteria(criteria("xor", criteria("and")));
        // xor is rejected as a condition once there are sub-criteria, while or is accepted.
        rejects(() -> service.mergeRuleBaseCheck(rule), 120010);
        rule.setCriteria(criteria("or", criteria("and")));
        assertThat(service.mergeRuleBaseCheck(rule)).isTrue();
        // an inner criteria needs a condition and leaves of its own
        rejects(() -> service.mergeRuleCreteriaCheck(rule, Collections.emptyMap()), 120010);
    }

    @Test
    void silenceRequestNeedsANameAShortDescriptionAndATimeInOrder() throws Exception {
        AlertSilence silence = new AlertSilence();
        // A name made only of a space counts as missing.
        silence.setName(" ");
        rejects(silence::check, 141001);
        silence.setName("s");
        silence.setDescription(StringUtils.repeat('d', 2001));
        rejects(silence::check, 141004);
        // A null description passes its check, so the missing condition is the next failure.
        silence.setDescription(null);
        rejects(silence::check, 141003);
        AlertSilenceCondition condition = new AlertSilenceCondition();
        condition.setStartTime(2);
        // An end before the start is rejected with the same code, while an end equal to the start
        // is accepted.
        condition.setEndTime(1);
        silence.setAlertSilenceCondition(condition);
        rejects(silence::check, 141003);
        condition.setEndTime(2);
        silence.check();
    }
}
