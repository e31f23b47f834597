/*
 * Plain unit tests with no Spring context: they call the enum lookups and rule matchers directly
 * and check their results case by case. The match helper builds a Criteria from a field name, an
 * operator text and its values, finds the Operator by the operator's lower-cased text and
 * evaluates it against a field map, the way the matching code in the program does. The other tests
 * cover how conditions combine child results, the order and lookup of severity and message levels,
 * and how a receiver type and alarm mode pick a contact channel.
 */
package com.ixnodor.doem.artemis.server.constant;

import static org.assertj.core.api.Assertions.assertThat;

import com.ixnodor.doem.artemis.server.po.Criteria;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Lookups by stored code and the matching rules that merge, silence, assign, recover and GC rule
 * matching rest on.
 */
class ConstantLookupsTest {

    /**
     * The group map stands for the fields of an alert; the values become the criterion's value
     * list.
     */
    private static boolean match(String operator, Map<String, Object> group, String name, String... values) {
        Criteria criteria = new Criteria();
        criteria.setName(name);
        criteria.setOperator(operator);
        criteria.setValue(Arrays.asList(values));
        // the matchers look operators up by their lower-cased stored text
        return Operator.operatorMaps.get(operator.toLowerCase()).calcResult(group, criteria);
    }

    @Test
    void operatorsAreFoundByTheirStoredText() {
        // Exactly seven operators, each keyed by its lower-case text.
        assertThat(Operator.operatorMaps).containsEntry("=", Operator.E).containsEntry("!=", Operator.NE)
                .containsEntry("in", Operator.IN).containsEntry("not in", Operator.NIN)
                .containsEntry("like", Operator.LIKE).containsEntry("not like", Operator.NLIKE)
                .containsEntry("exists", Operator.EXISTS).hasSize(7);
        // validate ignores case and answers false for unknown text and for null.
        assertThat(Operator.validate("NOT IN")).isTrue();
        assertThat(Operator.validate("Like")).isTrue();
        assertThat(Operator.validate("contains")).isFalse();
        assertThat(Operator.validate(null)).isFalse();
    }

    @Test
    void operatorsCompareTheFieldAsCaseSensitiveText() {
        // A text field and a number field, to check how non-text values are compared.
        Map<String, Object> group = new HashMap<>();
        group.put("host", "web-01.prod");
        group.put("port", 8080);
        // E and NE use the first value only; non-text fields compare by their text
        assertThat(match("=", group, "host", "web-01.prod", "other")).isTrue();
        // With "other" first the match fails, even though the second value is equal.
        assertThat(match("=", group, "host", "other", "web-01.prod")).isFalse();
        // The comparison is case-sensitive: "WEB" does not match "web".
        assertThat(match("=", group, "host", "WEB-01.prod")).isFalse();
        // The integer 8080 matches the text "8080".
        assertThat(match("=", group, "port", "8080")).isTrue();
        // "other" is the first value and differs from the field, so != holds even though the
        // second value equals it.
        assertThat(match("!=", group, "host", "other", "web-01.prod")).isTrue();
        // IN matches when any value equals the field; the upper-case operator text works because
        // the helper lower-cases it.
        assertThat(match("IN", group, "host", "a", "web-01.prod")).isTrue();
        assertThat(match("not in", group, "host", "a", "web-01.prod")).isFalse();
        // LIKE needs every value as a substring, NOT LIKE none of them
        assertThat(match("like", group, "host", "web", "prod")).isTrue();
        assertThat(match("like", group, "host", "web", "test")).isFalse();
        // "prod" is a substring of the host, so NOT LIKE fails even though "test" is not.
        assertThat(match("not like", group, "host", "test", "prod")).isFalse();
        assertThat(match("not like", group, "host", "test", "dev")).isTrue();
        // EXISTS takes no values and only checks the field is present.
        assertThat(match("exists", group, "port")).isTrue();
    }

    @Test
    void aMissingFieldMatchesOnlyTheNegatedOperators() {
        // The map has no app field, so every criterion below reads a missing field.
        Map<String, Object> group = Collections.singletonMap("host", "h");
        assertThat(match("=", group, "app", "x")).isFalse();
        assertThat(match("in", group, "app", "x")).isFalse();
        assertThat(match("like", group, "app", "x")).isFalse();
        assertThat(match("exists", group, "app")).isFalse();
        assertThat(match("!=", group, "app", "x")).isTrue();
        assertThat(match("not in", group, "app", "x")).isTrue();
        assertThat(match("not like", group, "app", "x")).isTrue();
    }

