/*
 * Declares storing schema field names per alert source id: add a list, remove all, and read them
 * back as a set.
 */
package com.ixnodor.doem.artemis.server.dao;

import java.util.List;
import java.util.Set;

public interface AlertSourceSchemaDAO {
    public void addSchemaFields(String apmAlertSourceId, List<String> fields) throws Exception;
    public void removeSchemaFieldsByappId(String apmAlertSourceId) throws Exception;
    public Set<String> doGetSchemaFieldsByappId(String apmAlertSourceId) throws Exception;

}
