/*
 * Declares persistence for alert silence rules: saving, reading and deleting by a string key,
 * listing all or by name for an account, paging by status, and counting rules by name.
 */
package com.ixnodor.doem.artemis.server.dao;

import com.ixnodor.doem.artemis.server.constant.alertsilence.AlertSilenceStatusEnum;
import com.ixnodor.doem.artemis.server.po.AlertSilence;
import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.vo.AlertSilenceVO;

import java.util.List;

public interface AlertSilenceDAO {
    public void save(AlertSilence alertSilence) throws Exception;

    public AlertSilence get(String accountId) throws Exception;

    /**
     * The paged listing returns AlertSilenceVO view objects, while the other listings return
     * AlertSilence records.
     */
    public Page<AlertSilenceVO> listAlertSilences(String accountId, AlertSilenceStatusEnum status, int size, int page, String order) throws Exception;

    public List<AlertSilence> listAllAlertSilences(String accountId) throws Exception;

	public List<AlertSilence> listAlertSilences(String accountId, String name) throws Exception;

	public void delete(String accountId) throws Exception;

    public int getCountByRuleName(String accountId,String name,String id) throws Exception;
}
