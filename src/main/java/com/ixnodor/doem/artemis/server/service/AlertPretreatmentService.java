package com.ixnodor.doem.artemis.server.service;

import com.ixnodor.doem.artemis.server.po.Criteria;
import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.po.alertpretreatment.AlertPretreatment;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.springframework.web.multipart.MultipartFile;

/**
 * 告警预处理
 *
 */
public interface AlertPretreatmentService {

    /**
     * 新增/克隆告警预处理
     *
     * @param alertPretreatment 告警预处理
     * @return 生成告警预处理ID
     * @throws Exception 异常
     */
    String addAlertPretreatment(String userId, AlertPretreatment alertPretreatment) throws Exception;

    /**
     * 校验name是否重复
     *
     * @param userId           用户信息
     * @param alertClearPolicy 名称
     * @param id               ID
     * @throws Exception 异常
     */
    void checkName(String userId, String alertClearPolicy, String id) throws Exception;

    /**
     * 分页获取告警预处理列表
     *
     * @param userId   用户信息
     * @param appKey   告警源AppKey
     * @param pageNo   页码
     * @param pageSize 页尺寸
     * @param sort     name/-name 默认升序
     * @return 告警预处理列表
     * @throws Exception 异常
     */
    Page<AlertPretreatment> listAlertPretreatments(String userId, String appKey, int pageNo, int pageSize, String sort) throws Exception;

    /**
     * 分页获取告警预处理信息
     *
     * @param userId 用户信息
     * @param id     ID
     * @return 告警预处理
     * @throws Exception 异常
     */
    AlertPretreatment getAlertPretreatment(String userId, String id) throws Exception;

    /**
     * 修改告警预处理信息
     *
     * @param userId            用户信息
     * @param alertPretreatment 告警预处理
     * @throws Exception 异常
     */
    void modifyAlertPretreatment(String userId, AlertPretreatment alertPretreatment) throws Exception;

    /**
     * 删除告警预处理信息
     *
     * @param userId 用户信息
     * @param id     ID
     * @throws Exception 异常
     */
    void deleteAlertPretreatment(String userId, String id) throws Exception;

    /**
     * 启用/禁用告警预处理
     *
     * @param userId             用户信息
     * @param alertClearPolicyId 告警清除策略ID
     * @param alertClearPolicy   启用/禁用标识
     * @param status             状态
     * @throws Exception 异常
     */
    void modifyAlertPretreatmentStatus(String userId, String alertClearPolicyId, String alertClearPolicy, String status) throws Exception;

    /**
     * 匹配告警预处理策略
     *
     * @param userId            用户信息
     * @param appKey            告警源AppKey
     * @return
     */
    List<AlertPretreatment> matchAlertPretreatment(String userId, String appKey);

    /**
     * 判断消息是符合策略
     *
     * @param msg
     * @param criteria
     * @return
     */
    boolean judgeMatchCriteria(Map<String, Object> msg, Criteria criteria);

    /**
     * 下载告警预处理模板
     *
     * @param response       响应内容
     * @param userId         用户信息
     * @param selectedoLumns 模板字段信息
     * @param appKey         告警源AppKey
     * @param sourceType     文件类型
     * @throws Exception 异常
     */
    void exportAlertPretreatmentTemplate(HttpServletResponse response, String userId, String[] selectedoLumns, String appKey, String sourceType) throws Exception;

    /**
     * 导入告警预处理模板
     *
     * @param response   响应内容
     * @param userId     用户信息
     * @param appKey     告警源AppKey
     * @param excelFiles 模板文件
     * @throws Exception 异常
     */
    void importAlertPretreatmentTemplate(HttpServletResponse response, String userId, String appKey, MultipartFile excelFiles) throws Exception;

}
