/*
 * Builds an audit record for a user's operation and passes it to LogCollectUtil.printLog. The
 * operation counts as successful exactly when exceptionMsg is null.
 */
package com.ixnodor.doem.artemis.server.util;

import com.alibaba.fastjson.JSON;
import com.ixnodor.cwop.log.LogCollectUtil;
import com.ixnodor.cwop.log.LogInfoDTO;
import com.ixnodor.cwop.log.enums.OperateEnum;
import com.ixnodor.doem.artemis.server.po.User;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditLogUtil {

    private static final Logger log = LoggerFactory.getLogger(AuditLogUtil.class);

    public static void printAuditLog(User user, String userIp, String module, OperateEnum operateEnum,
                                     String URI, String operateDescription, String exceptionMsg, Map<String,Object> paramMap) {
        String paramsJSON = null;
        try {
            paramsJSON = JSON.toJSONString(paramMap);
            Boolean result = exceptionMsg == null;
            // The description is the user's name, then operateDescription, then 成功 on success or
            // 失败 on failure.
            String description = user.getName() + operateDescription + (result ? "成功" : "失败");
            // The record holds the caller's userIp together with this server's host name and local
            // IP from IPUtil, stamped with the current time in milliseconds.
            LogInfoDTO logInfoDTO = new LogInfoDTO(user.getId(),user.getUserAlias(),user.getAccountId(),userIp,
                    IPUtil.getHostName(),IPUtil.getLocalIp(),module, operateEnum.name(),URI,description,System.currentTimeMillis(),
                    paramsJSON,result, exceptionMsg);
            LogCollectUtil.printLog(logInfoDTO);
        } catch (Exception e) {
            // Any exception, such as from a null user or paramMap serialization, is logged and not
            // rethrown to the caller.
            log.error("#%&print_audit_log#%&print audit log occured exception.", e);
        }
    }
}
