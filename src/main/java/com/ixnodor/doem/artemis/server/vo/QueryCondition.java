package com.ixnodor.doem.artemis.server.vo;

import java.util.List;

import lombok.Data;

/**
 * One clause of an Elasticsearch bool query, turned into query text by EsQueryCreator.
 */
@Data
public class QueryCondition {
    /**
     * Document field the clause applies to.
     */
    private String fieldName;

    /**
     * Value for match, term and wildcard clauses (wildcard wraps it in '*').
     */
    private String value;

    /**
     * Values for a terms clause.
     */
    private List<String> values;

    /**
     * Lower and upper bounds (inclusive) of a range clause; a null bound is left open.
     */
    private Long gte;
    private Long lte;

    /**
     * How the clause joins the bool query: must, mustNot or should.
     */
    private String condition;

    /**
     * Clause type: match, term, terms, wildcard or range.
     */
    private String queryType;

    /**
     * When true, match/term/terms/wildcard query the field's ".keyword" sub-field.
     */
    private boolean keyword;

    public QueryCondition(String fieldName, String value, String condition, String queryType, boolean keyword) {
        this.fieldName = fieldName;
        this.value = value;
        this.condition = condition;
        this.queryType = queryType;
        this.keyword = keyword;
    }

    public QueryCondition(String fieldName, List<String> values, String condition, String queryType, boolean keyword) {
        this.fieldName = fieldName;
        this.values = values;
        this.condition = condition;
        this.queryType = queryType;
        this.keyword = keyword;
    }

    public QueryCondition(String fieldName, Long gte, Long lte, String condition, String queryType) {
        this.fieldName = fieldName;
        this.gte = gte;
        this.lte = lte;
        this.condition = condition;
        this.queryType = queryType;
    }
}
