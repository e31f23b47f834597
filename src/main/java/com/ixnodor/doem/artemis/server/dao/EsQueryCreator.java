/*
 * Turns a list of QueryCondition objects into a query string, optionally adding a sort order, a
 * from/size page window and a list of fields to return.
 */
package com.ixnodor.doem.artemis.server.dao;

import com.ixnodor.doem.artemis.server.vo.QueryCondition;

import java.util.LinkedHashMap;
import java.util.List;

public interface EsQueryCreator {

    String createQuery(List<QueryCondition> conditions);

    String createQuery(List<QueryCondition> conditions, LinkedHashMap<String, Boolean> sorts, int from, int size);

    String createQuery(List<QueryCondition> conditions, LinkedHashMap<String, Boolean> sorts, List<String> fields, int from, int size);
}
