/*
 * Declares persistence for alert pretreatment rules: save, fetch and delete by id, paged listing
 * filtered by account and name, a count by rule name, and a bulk lookup by ids and status.
 */
package com.ixnodor.doem.artemis.server.dao;

import com.ixnodor.doem.artemis.server.constant.StatusEnum;
import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.po.alertpretreatment.AlertPretreatment;

import java.util.List;

public interface AlertPretreatmentDAO {

    public void save(AlertPretreatment pretreatment) throws Exception;

    public int getCountByRuleName(String accountId,String name,String id) throws Exception;

    public Page<AlertPretreatment> listAlertPretreatments(String accountId, String name, int size, int page, String order) throws Exception;

    public AlertPretreatment getAlertPretreatment(String id) throws Exception;

    public void delete(String id) throws Exception;

    /**
     * Unlike the paged listing, this returns a plain list and declares no checked exception.
     */
    public List<AlertPretreatment> listAlertPretreatments(String accountId, String [] ids,StatusEnum statusEnum);
}
