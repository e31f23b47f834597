package com.ixnodor.doem.artemis.server.qo;

import com.ixnodor.doem.artemis.server.constant.Operator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

import lombok.Data;

/**
 * One condition on a CI attribute: attribute key, operator (an {@link Operator} key such as "=",
 * "not in", "like") and values, matched against the ES field fieldValue.
 */
@Data
public class RuleQo {

    private String key;
    private String operator;
    private List<String> value;
    private String fieldValue;

    /**
     * The clauses of this condition on fieldValue: key true for must, false for must_not. Like
     * {@link Operator}: E and NE use the first value, LIKE needs every value as a substring, NLIKE
     * none. A blank operator gives no clause.
     */
    public Map<Boolean, QueryBuilder> calcExpress() {
        Map<Boolean, QueryBuilder> express = new HashMap<>();
        if (StringUtils.isBlank(operator)) {
            return express;
        }
        BoolQueryBuilder like = QueryBuilders.boolQuery();
        switch (Operator.operatorMaps.get(operator.toLowerCase())) {
            case E:
                express.put(true, QueryBuilders.termQuery(fieldValue, value.get(0)));
                break;
            case NE:
                express.put(false, QueryBuilders.termQuery(fieldValue, value.get(0)));
                break;
            case IN:
                express.put(true, QueryBuilders.termsQuery(fieldValue, value));
                break;
            case NIN:
                express.put(false, QueryBuilders.termsQuery(fieldValue, value));
                break;
            case LIKE:
                value.forEach(v -> like.must(QueryBuilders.wildcardQuery(fieldValue, "*" + v + "*")));
                express.put(true, like);
                break;
            case NLIKE:
                value.forEach(v -> like.should(QueryBuilders.wildcardQuery(fieldValue, "*" + v + "*")));
                express.put(false, like);
                break;
            case EXISTS:
                express.put(true, QueryBuilders.existsQuery(fieldValue));
                break;
        }
        return express;
    }
}
