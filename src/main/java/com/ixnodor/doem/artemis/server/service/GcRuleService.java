package com.ixnodor.doem.artemis.server.service;

import com.ixnodor.doem.artemis.server.po.EsSnapshotVO;
import com.ixnodor.doem.artemis.server.po.GcRule;
import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.vo.GcRuleVO;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 云派单-垃圾回收规则Service
 *
 */
public interface GcRuleService {

    /**
     * 保存垃圾回收规则
     *
     * @param userId
     * @param gcRule   垃圾回收规则
     * @param isSystem 是否是系统操作
     * @return
     * @throws Exception
     */
    public String addGCRule(String userId, GcRule gcRule, boolean isSystem) throws Exception;

    /**
     * 修改垃圾回收规则
     *
     * @param userId
     * @param gcRule 垃圾回收规则
     * @throws Exception
     */
    public void modifyGCRule(String userId, GcRule gcRule) throws Exception;

    /**
     * 根据ID获取垃圾回收规则
     *
     * @param userId
     * @param id
     * @return
     * @throws Exception
     */
    public GcRule getGCRule(String userId, String id) throws Exception;

    /**
     * 删除垃圾回收规则
     *
     * @param userId
     * @param id
     * @throws Exception
     */
    public void deleteGCRule(String userId, String id) throws Exception;

    /**
     * 查询垃圾回收规则列表
     *
     * @param userId
     * @param keyword
     * @param pageNo
     * @param pageSize
     * @return
     * @throws Exception
     */
    public Page<GcRuleVO> listGcRules(String userId, int pageNo, int pageSize, String sort, String keyword) throws Exception;

    /**
     * 查询所有的垃圾回收规则
     *
     * @param userId
     * @return
     * @throws Exception
     */
    public List<GcRule> listAllGCRules(String userId) throws Exception;

    /**
     * 修改垃圾回收规则状态
     *
     * @param userId
     * @param id
     * @param status
     * @throws Exception
     */
    public void modifyGCRuleStatus(String userId, String id, String status, String operator) throws Exception;

    /**
     * 校验是否存在相同name的数据
     *
     * @param userId
     * @param name
     * @param id
     * @throws Exception
     */
    public void checkName(String userId, String name, String id) throws Exception;

    /**
     * 手动创建快照
     *
     * @param snapName
     * @throws Exception
     */
    public boolean createSnapshot(String userId, String snapName) throws Exception;

    /**
     * 获取ES中所有快照列表
     *
     * @throws Exception
     */
    public List<EsSnapshotVO> getSnapshotList() throws Exception;

    /**
     * 删除快照
     *
     * @param snapName
     * @throws Exception
     */
    public boolean deleteSnapshot(String snapName) throws Exception;

    /**
     * 恢复快照
     *
     * @param snapName
     * @throws Exception
     */
    public boolean restoreSnapshot(String snapName) throws Exception;

    /**
     * 手动执行gc规则
     *
     * @param userId
     * @param gcRuleId
     * @throws Exception
     */
    public void maunalExeGcRule(String userId, String gcRuleId) throws Exception;

    /**
     * 消息匹配策略
     *
     * @param userId
     * @param message  消息
     * @param gcRule   规则
     * @return 结果
     * @throws Exception 异常
     */
    public boolean matchCriteria(String userId, Map<String, Object> message, GcRule gcRule) throws Exception;

    /**
     * 获取下次执行GC清理的日期
     *
     * @param timeUnitCount 执行时间cron表达式
     * @param userId
     * @return
     * @throws Exception
     */
    public Date getGcTime(Long timeUnitCount, String userId) throws Exception;

}
