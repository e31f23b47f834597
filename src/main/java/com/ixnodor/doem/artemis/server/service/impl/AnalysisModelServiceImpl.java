/*
 * Validates and stores correlation analysis models, each a directed graph whose nodes (rules)
 * carry nested criteria and whose edges link node ids. Adding runs the name, per-account total,
 * node-count, criteria and duplicate-name checks. setModelNodeEdges then rebuilds each node's
 * edges and start flag, checkModelNodeCircle rejects cycles and unreachable nodes, and
 * buildAnalysisModel fills id, timestamps and account before the save. Modifying repeats most of
 * these checks but keeps the stored id and creation time, and deletion only sets a status. Nodes
 * are changed in place, so setModelNodeEdges must run before the cycle check, which reads the
 * flags it sets.
 */
package com.ixnodor.doem.artemis.server.service.impl;

import com.ixnodor.doem.artemis.server.constant.AnalysisModelStatusEnum;
import com.ixnodor.doem.artemis.server.dao.AnalysisModelDAO;
import com.ixnodor.doem.artemis.server.dao.IncidentDAO;
import com.ixnodor.doem.artemis.server.dao.MergeRuleDAO;
import com.ixnodor.doem.artemis.server.exception.BaseException;
import com.ixnodor.doem.artemis.server.exception.HttpException;
import com.ixnodor.doem.artemis.server.po.AnalysisModel;
import com.ixnodor.doem.artemis.server.po.AnalysisModelCriteria;
import com.ixnodor.doem.artemis.server.po.AnalysisNode;
import com.ixnodor.doem.artemis.server.po.Edge;
import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.service.AnalysisModelService;
import com.ixnodor.doem.artemis.server.service.AnalysisSearchService;
import com.ixnodor.doem.artemis.server.service.IncidentService;
import com.ixnodor.doem.artemis.server.util.NameValidator;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 关联分析模型服务类
 */
@Service
public class AnalysisModelServiceImpl implements AnalysisModelService {
    private static final Logger log = LoggerFactory.getLogger(AnalysisModelServiceImpl.class);
    private MergeRuleDAO mergeRuleDAO;
    private AnalysisModelDAO analysisModelDAO;
    private AnalysisSearchService analysisSearchService;
    private IncidentService incidentService;
    private IncidentDAO incidentDAO;

    @Autowired
    public AnalysisModelServiceImpl(AnalysisModelDAO analysisModelDAO, AnalysisSearchService analysisSearchService, MergeRuleDAO mergeRuleDAO, IncidentDAO incidentDAO, IncidentService incidentService) {
        this.analysisModelDAO = analysisModelDAO;
        this.mergeRuleDAO = mergeRuleDAO;
        this.analysisSearchService = analysisSearchService;
        this.incidentDAO = incidentDAO;
        this.incidentService = incidentService;
    }

    @Override
    public String addAnalysisModel(String accountId, AnalysisModel analysisModel) throws Exception {
        if (analysisModel == null) {
            throw new HttpException(400, 140007);
        }

        //1.是否合法
        checkName(analysisModel.getName(), "关联分析");
        //2.最大条目
        checkModelSum(accountId);
        //3.节点最大数
        checkAnalysisNodeCount(analysisModel);
        //4.提交的表达式是否合法
        checkCriteria(analysisModel);
        //5. 是否重名
        checkNameDuplicate(accountId, null, null, analysisModel);
        //6. 生成图数据结构
        analysisModel = setModelNodeEdges(analysisModel);
        //7. 检查模型数据结构是否有环路
        checkModelNodeCircle(analysisModel.getRules());
        //8 基础初始化数据
        analysisModel = buildAnalysisModel(analysisModel, accountId);
        // A lowercase copy of the name is stored; the duplicate checks also compare lowercase
        // names.
        analysisModel.setIgnoreCaseName(analysisModel.getName().toLowerCase());
        analysisModelDAO.save(analysisModel);
        return analysisModel.getId();
    }

