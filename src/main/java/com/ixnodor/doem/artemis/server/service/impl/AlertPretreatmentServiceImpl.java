/*
 * Manages alert pretreatment rules that belong to one account: create, update, delete, status
 * changes and JSON import/export. It also picks the started rules linked to an alert source and
 * evaluates nested filter criteria against an alert's field map. Lookups by id go through
 * getAlertPretreatment, which returns null for a rule owned by another account. Modify, delete and
 * status change turn that null into error 141015. Create and update both go through
 * alertPretreatmentDAO.save. A new or modified rule is always left STOPPED until its status is
 * changed.
 */
package com.ixnodor.doem.artemis.server.service.impl;

import com.alibaba.fastjson.JSON;
import com.ixnodor.doem.artemis.server.cache.guava.AlertSourceCaffeineCache;
import com.ixnodor.doem.artemis.server.constant.Condition;
import com.ixnodor.doem.artemis.server.constant.Operator;
import com.ixnodor.doem.artemis.server.constant.StatusEnum;
import com.ixnodor.doem.artemis.server.dao.AlertPretreatmentDAO;
import com.ixnodor.doem.artemis.server.exception.BaseException;
import com.ixnodor.doem.artemis.server.exception.HttpException;
import com.ixnodor.doem.artemis.server.po.AlertSource;
import com.ixnodor.doem.artemis.server.po.Criteria;
import com.ixnodor.doem.artemis.server.po.Page;
import com.ixnodor.doem.artemis.server.po.User;
import com.ixnodor.doem.artemis.server.po.alertpretreatment.AlertPretreatment;
import com.ixnodor.doem.artemis.server.po.alertpretreatment.vo.AlertPretreatmentVo;
import com.ixnodor.doem.artemis.server.service.AlertPretreatmentService;
import com.ixnodor.doem.artemis.server.service.UserService;
import com.ixnodor.doem.artemis.server.util.FileUtils;
import com.ixnodor.doem.artemis.server.util.NameValidator;
import com.ixnodor.doem.artemis.server.util.ShortUUID;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
@Primary
public class AlertPretreatmentServiceImpl implements AlertPretreatmentService {
	private static final Logger log = LoggerFactory.getLogger(AlertPretreatmentServiceImpl.class);

	@Autowired
	private UserService userService;

	@Autowired
	private AlertPretreatmentDAO alertPretreatmentDAO;

    @Autowired
    private AlertSourceCaffeineCache alertSourceCaffeineCache;

	@Override
	public String addAlertPretreatment(String accountId, AlertPretreatment alertPretreatment) throws Exception {
        // The name is validated before the object is changed. The id is null because the rule has
        // no record yet.
        checkName(accountId, alertPretreatment.getName(), null);
        Date createTime = new Date();
        alertPretreatment.setAccountId(accountId);
		// A new short id is always assigned, so any id sent with the request is replaced.
		alertPretreatment.setId(ShortUUID.generate());
		alertPretreatment.setName(alertPretreatment.getName().trim());
        // A trimmed, lower-cased copy is kept next to the name: " Disk.Alert " becomes name
        // "Disk.Alert" and ignoreCaseName "disk.alert".
        alertPretreatment.setIgnoreCaseName(alertPretreatment.getName().trim().toLowerCase());
        alertPretreatment.setStatus(StatusEnum.STOPPED.toString());
        alertPretreatment.setCreatedTime(createTime);
		alertPretreatment.setUpdatedTime(createTime);
        // New rules start at version 1, with created and updated times equal.
        alertPretreatment.setVersion(1);
        alertPretreatmentDAO.save(alertPretreatment);
        return alertPretreatment.getId();
	}

    @Override
    public void checkName(String accountId, String name, String id) throws Exception {
        try {
            NameValidator.valid(name, "^[a-zA-Z0-9\u4e00-\u9fa5_.:()&/\\\\-]{0,}$", 100, "告警预处理规则");
        } catch (BaseException e) {
            throw new HttpException(400, 141005);
        }

        int count = alertPretreatmentDAO.getCountByRuleName(accountId, id, name);
        // Any positive count of rules with this name in the account is treated as a duplicate
        // (code 141006).
        if (count > 0) {
            log.error("#%&alert_pretreatment_error#%&alert_pretreatment ----> name duplicate!!");
            throw new HttpException(400, 141006);
        }
    }

    @Override
	public Page<AlertPretreatment> listAlertPretreatments(String accountId, String status,
			int currentPage, int pageSize, String queryName) throws Exception {
		Page<AlertPretreatment> alertPretreatments = alertPretreatmentDAO.listAlertPretreatments(accountId, status, currentPage, pageSize, queryName);
		return alertPretreatments;
	}

