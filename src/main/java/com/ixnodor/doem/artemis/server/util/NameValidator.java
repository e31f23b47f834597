package com.ixnodor.doem.artemis.server.util;

import com.ixnodor.doem.artemis.server.exception.BaseException;
import com.ixnodor.doem.artemis.server.response.ResultMap;

import org.apache.commons.lang3.StringUtils;

/**
 * 名称校验：非空、长度上限、字符规则
 */
public class NameValidator {

    /**
     * Rejects, in this order, a blank name, a name longer than maxLength characters and a name
     * that does not match regex. A null regex or a negative maxLength skips that check. The
     * message starts with label, the kind of object named (e.g. "告警源").
     */
    public static void valid(String name, String regex, int maxLength, String label) throws BaseException {
        if (StringUtils.isBlank(name)) {
            throw new BaseException(ResultMap.PARM_ERROR, label + "名称不能为空");
        }
        if (maxLength >= 0 && name.length() > maxLength) {
            throw new BaseException(ResultMap.PARM_ERROR, label + "名称长度不能超过" + maxLength + "个字符");
        }
        if (regex != null && !name.matches(regex)) {
            throw new BaseException(ResultMap.PARM_ERROR, label + "名称含有不允许的字符");
        }
    }
}
