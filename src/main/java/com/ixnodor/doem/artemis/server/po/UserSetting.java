package com.ixnodor.doem.artemis.server.po;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Per-user settings of one genre (column, search or refresh); the id is
 * accountId-userId-genre.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class UserSetting extends BaseEntity {

    private static final long serialVersionUID = 1L;

    private String accountId;

    private String userId;

    private String genre;

    /**
     * The column settings, one map per column; its "field" entry names the column.
     */
    private List<Map<String, Object>> column;

    private String search;

    private String refresh;

    /**
     * The column names of the given column settings, in their order. Entries without a "field"
     * are left out.
     */
    public static List<String> getField(List<Map<String, Object>> column) {
        return column.stream()
                .map(c -> c.get("field"))
                .filter(Objects::nonNull)
                .map(String::valueOf)
                .collect(Collectors.toList());
    }
}
