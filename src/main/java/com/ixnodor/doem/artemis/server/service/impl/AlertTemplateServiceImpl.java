/*
 * Manages alert templates per account: saving with a name-uniqueness check and generated ids,
 * fetching, deleting only disabled templates, listing with in-memory paging, toggling the enabled
 * flag, and building confirmation text before a disable or delete. Template records are read and
 * written through AlertTemplateDAO, keyed by account and template id. saveTemplate calls
 * checkNameDuplicate before it touches any field. Column metadata for a template type comes from
 * the static map in AlertTemplateParamManager, and ckeckUsed asks AssignRuleDAO which rules
 * reference a template.
 */
package com.ixnodor.doem.artemis.server.service.impl;

import com.alibaba.fastjson.JSON;
import com.ixnodor.doem.artemis.server.dao.AlertMsgDataDAO;
import com.ixnodor.doem.artemis.server.dao.AlertTemplateDAO;
import com.ixnodor.doem.artemis.server.dao.AssignRuleDAO;
import com.ixnodor.doem.artemis.server.exception.BaseException;
import com.ixnodor.doem.artemis.server.po.AlertTemplate;
import com.ixnodor.doem.artemis.server.po.AssignRule;
import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.service.AlertTemplateService;
import com.ixnodor.doem.artemis.server.util.AlertTemplateParamManager;
import com.ixnodor.doem.artemis.server.vo.AlertTemplateEnabled;
import com.ixnodor.doem.artemis.server.vo.SimpleAlertTemplateVO;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

/**
 * 模板业务处理类
 */
@Service
@Primary
public class AlertTemplateServiceImpl implements AlertTemplateService {

    private static final Logger log = LoggerFactory.getLogger(AlertTemplateServiceImpl.class);
    @Autowired
    private AlertTemplateDAO alertTemplateDAO;

    @Autowired
    private AssignRuleDAO assignRuleDAO;
    @Autowired
    private AlertMsgDataDAO alertMsgDataDAO;

    /**
     * Fixed set of seven lowercase key names, filled once in the static block below and shared by
     * all instances.
     */
    private static Set<String> keySet;

    static {
        keySet = new HashSet<String>();
        keySet.add("alertsourceid");
        keySet.add("accountid");
        keySet.add("md5value");
        keySet.add("id");
        keySet.add("timestamp");
        keySet.add("createtime");
        keySet.add("level");
    }


    /**
     * A non-empty template id means an update, which refreshes only updatedTime. A null or empty
     * id means a new template: it gets both timestamps and a 32-character id made from a random
     * UUID with its hyphens removed. The account id is always overwritten with the caller's, and
     * id is copied from templateId before the save.
     */
    @Override
    public void saveTemplate(String accountId, AlertTemplate alertTemplate) throws Exception {

        // checkNameDuplicate returns true when the name is free, so a false result rejects the
        // save before any field changes.
        if (!checkNameDuplicate(accountId, alertTemplate.getTemplateName(), alertTemplate.getTemplateId())) {
            throw new BaseException(100001, "模板名称重复");
        }
        if (!"".equals(alertTemplate.getTemplateId()) && alertTemplate.getTemplateId() != null) {
            alertTemplate.setUpdatedTime(System.currentTimeMillis());
        } else {
            alertTemplate.setCreatedTime(System.currentTimeMillis());
            alertTemplate.setUpdatedTime(System.currentTimeMillis());
            alertTemplate.setTemplateId(UUID.randomUUID().toString().replaceAll("-", ""));
            log.info("#%&template_info#%&alertTemplate:{}", JSON.toJSONString(alertTemplate));
        }
        alertTemplate.setAccountId(accountId);
        alertTemplate.setId(alertTemplate.getTemplateId());
        alertTemplateDAO.save(alertTemplate);


    }

    @Override
    public AlertTemplate detailTemplate(String accountId, String templateId) throws Exception {
        // Any DAO exception is logged and swallowed, so callers get null both for a missing
        // template and for a failed lookup.
        try {
            AlertTemplate alertTemplate = alertTemplateDAO.get(accountId, templateId);
            return alertTemplate;
        } catch (Exception e) {
            log.error("#%&template_error#%&get TemplateInfo error {}", ExceptionUtils.getMessage(e));
        }
        return null;
    }

    /**
     * The template must exist under this account and must not be enabled (enabled == 1). The
     * account check comes from the get; the delete itself is keyed by templateId alone.
     */
    @Override
    public void deleteTemplate(String accountId, String templateId) throws Exception {

        AlertTemplate alertTemplate = alertTemplateDAO.get(accountId, templateId);

        if (alertTemplate == null) {
            throw new BaseException(100001, "模板不存在");
        }
        if (alertTemplate.getEnabled() == 1) {
            throw new BaseException(100001, "模板是启动状态，不能删除");
        }

        alertTemplateDAO.delete(templateId);


    }

