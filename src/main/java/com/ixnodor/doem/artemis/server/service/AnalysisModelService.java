package com.ixnodor.doem.artemis.server.service;

import com.ixnodor.doem.artemis.server.po.AnalysisModel;
import com.ixnodor.doem.artemis.server.po.Page;

import java.util.List;

/**
 * 分析模型
 * <p>
 */
public interface AnalysisModelService {


    /**
     * 新增分析模型
     *
     * @param userId
     * @param analysisModel
     * @return
     * @throws Exception
     */
    public String addAnalysisModel(String userId, AnalysisModel analysisModel) throws Exception;

    /**
     * 修改分析模型
     *
     * @param userId
     * @param uuid
     * @param analysisModel
     * @return
     * @throws Exception
     */
    public boolean modifyAnalysisModel(String userId, String uuid, AnalysisModel analysisModel) throws Exception;

    /**
     * 分析模型列表
     *
     * @param userId
     * @param searchName
     * @param status
     * @param pageNo
     * @param pageSize
     * @return
     */
    public Page<AnalysisModel> filterByNameAndStatus(String userId, String searchName, String status, int pageNo, int pageSize) throws Exception;

    /**
     * 查询所有的分析模型
     *
     * @param userId
     * @return
     */
    public List<AnalysisModel> getAllAnalysisModels(String userId) throws Exception;

    /**
     * 删除分析模型
     *
     * @param userId
     * @param uuid
     */
    public void deleteAnalysisModel(String userId, String uuid) throws Exception;

    /**
     * 根据id(数据库ID/UUID)获取分析模型
     *
     * @param userId 用户id
     * @param uuid   uuid
     * @return AnalysisModel
     */
    public AnalysisModel getAnalysisModel(String userId, String uuid) throws Exception;

    /**
     * 校验 Name 串是否已经存在。（修改）
     *
     * @param name
     * @param uuid
     * @throws Exception
     */
    public void checkNameDuplicate(String userId, String name, String uuid, AnalysisModel postONE) throws Exception;

    /**
     * 校验 Name 串是否已经存在。（新增）
     *
     * @param name
     * @param uuid
     * @throws Exception
     */
    public void checkNameDuplicate(String userId, String name, String uuid) throws Exception;

}
