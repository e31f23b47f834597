/*
 * Tracks schema field names per alert source, adding them by appKey, removing them by app id and
 * reading them back as a set.
 */
package com.ixnodor.doem.artemis.server.service;

import java.util.List;
import java.util.Set;

/**
 * 告警源接口维护的所有schema字段管理（聚合接入http推送消息、直接推送消息）
 * <p>
 * <p>
 */
public interface AlertSourceSchemaService {

    void addSchemaFields(String appKey, List<String> fields) throws Exception;

    void removeSchemaFieldsByappId(String appId) throws Exception;

    Set<String> doGetSchemaFieldsByappId(String appKey);

}
