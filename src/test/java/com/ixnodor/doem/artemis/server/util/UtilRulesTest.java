/*
 * Exercises static helpers of the util package through their public calls, with nameError and
 * receiver turning inputs into values that each test compares like rows of a table. NameValidator
 * reports a rejection by throwing BaseException, while ReceiverValidator returns a
 * ReceiverErrorEnum, so the two are checked in different ways. AlertTemplateParamManager keeps its
 * parameters in a static map that readTemplateParams fills, so that call must come before the map
 * is read. The expected times are built with ZoneId.systemDefault(), so the time checks hold in
 * whatever zone the tests run.
 */
package com.ixnodor.doem.artemis.server.util;

import static org.assertj.core.api.Assertions.assertThat;

import com.ixnodor.doem.artemis.server.constant.AlarmModeEnum;
import com.ixnodor.doem.artemis.server.constant.ReceiverErrorEnum;
import com.ixnodor.doem.artemis.server.exception.BaseException;
import com.ixnodor.doem.artemis.server.po.AlarmMode;
import com.ixnodor.doem.artemis.server.po.Receiver;
import com.ixnodor.doem.artemis.server.response.ResultMap;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.beetl.core.Configuration;
import org.beetl.core.GroupTemplate;
import org.beetl.core.Template;
import org.beetl.core.resource.StringTemplateResourceLoader;
import org.junit.jupiter.api.Test;

/**
 * Name and receiver validation of the rule services, the template parameters offered to template
 * editors, and the time helpers behind metric buckets and notification texts.
 */
class UtilRulesTest {

    /** The pattern every service passes to NameValidator. */
    private static final String NAME_REGEX = "^[a-zA-Z0-9\u4e00-\u9fa5_.:()&/\\\\-]{0,}$";

    /**
     * Gives null when NameValidator accepts the name, otherwise the rejection message; the label
     * "策略" is the prefix every expected message starts with.
     */
    private static String nameError(String name, String regex, int maxLength) {
        try {
            NameValidator.valid(name, regex, maxLength, "策略");
            return null;
        } catch (BaseException e) {
            // Every rejection must carry PARM_ERROR; an exception other than BaseException is not
            // caught here and fails the test.
            assertThat(e.getCode()).isEqualTo(ResultMap.PARM_ERROR);
            return e.getMessage();
        }
    }

    @Test
    void nameChecksBlankThenLengthThenCharacters() {
        assertThat(nameError(" ", NAME_REGEX, 50)).isEqualTo("策略名称不能为空");
        // A null name with a null pattern and length -1 still gets the blank message, so the blank
        // check runs before either of the other two.
        assertThat(nameError(null, null, -1)).isEqualTo("策略名称不能为空");
        // too long and with a bad character: the length is reported
        assertThat(nameError("@".repeat(51), NAME_REGEX, 50)).isEqualTo("策略名称长度不能超过50个字符");
        // Exactly 50 characters pass, so the limit is inclusive: only a length above maxLength is
        // rejected.
        assertThat(nameError("a".repeat(50), NAME_REGEX, 50)).isNull();
        // The space is the only character outside the pattern's class, so this name fails only the
        // character check.
        assertThat(nameError("a b", NAME_REGEX, 50)).isEqualTo("策略名称含有不允许的字符");
        // a null pattern and a negative length skip those checks (criteria names of analysis models)
        assertThat(nameError("any thing @#*".repeat(10), null, -1)).isNull();
    }

    @Test
    void namePatternOfTheCallersAllowsOnlyItsCharacterSet() {
        // One name holding a CJK character and each allowed punctuation mark: underscore, dot,
        // colon, parentheses, ampersand, slash, backslash and hyphen.
        assertThat(nameError("告警源_A1.b:c(d)&e/f\\g-h", NAME_REGEX, 50)).isNull();
        // The full-width comma, tab, quote and angle brackets are all outside the class; the
        // pattern's {0,} would match an empty name, but the blank check catches that first.
        for (String bad : Arrays.asList("a@b", "a#b", "a*b", "a，b", "a\tb", "a'b", "a<b>")) {
            assertThat(nameError(bad, NAME_REGEX, 50)).as(bad).isEqualTo("策略名称含有不允许的字符");
        }
    }

    /**
     * Builds one AlarmMode per given type, so calling it with no modes gives an empty list rather
     * than null (see noModes below).
     */
    private static Receiver receiver(String type, List<String> ids, List<String> names, String... modes) {
        List<AlarmMode> alarmModes = new ArrayList<>();
        for (String mode : modes) {
            AlarmMode alarmMode = new AlarmMode();
            alarmMode.setType(mode);
            alarmModes.add(alarmMode);
        }
        return new Receiver(ids, type, alarmModes, names);
    }

