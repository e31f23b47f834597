package com.ixnodor.doem.artemis.server.service;

import com.ixnodor.doem.artemis.server.po.MergeRule;

import java.util.Map;

/**
 * Same two operations as AiRootService, except that processMsg here is given the message and its
 * merge rule.
 */
public interface AiMergeService {

    /**
     * 调用AI根因算法
     *
     * @param message 消息
     * @param mergeRule 规则
     * @return 成功标识
     */
    boolean processMsg(Map<String, Object> message, MergeRule mergeRule);

    /**
     * 接收消息 分组之后的结果
     */
    void processAlgorithmResult(String result);
}
