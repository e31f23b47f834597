package com.ixnodor.doem.artemis.server.util.statistical;

import cn.hutool.core.bean.BeanUtil;

import com.ixnodor.doem.artemis.server.vo.ObjectIdentity;

import org.beetl.core.Template;

/**
 * Binds the variables of the statistical query templates (conf/query-template/*.tpl).
 */
public class StatisticalTemplateUtils {

    /**
     * workbench.tpl sees ${accountId} and each non-null property of the object identity under its
     * property name (metricLevel and the identity fields of that level).
     */
    public static void workbenchIncidentListTemplateBindParams(Template template, String accountId, ObjectIdentity objectIdentity) {
        template.binding(BeanUtil.beanToMap(objectIdentity, false, true));
        template.binding("accountId", accountId);
    }
}
