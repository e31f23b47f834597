/*
 * Declares persistence for alert templates: save, fetch by account and id, list by an id list,
 * delete by id, count by name, list by type, and search by name with an ignoreTypes string.
 */
package com.ixnodor.doem.artemis.server.dao;

import com.ixnodor.doem.artemis.server.po.AlertTemplate;

import java.util.List;

public interface AlertTemplateDAO {
    public void save(AlertTemplate alertTemplate) throws Exception;

    public AlertTemplate get(String accountId, String id) throws Exception;

    public List<AlertTemplate> list(String accountId,List<String> ids) throws Exception;

    public void delete(String id) throws Exception;

    public int getByRuleName(String accountId,String name,String id);

    public List<AlertTemplate> listAllTemplateByType(String accountId, String type);

    public List<AlertTemplate> selectAlertTemplatesByName(String accountId, String name,String ignoreTypes);
}