    @Test
    void conditionsCombineChildResults() {
        // One true and one false child result.
        List<Boolean> mixed = Arrays.asList(true, false);
        // the matchers call Condition.valueOf on the lower-cased stored text
        assertThat(Condition.valueOf("AND".toLowerCase()).calcResult(mixed)).isFalse();
        assertThat(Condition.valueOf("Or".toLowerCase()).calcResult(mixed)).isTrue();
        // and holds only when every child is true; or fails when none is.
        assertThat(Condition.and.calcResult(Arrays.asList(true, true))).isTrue();
        assertThat(Condition.or.calcResult(Arrays.asList(false, false))).isFalse();
        // valide ignores case and rejects unknown text and null.
        assertThat(Condition.valide("OR")).isTrue();
        assertThat(Condition.valide("xor")).isFalse();
        assertThat(Condition.valide(null)).isFalse();
    }

    @Test
    void severityLevelsAreOrderedAndFoundIgnoringCase() {
        assertThat(SeverityLevelEnum.getSeverityLevelEnum("disaster")).isEqualTo(SeverityLevelEnum.DISASTER);
        assertThat(SeverityLevelEnum.getSeverityLevelEnum("High")).isEqualTo(SeverityLevelEnum.HIGH);
        assertThat(SeverityLevelEnum.getSeverityLevelEnum("critical")).isNull();
        assertThat(SeverityLevelEnum.getSeverityLevelEnum(null)).isNull();
        // The five levels from lowest to highest; the loop checks each neighbouring pair in both
        // directions.
        SeverityLevelEnum[] ascending = {SeverityLevelEnum.OK, SeverityLevelEnum.WARNING, SeverityLevelEnum.AVERAGE,
                SeverityLevelEnum.HIGH, SeverityLevelEnum.DISASTER};
        for (int i = 1; i < ascending.length; i++) {
            assertThat(ascending[i].isHigherThan(ascending[i - 1])).as(ascending[i].name()).isTrue();
            assertThat(ascending[i - 1].isHigherThan(ascending[i])).isFalse();
            assertThat(ascending[i].compare(ascending[i - 1])).isPositive();
        }
        // isHigherThan is strict: a level is not higher than itself, and compare gives zero.
        assertThat(SeverityLevelEnum.HIGH.isHigherThan(SeverityLevelEnum.HIGH)).isFalse();
        assertThat(SeverityLevelEnum.HIGH.compare(SeverityLevelEnum.HIGH)).isZero();
    }

    @Test
    void alertMessageLevelsAreFoundIgnoringCase() {
        assertThat(AlertMessageStatusEnum.getAlertMsgStatus("warning")).isEqualTo(AlertMessageStatusEnum.WARNING);
        assertThat(AlertMessageStatusEnum.getAlertMsgStatus("OK")).isEqualTo(AlertMessageStatusEnum.OK);
        // Unknown text and null give null rather than an exception.
        assertThat(AlertMessageStatusEnum.getAlertMsgStatus("info")).isNull();
        assertThat(AlertMessageStatusEnum.getAlertMsgStatus(null)).isNull();
        // every accepted message level is also a severity level of groups and incidents
        for (AlertMessageStatusEnum status : AlertMessageStatusEnum.values()) {
            assertThat(SeverityLevelEnum.getSeverityLevelEnum(status.name().toLowerCase())).isNotNull();
        }
    }

    @Test
    void contactChannelFollowsReceiverAndAlarmModeType() {
        // Both the receiver type and the alarm mode are matched ignoring case.
        assertThat(ContactEnum.getContactEnum("user", "EMAIL")).isEqualTo(ContactEnum.email);
        assertThat(ContactEnum.getContactEnum("GROUP", "WeChat")).isEqualTo(ContactEnum.wechat);
        // A mode with no channel gives null.
        assertThat(ContactEnum.getContactEnum("cmdb", "fax")).isNull();
        // a webhook receiver always goes through the dingtalk robot, whatever the mode says
        assertThat(ContactEnum.getContactEnum("Webhook", "email")).isEqualTo(ContactEnum.dingtalkWebhook);
        // every alarm mode a receiver may pass validation with has a channel
        for (AlarmModeEnum mode : AlarmModeEnum.values()) {
            assertThat(ContactEnum.getContactEnum("user", mode.name())).as(mode.name()).isNotNull();
        }
        // The translation lookup ignores case; text with no translation comes back unchanged.
        assertThat(ContactEnum.translateIntoChinese("DINGTALKWEBHOOK")).isEqualTo("钉钉机器人");
        assertThat(ContactEnum.translateIntoChinese("pager")).isEqualTo("pager");
    }
}
