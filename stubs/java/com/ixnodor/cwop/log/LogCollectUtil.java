// Stand-in for the audit-log collection library (cwop), which no registry serves; written from the callers
// in com.ixnodor.doem.artemis only. It writes each audit record as one JSON line to the log.
package com.ixnodor.cwop.log;

import com.alibaba.fastjson.JSON;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogCollectUtil {

    private static final Logger log = LoggerFactory.getLogger(LogCollectUtil.class);

    private LogCollectUtil() {
    }

    /** Writes one audit record as JSON to this class's logger. */
    public static void printLog(LogInfoDTO logInfo) {
        log.info("audit {}", JSON.toJSONString(logInfo));
    }
}
