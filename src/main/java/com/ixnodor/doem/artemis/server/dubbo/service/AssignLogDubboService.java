/*
 * Declares one remote operation: accept a notification delivery callback and return a response
 * saying whether it was recorded.
 */
package com.ixnodor.doem.artemis.server.dubbo.service;

import com.ixnodor.doem.artemis.server.dubbo.vo.LanXinCallBack;
import com.ixnodor.doem.artemis.server.dubbo.vo.LanXinResponse;

/**
 * 通知投递日志回调接口
 */
public interface AssignLogDubboService {

    LanXinResponse dealCallBackResult(LanXinCallBack lanXinCallBack) throws Exception;
}