    /**
     * The stored model is fetched first, so a missing or deleted id fails before validation.
     * Unlike add, this path skips the per-account total and the node-count limit.
     */
    @Override
    public boolean modifyAnalysisModel(String accountId, String oldAnalysisModelId, AnalysisModel analysisModel) throws Exception {
        AnalysisModel oldAnalysisModel = getAnalysisModel(accountId, oldAnalysisModelId);

        //1.是否合法
        checkName(analysisModel.getName(), "关联分析");
        analysisModel.setIgnoreCaseName(analysisModel.getName().toLowerCase());
        //2.提交的表达式是否合法
        checkCriteria(analysisModel);
        //3. 是否重名
        checkNameDuplicate(accountId, oldAnalysisModelId, null, analysisModel);
        //4. 生成图数据结构
        analysisModel = setModelNodeEdges(analysisModel);
        //5. 检查模型数据结构是否有环路
        checkModelNodeCircle(analysisModel.getRules());
        //6. 基础初始化数据
        analysisModel.setId(oldAnalysisModelId);
        // Creation time comes from the stored record. The update time set next is replaced by
        // buildAnalysisModel, and since the id is already set there, no new id or creation time is
        // generated.
        analysisModel.setCreateTime(oldAnalysisModel.getCreateTime());
        analysisModel.setUpdateTime(System.currentTimeMillis());
        analysisModel = buildAnalysisModel(analysisModel, accountId);
        boolean modify = analysisModelDAO.save(analysisModel);
        return modify;
    }

    /**
     * The record stays and only its status becomes DELETED; later getAnalysisModel calls then fail
     * with 140008.
     */
    @Override
    public void deleteAnalysisModel(String accountId, String analysisModelId) throws Exception {
        AnalysisModel analysisModel = getAnalysisModel(accountId, analysisModelId);
        analysisModel.setStatus(AnalysisModelStatusEnum.DELETED.name());
        analysisModelDAO.save(analysisModel);
    }

    /**
     * A missing model fails with 140007 and a soft-deleted one with 140008, both as HTTP 400.
     */
    @Override
    public AnalysisModel getAnalysisModel(String accountId, String oldAnalysisModelId) throws Exception {
        AnalysisModel analysisModel = analysisModelDAO.get(accountId, oldAnalysisModelId);

        if (null == analysisModel) {
            log.error("关联分析查询!不存在该关联分析." + "[analysisModelId: " + oldAnalysisModelId + "],[accountId: " + accountId + "]");
            throw new HttpException(400, 140007);
        }

        if (AnalysisModelStatusEnum.DELETED.name().equals(analysisModel.getStatus())) {
            log.error("关联分析查询!该关联分析已被删除." + "[analysisModelId: " + oldAnalysisModelId + "],[accountId: " + accountId + "]");
            throw new HttpException(400, 140008);
        }

        return analysisModel;
    }

    /**
     * 设置图边关系
     *
     * @param model
     * @return
     * @throws HttpException
     */
    public AnalysisModel setModelNodeEdges(AnalysisModel model) throws HttpException {
        // Every node is reset first: empty edges, blank queryJson, start flag true. Each edge is
        // then appended to its source node and clears its target's start flag. Example: nodes A,
        // B, C with edges A→B and B→C leave only A as a start. An edge naming an unknown id fails
        // with 140009.
        List<Edge> edgeList = model.getEdges();
        //重置图配置
        Map<String, AnalysisNode> nodeMap = getNodeMap(model.getRules(), true);

        //给节点设置连线数据
        for (Edge edge : edgeList) {
            String from = edge.getFrom();
            AnalysisNode fromNode = nodeMap.get(from);
            String to = edge.getTo();
            AnalysisNode toNode = nodeMap.get(to);
            if (null != fromNode && null != toNode) {

                fromNode.getEdges().add(edge);

                //设置次节点为非起始节点
                toNode.setBlnStart(false);
            } else {
                throw new HttpException(400, 140009);
            }
        }
        // The rules list is rebuilt from HashMap values, so node order is not kept and nodes
        // sharing an id collapse to the last one.
        model.setRules(new ArrayList<>(nodeMap.values()));
        return model;
    }


