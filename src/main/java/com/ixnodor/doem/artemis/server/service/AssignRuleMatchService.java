package com.ixnodor.doem.artemis.server.service;

import com.ixnodor.doem.artemis.server.po.AssignRule;

import java.util.List;
import java.util.Map;

/**
 * @description 云派单匹配算法
 */
public interface AssignRuleMatchService {

    /**
     * 只要消息匹配到了一个规则, 就代表这个消息满足流转
     *
     * @param userId   用户Id
     * @param appKey   AppKey
     * @param content  消息内容
     * @return 匹配到的流转规则
     */
    public List<AssignRule> matchAssignRules(String userId, String appKey, Map<String, Object> content);

    /**
     * 优先级可自定义
     *
     * @param assignRules 云派单规则集合
     * @param content     消息内容
     * @return 匹配到的流转规则
     */
    public List<AssignRule> matchAssignRules(String userId, List<AssignRule> assignRules, Map<String, Object> content);

    /**
     * 匹配流转规则
     *
     * @param userId   用户id
     * @param content  消息内容
     * @param rule     规则
     * @return boolean
     * @throws Exception
     */
    public boolean matchCriteria(String userId, Map<String, Object> content, AssignRule rule) throws Exception;
}
