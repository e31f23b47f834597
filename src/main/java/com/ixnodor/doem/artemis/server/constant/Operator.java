package com.ixnodor.doem.artemis.server.constant;

import com.ixnodor.doem.artemis.server.po.Criteria;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Comparison of one criterion against a field of an alert or group. The key is the lower-case
 * operator text that rules store. Values compare as strings, case-sensitively, like the keyword
 * queries built from the same criteria: E and NE use the first value only, LIKE needs every value
 * as a substring, NLIKE none of them. A missing field matches only the negated operators.
 */
public enum Operator {
    E("=") {
        @Override
        public boolean calcResult(Map<String, Object> group, Criteria criteria) {
            String value = fieldValue(group, criteria);
            return value != null && value.equals(criteria.getValue().get(0));
        }
    },
    NE("!=") {
        @Override
        public boolean calcResult(Map<String, Object> group, Criteria criteria) {
            return !E.calcResult(group, criteria);
        }
    },
    IN("in") {
        @Override
        public boolean calcResult(Map<String, Object> group, Criteria criteria) {
            String value = fieldValue(group, criteria);
            return value != null && criteria.getValue().contains(value);
        }
    },
    NIN("not in") {
        @Override
        public boolean calcResult(Map<String, Object> group, Criteria criteria) {
            return !IN.calcResult(group, criteria);
        }
    },
    LIKE("like") {
        @Override
        public boolean calcResult(Map<String, Object> group, Criteria criteria) {
            String value = fieldValue(group, criteria);
            return value != null && criteria.getValue().stream().allMatch(value::contains);
        }
    },
    NLIKE("not like") {
        @Override
        public boolean calcResult(Map<String, Object> group, Criteria criteria) {
            String value = fieldValue(group, criteria);
            return value == null || criteria.getValue().stream().noneMatch(value::contains);
        }
    },
    EXISTS("exists") {
        @Override
        public boolean calcResult(Map<String, Object> group, Criteria criteria) {
            return fieldValue(group, criteria) != null;
        }
    };

    /**
     * Operators by key, for example "not in" gives NIN.
     */
    public static final Map<String, Operator> operatorMaps;

    static {
        Map<String, Operator> map = new HashMap<>();
        for (Operator operator : values()) {
            map.put(operator.key, operator);
        }
        operatorMaps = Collections.unmodifiableMap(map);
    }

    private final String key;

    Operator(String key) {
        this.key = key;
    }

    public abstract boolean calcResult(Map<String, Object> group, Criteria criteria);

    /**
     * True when the operator text, in any letter case, is a key of operatorMaps.
     */
    public static boolean validate(String operator) {
        return operator != null && operatorMaps.containsKey(operator.toLowerCase());
    }

    private static String fieldValue(Map<String, Object> group, Criteria criteria) {
        Object value = group.get(criteria.getName());
        return value == null ? null : String.valueOf(value);
    }
}
