/*
 * Declares storage for alert sources: saving, counting, paging and deleting them, setting their
 * status and recovery flag, and looking them up by account, appkey, id, name or name pattern, or a
 * list of ids. Several queries take a raw whereCause string alongside the account id.
 */
package com.ixnodor.doem.artemis.server.dao;

import com.ixnodor.doem.artemis.server.po.AlertSource;
import com.ixnodor.doem.artemis.server.vo.AlertSourceRecovery;

import java.util.List;
import java.util.Map;

public interface AlertSourceDAO {

    public boolean saveAlertSource(AlertSource as) throws Exception;

    /**
     * This overload takes an explicit overwrite flag. The one-argument form above leaves that
     * choice to the implementation.
     */
    public boolean saveAlertSource(AlertSource as, boolean overwrite) throws Exception;

    public long countAlertSource(String accountId, String whereCause, String type) throws Exception;

    public List<AlertSource> listAlertSource(String accountId, String whereCause, int pageNum, int pageSize, String orderName) throws Exception;

    public List<AlertSource> listAlertSourceByType(String accountId, String whereCause, int pageNum, int pageSize) throws Exception;

    public boolean doSetAlertSourceStatus(String id, String status) throws Exception;

    public boolean deleteAlertSource(String id) throws Exception;

    public AlertSource doGetAlertSource(String accountId, String accountName) throws Exception;

    public AlertSource doGetAlertSourceByAppkey(String appkey) throws Exception;

    public AlertSource doGetAlertSourceById(String id) throws Exception;

    public AlertSource doGetAlertSourceByIgnoreCaseName(String name, String id) throws Exception;

    /**
     * The Wildcard and Match variants both take a pattern plus an id and return lists, whereas the
     * single-name lookup above returns one source.
     */
    public List<AlertSource> doGetAlertSourceByIgnoreCaseNameWildcard(String pattern, String id) throws Exception;

	public List<AlertSource> doGetAlertSourceByIgnoreCaseNameMatch(String pattern, String id) throws Exception;

	public List<String> getAlertSourceNameByIds(String accountId, List<String> ids);

	public List<AlertSource> getAlertSourceByIds(String accountId, List<String> ids);

    public List<AlertSource> selectAlertSources(String accountId, List<String> ids) throws Exception;

    public boolean doSetAlertSourceRecovery(String id, boolean recovery) throws Exception;

    public List<AlertSource> listAlertSourceByRecovery(String accountId, String whereCause, int pageNum, int pageSize, String orderName, Boolean recovery, String type) throws Exception;
    /**
     * Counterpart to listAlertSourceByRecovery, with extra recovery-notified and alert-status
     * filters but no paging or ordering arguments.
     */
    public long countAlertSourceByRecovery(String accountId, String whereCause, String type, Boolean recoveryNotified, String alertStatus) throws Exception;

    public List<AlertSourceRecovery> getAlertSourceRecoveryByIds(String accountId, List<String> ids);

    public Map<String,Long> getAlertSourceCountByStatus(String accountId) throws Exception;

	/**
	 * This no-argument form takes no account filter. listAllAlertSources below restricts the
	 * result to one account.
	 */
	public List<AlertSource> listAlertSource() throws Exception;

	public List<AlertSource> listAllAlertSources(String accountId) throws Exception;
}
