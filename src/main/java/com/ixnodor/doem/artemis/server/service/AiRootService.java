package com.ixnodor.doem.artemis.server.service;

/**
 * processMsg takes no arguments here, so its input cannot come from the caller.
 */
public interface AiRootService {

    /**
     * 调用AI根因算法
     *
     * @return 成功标识
     */
    boolean processMsg();

    /**
     * 接收消息 分组之后的结果
     */
    void processAlgorithmResult(String result);
}