	@Override
	public AlertPretreatment getAlertPretreatment(String accountId, String id) throws Exception {
        AlertPretreatment alertPretreatment = alertPretreatmentDAO.getAlertPretreatment(id);
        // A rule owned by another account is reported as null, the same as a missing rule.
        if (alertPretreatment != null && !StringUtils.equals(accountId, alertPretreatment.getAccountId())) {
            return null;
        }
        return alertPretreatment;
	}

	@Override
	public void modifyAlertPretreatment(String accountId,AlertPretreatment alertPretreatment) throws Exception {
        AlertPretreatment oldAlertPretreatment = getAlertPretreatment(accountId, alertPretreatment.getId());
        if (oldAlertPretreatment == null) {
            log.info("#%&AlertPretreatment_info#%&modifyAlertPretreatment : AlertPretreatment is not exist");
            throw new HttpException(400, 141015);
        }
        // Names are compared exactly before trimming, so "abc " against "abc" counts as a change
        // and runs checkName.
        boolean isNameChange = !oldAlertPretreatment.getName().equals(alertPretreatment.getName());
        if (isNameChange) {
            checkName(accountId, alertPretreatment.getName(), null);
        }
        alertPretreatment.setAccountId(accountId);
        alertPretreatment.setName(alertPretreatment.getName().trim());
        alertPretreatment.setIgnoreCaseName(alertPretreatment.getName().trim().toLowerCase());
        alertPretreatment.setUpdatedTime(new Date());
		// Creation time, creator and creatorId are taken from the stored record, so the values
		// sent for them are overwritten.
		alertPretreatment.setCreatedTime(oldAlertPretreatment.getCreatedTime());
		alertPretreatment.setCreator(oldAlertPretreatment.getCreator());
		alertPretreatment.setCreatorId(oldAlertPretreatment.getCreatorId());
        // Every edit stops the rule and raises the version by one, for example from 3 to 4.
        alertPretreatment.setStatus(StatusEnum.STOPPED.toString());
		alertPretreatment.setVersion(oldAlertPretreatment.getVersion() + 1);
		alertPretreatmentDAO.save(alertPretreatment);
	}

	@Override
	public void deleteAlertPretreatment(String accountId, String id) throws Exception {
        AlertPretreatment alertPretreatment = getAlertPretreatment(accountId, id);
        if (alertPretreatment == null) {
            log.info("#%&alertPretreatment_info#%&deletealertPretreatment : alertPretreatment is not exist");
            throw new HttpException(400, 141015);
        }
        alertPretreatmentDAO.delete(id);
	}

	@Override
	public void modifyAlertPretreatmentStatus(String accountId, String id, String status, String userId) throws Exception {
		AlertPretreatment alertPretreatment = getAlertPretreatment(accountId, id);
        if (alertPretreatment == null) {
            log.info("#%&alertPretreatment_info#%&modifyAlertPretreatmentStatus : alertPretreatment is not exist");
            throw new HttpException(400, 141015);
        }
        // Setting a rule to the status it already has is rejected, using an exact string
        // comparison.
        if (status.equals(alertPretreatment.getStatus())) {
            throw new HttpException("status has already been "+status+"!");
        }
        // The acting user's name is recorded as the modifier.
        User user = userService.doGetUser(accountId, userId);
        alertPretreatment.setModifier(user.getName());
        alertPretreatment.setModifierId(userId);
        alertPretreatment.setStatus(status);
        alertPretreatment.setUpdatedTime(new Date());
        alertPretreatmentDAO.save(alertPretreatment);
    }

    @Override
    public List<AlertPretreatment> matchAlertPretreatment(String accountId, String id) {
        // The alert source comes from the Caffeine cache. Only rules listed in its pretreatmentIds
        // and in STARTED status are returned, filtered by account in the DAO. Otherwise the method
        // returns a new empty list.
        AlertSource alertSource = alertSourceCaffeineCache.get(id);
        if (CollectionUtils.isNotEmpty(alertSource.getPretreatmentIds())) {
            return alertPretreatmentDAO.listAlertPretreatments(accountId, alertSource.getPretreatmentIds().toArray(new String[0]), StatusEnum.STARTED);
        }else {
            return new ArrayList<>();
        }
	}

    /**
     *  判断当前收到的告警是否满足预处理规则的过滤条件
     * @param alertMessageMap 当前收到的告警信息（key：告警字段名，value：告警字段值）
     * @param criteria 过滤条件
     * @return true：满足过滤条件，false：不满足过滤条件
     */
    @Override
    public boolean judgeMatchCriteria(Map<String, Object> alertMessageMap, Criteria criteria) {
        // A null criteria means there is no filter, so every alert matches.
        if (criteria == null) {
            return true;
        }
        return analyseCriteria(alertMessageMap, criteria);
    }

