package com.ixnodor.doem.artemis.server.service;

import com.alibaba.fastjson.JSONObject;
import com.ixnodor.doem.artemis.server.po.AnalysisModel;
import com.ixnodor.doem.artemis.server.po.AnalysisNode;
import com.ixnodor.doem.artemis.server.po.DomcAnalysisModel;
import com.ixnodor.doem.artemis.server.po.DomcAnalysisNode;
import com.ixnodor.doem.artemis.server.po.IncidentProperties;
import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.vo.AnalysisResult;
import com.ixnodor.doem.artemis.server.vo.DomcIncidentCountVO;
import com.ixnodor.doem.artemis.server.vo.IncidentInAnalysisModelVO;
import com.ixnodor.doem.artemis.server.vo.IncidentVO;

import java.io.IOException;
import java.util.List;

/**
 * 分析搜索
 */
public interface AnalysisSearchService {

    /**
     * 生成各个节点的查询条件
     *
     * @param model
     */
    public void getSearchJson(AnalysisModel model);

    /**
     * 按节点聚合搜索查询结果
     *
     * @param result
     * @param model
     * @param nodeList
     * @return
     */
    AnalysisResult getAnalysisResult(AnalysisResult result, AnalysisModel model, List<AnalysisNode> nodeList);

    /**
     * 根据节点查询条件去es搜索
     *
     * @param searchJson
     * @return
     */
    public IncidentProperties getIncidentPropertiesByNodeSql(String userId, String searchJson);

    /**
     * 根据分析模型搜索Incident
     *
     * @param userId
     * @param model
     * @param pageNo
     * @param pageSize
     * @return
     */
    public Page<IncidentInAnalysisModelVO> searchIncidentByModel(String userId, AnalysisModel model, String filter, int pageNo, int pageSize);

    /**
     * @param userId
     * @param model
     * @return
     */
    public Long countUnresolvedAlertsByAnalysisModel(String userId, AnalysisModel model);

    /**
     * 调用Adoc接口获取节点的属性
     *
     * @param userId
     * @param model
     * @return
     * @throws IOException
     */
    public List<DomcIncidentCountVO> getIncidentPropertiesByNode(String userId, DomcAnalysisModel model) throws IOException;

    /**
     * 根据节点查询条件去查询domc数据
     *
     * @param userId
     * @param node
     * @param pageNo
     * @param pageSize
     * @return
     */
    Page<IncidentInAnalysisModelVO> searchIncidentByNode(String userId, DomcAnalysisNode node, int pageNo, int pageSize);

    /**
     * @param userId
     * @param model
     * @return 全局化管理返回结果
     * @throws Exception
     */
    public List<JSONObject> searchGlobalManagementByNode(String userId, DomcAnalysisModel model) throws Exception;

    /**
     * @param userId
     * @return 查自定义指标
     * @throws Exception
     */
    public Page<IncidentVO> searchAnyGlobalManagementByNode(String userId, int pageNo, int pageSize, String sort, String filter, String searchtype) throws Exception;

}