    /**
     * The whole filtered result is loaded and paged in memory. Example: 25 templates with pageSize
     * 10 give totalPage 3. Page 2 takes indexes 10 to 20, and page 3, the last, ends at totalCount
     * and takes 20 to 25.
     */
    @Override
    public Page<SimpleAlertTemplateVO> listTemplate(String accountId, Integer currentPage, Integer pageSize, String name, String type) throws BaseException {

        List<AlertTemplate> alertTemplateList = alertTemplateDAO.selectAlertTemplatesByName(accountId, name, type);
        List<SimpleAlertTemplateVO> simpleAlertTemplateVOList = Lists.newArrayList();
        for (AlertTemplate alertTemplate : alertTemplateList) {

            simpleAlertTemplateVOList.add(new SimpleAlertTemplateVO(alertTemplate));
        }
        Page<SimpleAlertTemplateVO> pageResult = new Page<>(currentPage, pageSize);
        int totalCount = simpleAlertTemplateVOList.size();
        int totalPage = totalCount / pageSize + 1;
        int beginIndex = pageSize * (currentPage - 1);
        int endIndex = currentPage == totalPage ? totalCount : pageSize * currentPage;
        List<SimpleAlertTemplateVO> list = simpleAlertTemplateVOList.subList(beginIndex, endIndex);
        pageResult.setList(list);
        pageResult.getPagination().setTotalCount(totalCount);

        return pageResult;
    }

    /**
     * Each entry of the type's ordered parameter map becomes its own single-entry map, so the list
     * keeps the LinkedHashMap order. An unknown type yields a null map; the exception that follows
     * is logged and null is returned.
     */
    @Override
    public List<Map<String, String>> getAlertTemplateColumns(String accountId, String type) {
        try {

            List<Map<String, String>> result = Lists.newArrayList();
            LinkedHashMap<String, String> paramsMap = AlertTemplateParamManager.map.get(type);
            for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
                Map<String, String> map = Maps.newHashMap();
                map.put(entry.getKey(), entry.getValue());
                result.add(map);
            }

            return result;
        } catch (Exception e) {

            log.error("#%&template_error#%&获取模板参数出现异常:{}", ExceptionUtils.getStackTrace(e));
        }
        return null;
    }

    /**
     * Returns an empty list rather than null when the DAO finds nothing.
     */
    @Override
    public List<SimpleAlertTemplateVO> listAllTemplateByType(String accountId, String type) throws Exception {
        List<AlertTemplate> alertTemplates = alertTemplateDAO.listAllTemplateByType(accountId, type);
        if (CollectionUtils.isNotEmpty(alertTemplates)) {
            List<SimpleAlertTemplateVO> result = Lists.newArrayList();
            alertTemplates.stream().forEach(template -> result.add(new SimpleAlertTemplateVO(template)));
            return result;
        }
        return Lists.newArrayList();
    }

    /**
     * Returns false without writing when the stored flag already equals the requested one, and
     * true after saving a changed flag.
     */
    @Override
    public boolean enabledTemplate(String accountId, AlertTemplateEnabled enabled) throws Exception {
        String alertTemplateId = enabled.getTemplateId();

        AlertTemplate alertTemplate = alertTemplateDAO.get(accountId, alertTemplateId);

        if (alertTemplate.getEnabled() == enabled.getEnabled()) {
            return false;
        }
        alertTemplate.setEnabled(enabled.getEnabled());
        alertTemplateDAO.save(alertTemplate);

        return true;
    }

    /**
     * True means the name may be used. Without a template id, any match rejects the name. With an
     * id, a count of 1 passes and 2 or more fail.
     */
    @Override
    public boolean checkNameDuplicate(String accountId, String name, String templateId) {

        int count = alertTemplateDAO.getByRuleName(accountId, templateId, name);
        if (Strings.isBlank(templateId)) {
            if (count > 0) {
                return false;
            }
        } else if (count > 1) {
            return false;
        }

        return true;
    }

    /**
     * Builds the confirmation prompt. A type of "enable" selects the disable wording and any other
     * value selects the delete wording. When assignment rules reference the template, their names
     * are joined with commas into the prompt. A missing template throws 100001.
     */
    @Override
    public String ckeckUsed(String accountId, String type, String templateId) throws Exception {
        String checkResult = "";
        AlertTemplate alertTemplate = alertTemplateDAO.get(accountId, templateId);
        if (alertTemplate == null) {
            throw new BaseException(100001, "模板不存在");
        }
        List<AssignRule> assignRules = assignRuleDAO.listByTemplate(accountId, templateId);
        if (CollectionUtils.isNotEmpty(assignRules)) {

            // The HashSet drops repeated rule names, so the joined order is not fixed.
            Set<String> assignName = new HashSet<>();
            assignRules.stream().forEach(assignRule -> {
                assignName.add(assignRule.getName());
            });
            if (type.equals("enable")) {
                checkResult = "正被【" + String.join(",", assignName) + "】处置策略使用，暂停会影响正常接收告警消息，是否暂停";
            } else {
                checkResult = "正被【" + String.join(",", assignName) + "】处置策略使用，删除会影响正常接收告警消息，是否删除";
            }
        } else {
            if (type.equals("enable")) {
                checkResult = "停用会导致此模板失效，是否确认停用";
            } else {
                checkResult = "您确定要删除【" + alertTemplate.getTemplateName() + "】吗";
            }
        }

        return checkResult;
    }
}