    /**
     * 递归计算过滤条件：有子条件时按条件组合子结果，否则按操作符计算
     * @param alertMessageMap 当前收到的告警信息（key：告警字段名，value：告警字段值）
     * @param criteria 过滤条件
     * @return true：满足过滤条件，false：不满足过滤条件
     */
    private boolean analyseCriteria(Map<String, Object> alertMessageMap, Criteria criteria) {
        // A node with no children and a blank operator falls through to true.
        boolean result = true;
        String operatorString = criteria.getOperator();
        List<Criteria> criteriaList = criteria.getCriterias();
        if (CollectionUtils.isNotEmpty(criteriaList)) {
            // The condition name is lower-cased before Condition.valueOf, so "AND" looks up the
            // constant "and". Every child is evaluated into a list of booleans first, then
            // Condition.calcResult combines the list.
            result = Condition.valueOf(criteria.getCondition().toLowerCase()).calcResult(criteria.getCriterias()
                    .stream()
                    .map(cr -> analyseCriteria(alertMessageMap, cr))
                    .collect(Collectors.toList()));
        }else if (StringUtils.isNotBlank(operatorString)) {
            // Leaf node: the lower-cased operator is the key into Operator.operatorMaps, and that
            // operator checks the alert's fields against this criteria.
            result = Operator.operatorMaps.get(operatorString.toLowerCase()).calcResult(alertMessageMap, criteria);
        }
        return result;
    }

    @Override
    public void exportAlertPretreatmentTemplate(HttpServletResponse response, String accountId, String[] templateIds, String queryName, String status) throws Exception {
        // The status string becomes a StatusEnum and is passed to the DAO together with the
        // selected ids.
        StatusEnum statusEnum = StatusEnum.getStatusEnum(status);
        List<AlertPretreatment> alertPretreatmentList = alertPretreatmentDAO.listAlertPretreatments(accountId, templateIds, statusEnum);
        List<AlertPretreatmentVo> downloadAlertPretreatmentList = Lists.newArrayList();
        for (AlertPretreatment alertPretreatment : alertPretreatmentList) {
            AlertPretreatmentVo alertPretreatmentVo = new AlertPretreatmentVo();
            // Commons BeanUtils takes the destination first. Properties with matching names are
            // copied from the rule into the export object.
            BeanUtils.copyProperties(alertPretreatmentVo, alertPretreatment);
            downloadAlertPretreatmentList.add(alertPretreatmentVo);
        }
        String alertPretreatment =  JSON.toJSONString(downloadAlertPretreatmentList);
        log.info("Export file content :{}", alertPretreatment);
        // The export is one JSON array, written to a file named with a random UUID.
        FileUtils.exportTxtFild(response, UUID.randomUUID().toString(), alertPretreatment);
    }

    @Override
    public void importAlertPretreatmentTemplate(HttpServletResponse response, String accountId, String userId, MultipartFile file) throws Exception {
        String fileContent = FileUtils.parseFile2String(file);
        log.info("Import file content:{}", fileContent);
        // The file must hold a JSON array of AlertPretreatmentVo objects.
        List<AlertPretreatmentVo> alertPretreatmentList = JSON.parseArray(fileContent, AlertPretreatmentVo.class);
        for (AlertPretreatmentVo alertPretreatmentVo : alertPretreatmentList) {
            AlertPretreatment alertPretreatment = new AlertPretreatment();
            BeanUtils.copyProperties(alertPretreatment, alertPretreatmentVo);
            // Each item is checked on its own with the id from the file. An exception on any item
            // stops the loop, so later items are not processed.
            checkName(accountId, alertPretreatment.getName(), alertPretreatment.getId());
            AlertPretreatment stored = alertPretreatmentDAO.getAlertPretreatment(alertPretreatment.getId());
            // An id that exists under another account is rejected. A new id, or one owned by this
            // account, is saved with the id from the file.
            if (stored != null && !StringUtils.equals(accountId, stored.getAccountId())) {
                throw new HttpException(400, 141015);
            }
            alertPretreatment.setAccountId(accountId);
            // The user is looked up for each item, and the importing user becomes both creator and
            // modifier. Status and version stay as copied from the file.
            User user = userService.doGetUser(accountId, userId);
            alertPretreatment.setCreator(user.getName());
            alertPretreatment.setCreatorId(userId);
            alertPretreatment.setModifier(user.getName());
            alertPretreatment.setModifierId(userId);
            alertPretreatment.setCreatedTime(new Date());
            alertPretreatment.setUpdatedTime(new Date());
            alertPretreatmentDAO.save(alertPretreatment);
        }
    }


}