    /**
     * 检查节点是否存在环状结构
     *
     * @param nodes
     * @return 始终为 false，存在环或孤立节点时抛出异常
     */
    public boolean checkModelNodeCircle(List<AnalysisNode> nodes) throws HttpException {
        boolean result = false;

        // noReachNodeMap starts with every node and loses each node a walk reaches, so whatever
        // remains afterwards is unreachable from any start node.
        Map<String, AnalysisNode> nodeMap = getNodeMap(nodes, false);
        //尚未触达的节点
        Map<String, AnalysisNode> noReachNodeMap = getNodeMap(nodes, false);

        // Each start node begins a depth-first walk whose path holds only itself; a cycle on any
        // walk fails with 140006.
        for (AnalysisNode node : nodes) {
            if (node.isBlnStart()) {
                noReachNodeMap.remove(node.getId());
                result = false;
                List<String> nodeIdList = new ArrayList<>(8);
                nodeIdList.add(node.getId());

                List<Edge> edgeList = node.getEdges();

                if (recursiveCircle(nodeMap, edgeList, nodeIdList, noReachNodeMap)) {
                    throw new HttpException(400, 140006);
                }
            }
        }

        //图中存在孤立节点情况
        if (noReachNodeMap.size() > 0) {
            // A graph that is one pure cycle, such as A→B→A, has no start node, so no walk runs
            // and both nodes remain here; that is how this case is rejected.
            throw new HttpException(400, 140006);
        }

        return result;
    }

    /**
     * Refuses a new model once the account's DAO count reaches 50: a count of 49 passes, 50 fails.
     */
    private void checkModelSum(String accountId) throws Exception {
        if (analysisModelDAO.sumAnalysisModelsByAccountId(accountId) >= 50L) {
            throw new HttpException(400, 140001);
        }
    }

    /**
     * 50 nodes pass; 51 fail with 140002, with the limit passed as a message argument.
     */
    private void checkAnalysisNodeCount(AnalysisModel analysisModel) throws HttpException {
        if (analysisModel.getRules().size() > 50) {
            throw new HttpException(400, 140002, new String[]{"50"});
        }
    }

    /**
     * Callers choose whether to pass the raw size or size minus one, which shifts the real limit
     * to 5 or 6.
     */
    private void checkAnalysisNodeCriteriaCount(int criteriaCount) throws HttpException {
        if (criteriaCount > 5) {
            throw new HttpException(400, 140003, new String[]{"5"});
        }
    }

    /**
     * Throws 140004 when the DAO finds any match. Callers pass the lowercased name and, on modify,
     * the model's own id (null on add).
     */
    @Override
    public void checkNameDuplicate(String accountId, String name, String id) throws Exception {

        if (analysisModelDAO.getAnalysisModelByName(accountId, name, id) > 0) {
            throw new HttpException(400, 140004);
        }
    }

    /**
     * 检查关联规则下节点名称是否重名
     *
     * @param result 是否重名
     * @throws HttpException
     */
    private void checkAnalysisNodeNameDuplicate(boolean result) throws HttpException {
        if (result) {
            throw new HttpException(400, 140010);
        }
    }

    /**
     * 检查条件参数是否有效和表达式数量的检查
     *
     * @param analysisModel
     * @throws HttpException
     */

