/*
 * Defines the generic Elasticsearch data access contract that the typed DAOs build on, and every
 * operation names its index and type explicitly. Reads come in overloads that return the bound
 * type T or, given a Class argument, any other type S. Conditions are passed as QueryCondition
 * lists, while deleteByQuery, findByQuery, selectByQuery and the scroll methods take raw query
 * strings. Scrolling is a three-step protocol: startScroll, then continueScroll with the latest
 * id, then stopScroll with every id collected. The maps it returns are read by AssignPlanDaoImpl
 * under the keys scrollId and result.
 */
package com.ixnodor.doem.artemis.server.dao;

import com.ixnodor.doem.artemis.server.vo.QueryCondition;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface BaseDAO<T> {
    /**
     * The sort map goes from field to Boolean, and as a LinkedHashMap it keeps the fields in the
     * order they were inserted.
     */
    List<T> search(String index, String type, List<QueryCondition> conditions, LinkedHashMap<String,Boolean> sorts,int fromIndex, int toIndex) throws Exception;

    <S> List<S> search(String index, String type,List<QueryCondition> conditions, LinkedHashMap<String,Boolean> sorts, int fromIndex, int toIndex,Class<S> clazz) throws Exception;

    <S> List<S> search(String index, String type,List<QueryCondition> conditions, List<String> fields,LinkedHashMap<String,Boolean> sorts, int fromIndex, int toIndex,Class<S> clazz) throws Exception;

    long count(String index, String type,List<QueryCondition> conditions) throws Exception;

    boolean save(String index, String type,T obj) throws Exception;

    boolean save(String index, String type,T obj,boolean block) throws Exception;

    boolean saveMap(String index, String type, Map<String, Object> obj) throws Exception;

    boolean saveMap(String index, String type, Map<String, Object> obj, boolean block) throws Exception;

    T get(String index, String type, String id) throws Exception;

    <S> S get(String index, String type, String id,Class<S> clazz) throws Exception;

    <S> S getByConditions(String index, String type, List<QueryCondition> conditions,Class<S> clazz) throws Exception;

    boolean delete(String index, String type, String id)throws Exception;

    boolean deleteByQuery(String index,String type,String query)throws Exception;

    boolean deleteByConditions(String index, String type, List<QueryCondition> conditions) throws  Exception;
    T getById(String index, String type, String id) throws Exception;
    T findByQuery(String index, String type, String query) throws Exception;
    List<T> selectByQuery(String indexName, String typeName, String query) throws Exception;

    void saveAsync(String index, String type,T obj,boolean block) throws Exception;
    void saveMapAsync(String index, String type, Map<String, Object> map,boolean refresh) throws Exception;

    <S> Map startScroll(String index, String type,String query,Class<S> clazz);
    <S> Map continueScroll(String scrollId,Class<S> clazz);
    /**
     * Takes a set, so each scroll id is passed only once.
     */
    void stopScroll(Set<String> scrollIds);
}
