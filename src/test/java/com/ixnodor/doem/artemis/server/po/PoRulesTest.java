/*
 * Checks the rules of several data classes through their public calls: how a Page counts its pages
 * and keeps its Pagination in step, how field names are turned into display names from a loaded
 * map, which moments fall inside a silence window, and how a merge rule's version identity splits
 * back into id and version. Each test builds its object directly and asserts on the results.
 */
package com.ixnodor.doem.artemis.server.po;

import static org.assertj.core.api.Assertions.assertThat;

import com.ixnodor.doem.artemis.server.po.alertsilence.AlertSilenceCondition;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Page counts of list responses, display names of alert fields in rule descriptions, the time
 * window of alert silences and the merge rule version that incident invalidation reads back.
 */
class PoRulesTest {

    /**
     * Builds page 1 with the given size and an empty list with the given total. It checks that the
     * Pagination reports the same total and page count as the Page, then returns the page count,
     * so every case below also checks that the two agree.
     */
    private static long pages(long pageSize, long totalCount) {
        Page<String> page = new Page<>(1, pageSize);
        page.setList(Collections.emptyList(), totalCount);
        assertThat(page.getPagination().getTotalCount()).isEqualTo(totalCount);
        assertThat(page.getPagination().getTotalPageSize()).isEqualTo(page.getTotalPages());
        return page.getTotalPages();
    }

    @Test
    void pageCountRoundsUpAndPageSizeZeroMeansOnePage() {
        // The page count rounds up. For example, 25 items at 10 per page give 2 full pages and 5
        // left over, so 3 pages; 20 items give exactly 2 with no extra page.
        assertThat(pages(10, 25)).isEqualTo(3);
        assertThat(pages(10, 20)).isEqualTo(2);
        assertThat(pages(10, 1)).isEqualTo(1);
        assertThat(pages(10, 0)).isZero();
        // A page size of zero counts as one page holding everything when there are items, and zero
        // items still give zero pages.
        assertThat(pages(0, 25)).isEqualTo(1);
        assertThat(pages(0, 0)).isZero();
        // set on the pagination alone, as services that page in memory do
        Pagination pagination = new Pagination(2, 7);
        pagination.setTotalCount(15);
        // With 7 per page, 15 items round up to 3 pages.
        assertThat(pagination.getTotalPageSize()).isEqualTo(3);
    }

    @Test
    void fieldsAreShownByTheirDisplayNamesFromTheBundledFile() {
        // Fills the static map that the lookups below read, so it has to run before them.
        Internationalization.readInternationalizationField();
        assertThat(Internationalization.map).containsEntry("host", "主机").containsEntry("disaster", "灾难");
        // A key with no entry in the map, such as rack, is kept as it is. The results are joined
        // by the separator.
        assertThat(Internationalization.internationHandle(Arrays.asList("host", "check", "rack"), ","))
                .isEqualTo("主机,检查项,rack");
        // A LinkedHashMap keeps insertion order, so the joined text has a fixed order to compare
        // against.
        Map<String, String> values = new LinkedHashMap<>();
        values.put("host", "web-01");
        values.put("rack", "r7");
        assertThat(Internationalization.internationHandle(values, ":", ",")).isEqualTo("主机:web-01,rack:r7");
        assertThat(Internationalization.internationHandle(Collections.emptyList(), ",")).isEmpty();
    }

    @Test
    void silenceAppliesFromStartToEndInclusive() {
        AlertSilenceCondition condition = new AlertSilenceCondition();
        condition.setStartTime(1_000L);
        condition.setEndTime(2_000L);
        // Both ends of the window are included: 999 and 2001 fall outside it, while 1000 and 2000
        // fall inside.
        assertThat(condition.judgeAlertSilenceTime(999L)).isFalse();
        assertThat(condition.judgeAlertSilenceTime(1_000L)).isTrue();
        assertThat(condition.judgeAlertSilenceTime(1_500L)).isTrue();
        assertThat(condition.judgeAlertSilenceTime(2_000L)).isTrue();
        assertThat(condition.judgeAlertSilenceTime(2_001L)).isFalse();
    }

    @Test
    void mergeRuleVersionIdentityReadsBackTheVersion() {
        MergeRule rule = new MergeRule();
        rule.setId("rule_with_underscores");
        rule.setVersion(12);
        String identity = rule.getMergeRuleVersionIdentity();
        // IncidentAutoInvalidProcessAction takes the text after the last "_" as the version
        int index = identity.lastIndexOf("_");
        assertThat(identity.substring(0, index)).isEqualTo("rule_with_underscores");
        assertThat(Integer.parseInt(identity.substring(index + 1))).isEqualTo(12);
        // A new version gives a new identity, so readers can tell two versions of the same rule
        // apart.
        rule.setVersion(13);
        assertThat(rule.getMergeRuleVersionIdentity()).isNotEqualTo(identity);
    }
}