    private void checkCriteria(AnalysisModel analysisModel) throws HttpException {
        // Walks three levels: nodes, each node's rule entries, and each entry's criteria groups,
        // whose inner criteria are checked one by one. A node may hold up to 6 rule entries, since
        // size minus one is compared with 5.
        for (AnalysisNode node : analysisModel.getRules()) {
            //节点名称非法检查
            checkName(node.getRulename(), "分析节点");
            List<AnalysisModelCriteria> ruleList = node.getRule();

            /*关联条件不能为空*/
            if (!ruleList.isEmpty()) {
                /*一个分析/过滤节点的数据源的数量,不能超过5个*/
                checkAnalysisNodeCriteriaCount(ruleList.size() - 1);

                /*分析节点合法性校验*/
                for (AnalysisModelCriteria rule : ruleList) {

                    /*rule节点合法性校验*/
                    for (AnalysisModelCriteria criteria2 : rule.getCriterias()) {
                        /*一个分析节点包含一个与(OR)条件外,第二个与条件开始的数量,不能超过5个*/
                        //检查criteria中是否含有mergeruleid的条件，有则放过
                        boolean flag = false;
                        for (AnalysisModelCriteria criteria3 : criteria2.getCriterias()) {
                            // Merge rule criteria skip the name and length checks; instead each
                            // listed merge rule id must exist.
                            if (criteria3.getName().equalsIgnoreCase("mergeruleid")) {
                                flag = true;
                                //拿到合并规则的编号，使用dao去数据库中查一下
                                for (String mergeRuleId : criteria3.getValue()) {
                                    // The not-found HttpException is thrown inside this try, so it
                                    // is caught, logged and rethrown with the same code 130002, as
                                    // is any DAO failure.
                                    try {
                                        if (mergeRuleDAO.get(mergeRuleId) == null) {
                                            throw new HttpException(400, 130002);
                                        }
                                    } catch (Exception e) {
                                        log.error("mergeRuleDAO getMergeRule mergeRuleId:{}", mergeRuleId, e);
                                        throw new HttpException(400, 130002);
                                    }
                                }
                            } else {
                                // Other criterion names go through NameValidator with a null regex
                                // and length -1.
                                checkNode(criteria3.getName(), null, -1, criteria3.getName());

                                List<String> values = criteria3.getValue();

                                if (CollectionUtils.isNotEmpty(values)) {
                                    int totalLength = 0;

                                    // The total is checked after each value is added. Example:
                                    // values of 1500 and 600 characters reach 2100 on the second
                                    // value and fail with 140005.
                                    for (String value : values) {
                                        totalLength += value.length();
                                        checkState(totalLength > 2000, 140005);
                                    }
                                }


                            }
                        }
                        //如果是含有合并标识，则一个分析节点下第一层条件和第二层条件个数之和不得超过5个，否则就不得超过5个,分析节点不好细化了
                        if (flag) {
                            // Example: a group of 6 inner criteria that includes mergeruleid
                            // passes as 5, while 6 without it fail.
                            checkAnalysisNodeCriteriaCount(criteria2.getCriterias().size() - 1);
                        } else {
                            checkAnalysisNodeCriteriaCount(criteria2.getCriterias().size());
                        }

                    }
                }
            }
        }
    }


    /**
     * 递归检查图是否形成环路
     *
     * @param nodeMap  节点集合
     * @param edgeList 当前节点的边集合
     * @return true 存在环状图 false 不存在环状图
     */

    private boolean recursiveCircle(Map<String, AnalysisNode> nodeMap, List<Edge> edgeList, List<String> nodeIdList, Map<String, AnalysisNode> noReachNodeMap) {
        // A node with no outgoing edges ends its branch with no cycle.
        if (edgeList.isEmpty()) {
            return false;
        }
        for (Edge edge : edgeList) {
            String toId = edge.getTo();
            // A target already on the current path closes a cycle.
            if (nodeIdList.contains(toId)) {
                return true;
            }
            // The path is copied per edge, so sibling branches do not see each other's nodes. In
            // A→B, A→C, B→D, C→D, node D is reached twice without counting as a cycle.
            List<String> nodeIdListCopy = new ArrayList<>(nodeIdList);
            // Never null here, because setModelNodeEdges already rejected edges to ids missing
            // from the same rules list.
            AnalysisNode toNode = nodeMap.get(toId);

            nodeIdListCopy.add(toId);

            noReachNodeMap.remove(toId);

            if (recursiveCircle(nodeMap, toNode.getEdges(), nodeIdListCopy, noReachNodeMap)) {
                return true;
            }
        }

        return false;
    }


    /**
     * 关联分析图装换Map结构
     *
     * @param nodeList
     * @param blnReset 是否重置节点线数据
     * @return
     */
    private Map<String, AnalysisNode> getNodeMap(List<AnalysisNode> nodeList, boolean blnReset) {
        // With blnReset the nodes themselves are changed, so the caller's list sees the reset;
        // without it they are only indexed. Nodes sharing an id leave only the last one in the
        // map.
        Map<String, AnalysisNode> nodeMap = new HashMap<>();
        for (AnalysisNode node : nodeList) {
            if (blnReset) {
                node.setEdges(new ArrayList<>(8));
                node.setQueryJson("");
                node.setBlnStart(true);
            }

            nodeMap.put(node.getId(), node);

        }

        return nodeMap;
    }