    @Test
    void receiverValidationReportsTheFirstBrokenRule() {
        List<String> ids = Collections.singletonList("u1");
        List<String> none = Collections.emptyList();
        // Mode types in mixed case ("email", "SMS") are accepted.
        assertThat(ReceiverValidator.validate(receiver("user", ids, null, "email", "SMS"))).isEqualTo(ReceiverErrorEnum.OK);
        assertThat(ReceiverValidator.validate(receiver("mail", ids, null, "email"))).isEqualTo(ReceiverErrorEnum.TYPE_ERROR);
        assertThat(ReceiverValidator.validate(receiver(null, ids, null, "email"))).isEqualTo(ReceiverErrorEnum.TYPE_ERROR);
        // "USER" reaches the emptiness check instead of failing with TYPE_ERROR, so the type is
        // matched ignoring case. The type is checked before the receivers.
        assertThat(ReceiverValidator.validate(receiver("USER", none, null, "email"))).isEqualTo(ReceiverErrorEnum.RECEIVER_EMPTY);
        // There are no modes either, yet the result is RECEIVER_EMPTY, so receivers are checked
        // before alarm modes.
        assertThat(ReceiverValidator.validate(receiver("group", none, null))).isEqualTo(ReceiverErrorEnum.RECEIVER_EMPTY);
        // a CMDB receiver is resolved at send time and needs neither ids nor names
        assertThat(ReceiverValidator.validate(receiver("cmdb", none, null, "wechat"))).isEqualTo(ReceiverErrorEnum.OK);
        // a webhook receiver needs URLs (names), ids do not count
        assertThat(ReceiverValidator.validate(receiver("webhook", ids, none, "dingtalk"))).isEqualTo(ReceiverErrorEnum.RECEIVER_EMPTY);
        assertThat(ReceiverValidator.validate(receiver("WEBHOOK", none, Collections.singletonList("http://h/x"), "dingtalk")))
                .isEqualTo(ReceiverErrorEnum.OK);
        assertThat(ReceiverValidator.validate(receiver("user", ids, null))).isEqualTo(ReceiverErrorEnum.ALARM_MODE_EMPTY);
        Receiver noModes = receiver("user", ids, null);
        // A null list is rejected like an empty one, with ALARM_MODE_EMPTY.
        noModes.setAlarmModes(null);
        assertThat(ReceiverValidator.validate(noModes)).isEqualTo(ReceiverErrorEnum.ALARM_MODE_EMPTY);
        // A single unknown mode fails the whole receiver, even though "email" is valid.
        assertThat(ReceiverValidator.validate(receiver("user", ids, null, "email", "fax"))).isEqualTo(ReceiverErrorEnum.ALARM_MODE_ERROR);
        // the services send toString() back as the 400 message
        assertThat(ReceiverErrorEnum.ALARM_MODE_ERROR.toString()).isEqualTo("通知方式错误");
    }

    @Test
    void templateParamsAreLoadedPerAlarmModeInFileOrder() {
        // Fills the static map; the assertions below depend on this call having run.
        AlertTemplateParamManager.readTemplateParams();
        for (AlarmModeEnum mode : AlarmModeEnum.values()) {
            assertThat(AlertTemplateParamManager.map.get(mode.name())).as(mode.name()).isNotEmpty();
        }
        List<String> emailParams = new ArrayList<>(AlertTemplateParamManager.map.get("Email").keySet());
        // The inner map keeps insertion order, so the first key shows which parameter comes first
        // in the file.
        assertThat(emailParams.get(0)).isEqualTo("incident_name");
        // alarm_* parameters belong to the loop body after ${alarm_list}
        assertThat(emailParams.indexOf("alarm_list")).isLessThan(emailParams.indexOf("alarm_name"));
        assertThat(emailParams).contains("incident_id", "incident_Disposer", "source_name", "alarm_duration");
        // Both "Email" and "email" find an entry, while "voice" finds none.
        assertThat(AlertTemplateParamManager.map.get("email")).containsEntry("incident_name", "事件名称");
        assertThat(AlertTemplateParamManager.map.get("voice")).isNull();
    }

    @Test
    void minuteBucketAndTimeTextsUseTheDefaultZone() throws Exception {
        // The 789 ms part checks that sub-second digits are dropped too, not only the seconds.
        LocalDateTime local = LocalDateTime.of(2024, 3, 5, 19, 8, 9, 789_000_000);
        long ms = local.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        long minute = local.withSecond(0).withNano(0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        // 19:08:09.789 is truncated to 19:08:00.000 in the default zone.
        assertThat(DateUtil.getCurrentMinuteTime(new Date(ms)).getTime()).isEqualTo(minute);
        // A time already on a minute boundary comes back unchanged.
        assertThat(DateUtil.getCurrentMinuteTime(new Date(minute)).getTime()).isEqualTo(minute);
        // Second precision in the "yyyy-MM-dd HH:mm:ss" shape; the milliseconds are cut, not
        // rounded.
        assertThat(DateUtil.convertTimeToString(ms)).isEqualTo("2024-03-05 19:08:09");
        // The same instant as 14 bare digits.
        assertThat(DateUtil.convertVoiceTimeToString(ms)).isEqualTo("20240305190809");

        // converttime as notification templates call it, with a number or numeric text
        GroupTemplate gt = new GroupTemplate(new StringTemplateResourceLoader(), Configuration.defaultConfiguration());
        // Registered under the name that template expressions call.
        gt.registerFunction("converttime", new ConvertTime());
        Template template = gt.getTemplate("${converttime(a)}|${converttime(b)}");
        template.binding("a", ms);
        // A Long and its decimal text must render the same time.
        template.binding("b", String.valueOf(ms));
        assertThat(template.render()).isEqualTo("2024-03-05 19:08:09|2024-03-05 19:08:09");
        // A null argument gives null, and a null second argument is accepted by the call.
        assertThat(new ConvertTime().call(new Object[] {null}, null)).isNull();
    }
}
