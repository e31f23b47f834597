package com.ixnodor.doem.artemis.server.util;

import cn.hutool.core.date.DateUtil;

import java.util.Date;

import org.beetl.core.Context;
import org.beetl.core.Function;

/**
 * Beetl function converttime(ms): renders epoch milliseconds (a number or numeric text) as
 * yyyy-MM-dd HH:mm:ss. A null argument renders as null.
 */
public class ConvertTime implements Function {

    @Override
    public Object call(Object[] paras, Context ctx) {
        Object time = paras[0];
        if (time == null) {
            return null;
        }
        return DateUtil.formatDateTime(new Date(Long.parseLong(time.toString())));
    }
}