    /**
     * 检查模型是否重名
     *
     * @param accountId     账号
     * @param analysisModel 关联分析模型
     * @throws Exception
     */
    @Override
    public void checkNameDuplicate(String accountId, String id, String modelNameReal, AnalysisModel analysisModel) throws Exception {

        //界面输入的忽略大小写的名称不为空
        if (Strings.isNotBlank(modelNameReal)) {
            // A non-blank modelNameReal replaces the model's name and skips the node-name check.
            // Add and modify pass null, so they always check node names as well.
            this.checkNameDuplicate(accountId, modelNameReal.toLowerCase(), id);
        } else {

            this.checkNameDuplicate(accountId, analysisModel.getName().toLowerCase(), id);


            //检查关联规则下节点名称是否重名

            List<AnalysisNode> nodes = analysisModel.getRules();
            //忽略大小写的节点名称
            List<String> nodeIgnoreCaseName = Lists.newArrayList();
            for (AnalysisNode node : nodes) {

                // Node names are compared in lowercase, so "Node1" and "node1" in one model fail
                // with 140010.
                this.checkAnalysisNodeNameDuplicate(nodeIgnoreCaseName.contains(node.getRulename().toLowerCase()));
                //忽略大小写的节点名称
                nodeIgnoreCaseName.add(node.getRulename().toLowerCase());
            }
        }
    }

    /**
     * 关联规则模型查找
     *
     * @param accountId
     * @param name
     * @param status
     * @param currentPage
     * @param pageSize
     * @return
     * @throws Exception
     */
    @Override
    public Page<AnalysisModel> filterByNameAndStatus(String accountId, String name, String status, int currentPage, int pageSize) throws Exception {

        // Filtering and paging are left to the DAO.
        Page<AnalysisModel> analysisModels = analysisModelDAO.filterByNameAndStatus(accountId, name, status, currentPage, pageSize);
        return analysisModels;
    }

    /**
     * 获取所有未删除的关联规则
     *
     * @param accountId
     * @return
     * @throws Exception
     */
    @Override
    public List<AnalysisModel> getAllAnalysisModels(String accountId) throws Exception {
        List<AnalysisModel> allAnalysisModels = analysisModelDAO.getAllAnalysisModels(accountId);
        return allAnalysisModels;
    }

    /**
     * The pattern admits ASCII letters and digits, the CJK ideograph range U+4E00 to U+9FA5, and _
     * . : ( ) & / \ -, with 50 as the length argument. A BaseException from the validator becomes
     * an HTTP 400 carrying its message.
     */
    private void checkName(String name, String message) throws HttpException {
        try {
            NameValidator.valid(name, "^[a-zA-Z0-9\u4e00-\u9fa5_.:()&/\\\\-]{0,}$", 50, message);
        } catch (BaseException e) {
            log.error("不符合规则", e);
            throw new HttpException(400, e.getMessage());
        }
    }

    /**
     * Throws when the expression is true, so callers pass the failure condition, such as
     * totalLength > 2000.
     */
    private void checkState(boolean expression, int messageCode) throws HttpException {
        if (expression) {
            throw new HttpException(400, messageCode);
        }
    }

    private void checkNode(String nodeName, String regex, int length, String name) throws HttpException {
        try {
            NameValidator.valid(nodeName, regex, length, name);
        } catch (BaseException e) {
            log.error("不符合规则", e);
            throw new HttpException(400, e.getMessage());
        }
    }

    /**
     * 关联分析初始化
     *
     * @param accountId
     * @param analysisModel 关联分析模型
     * @return AnalysisModel
     */

    private AnalysisModel buildAnalysisModel(AnalysisModel analysisModel, String accountId) {
        // A new model (null id) gets a random UUID with its hyphens kept, and one timestamp serves
        // as both creation and update time. updateTime is overwritten on every call.
        long date = System.currentTimeMillis();

        if (analysisModel.getId() == null) {
            analysisModel.setId(UUID.randomUUID().toString());
            analysisModel.setCreateTime(date);
        }
        // Only called; nothing it returns is kept.
        analysisSearchService.getSearchJson(analysisModel);

        analysisModel.setAccountId(accountId);
        analysisModel.setUpdateTime(date);

        return analysisModel;
    }

}
