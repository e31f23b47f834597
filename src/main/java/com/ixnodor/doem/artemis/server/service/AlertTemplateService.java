package com.ixnodor.doem.artemis.server.service;

import com.ixnodor.doem.artemis.server.exception.BaseException;
import com.ixnodor.doem.artemis.server.po.AlertTemplate;
import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.vo.AlertTemplateEnabled;
import com.ixnodor.doem.artemis.server.vo.SimpleAlertTemplateVO;

import java.util.List;
import java.util.Map;

/**
 * 告警模板Service
 *
 */
public interface AlertTemplateService {

    /**
     * 添加告警模板
     *
     * @param userId
     * @param alertTemplate 告警模板实体
     */
    void saveTemplate(String userId, AlertTemplate alertTemplate) throws Exception;

    /**
     * 查询告警模板的详情
     *
     * @param userId
     * @param uuid   主键
     * @return AlertTemplate
     */
    AlertTemplate detailTemplate(String userId, String uuid) throws Exception;

    /**
     * 启用或暂停告警模板
     *
     * @param userId
     * @param temp   模板实体
     * @return 操作结果
     */
    boolean enabledTemplate(String userId, AlertTemplateEnabled temp) throws Exception;

    /**
     * 删除告警模板
     *
     * @param userId 用户信息
     * @param id    id
     */
    void deleteTemplate(String userId, String id) throws Exception;

    /**
     * 异步查询告警模板信息
     *
     * @param userId   用户信息
     * @param pageNo   偏移量
     * @param pageSize 每页数量
     * @param sort     排序
     * @param filter
     * @return
     * @throws BaseException
     */
    Page<SimpleAlertTemplateVO> listTemplate(String userId, Integer pageNo, Integer pageSize, String sort, String filter) throws BaseException;

    /**
     * 获取某类模板可取值的字段列表
     *
     * @param userId 用户信息
     * @param type   类型
     * @return 可取值的字段列表
     */
    List<Map<String, String>> getAlertTemplateColumns(String userId, String type);

    /**
     * 按类型查询所有模板
     *
     * @param userId 用户信息
     * @param type   类型
     * @return 模板列表
     * @throws Exception
     */
    List<SimpleAlertTemplateVO> listAllTemplateByType(String userId, String type) throws Exception;

    /**
     * 检查模板名称是否与自己不同的模板重名
     *
     * @param userId 用户信息
     * @param name   模板名称
     * @param id     模板ID
     * @return 是否重复
     */
    boolean checkNameDuplicate(String userId, String name, String id);

    /**
     * 判断此模板是否使用在别处作为数据源、或者在协作运维中被引用
     *
     * @param userId
     * @param id
     * @param type
     * @return
     * @throws Exception
     */
    String ckeckUsed(String userId, String id, String type) throws Exception;

}
