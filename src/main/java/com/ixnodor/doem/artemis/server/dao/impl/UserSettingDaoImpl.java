/*
 * Stores and looks up per-user settings in an Elasticsearch index, keyed by a document id made by
 * joining account id, user id and genre with hyphens. saveUserSetting writes that id into the
 * entity before saving. getUserSetting rebuilds the same id and runs a term query on it, so both
 * methods must join the parts in the same order.
 */
package com.ixnodor.doem.artemis.server.dao.impl;

import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixnodor.doem.artemis.server.constant.ESIndex;
import com.ixnodor.doem.artemis.server.constant.column.UserSettingColumn;
import com.ixnodor.doem.artemis.server.dao.UserSettingDao;
import com.ixnodor.doem.artemis.server.po.UserSetting;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.springframework.stereotype.Repository;

/**
 * UserSetting DAO实现
 */
@Repository
public class UserSettingDaoImpl extends RestBaseDAOImpl<UserSetting> implements UserSettingDao {
    @Override
    public boolean saveUserSetting(UserSetting userSetting) throws Exception {
        // For example, account "a1", user "u2" and genre "g" give the id "a1-u2-g", so saving the
        // same triple again targets the same id.
        String id = StrUtil.join("-", userSetting.getAccountId(), userSetting.getUserId(), userSetting.getGenre());
        userSetting.setId(id);
        return this.save(ESIndex.USER_SETTING.getIndexName(), ESIndex.USER_SETTING.getType(), userSetting);
    }

    @Override
    public UserSetting getUserSetting(String accountId, String userId, String genre) throws Exception {
        BoolQueryBuilder boolQueryBuilder = new BoolQueryBuilder();
        // This must match the id format in saveUserSetting, or saved settings will not be found.
        String id = StrUtil.join("-", accountId, userId, genre);
        TermQueryBuilder idTermQueryBuilder = new TermQueryBuilder(UserSettingColumn.id.name(), id);
        boolQueryBuilder.must(idTermQueryBuilder);

        JSONObject queryObject = new JSONObject();
        // The builder's toString yields the query JSON, which is parsed and wrapped under a
        // "query" key to form the request body sent to selectByQuery.
        queryObject.put("query", JSON.parseObject(boolQueryBuilder.toString()));
        List<UserSetting> userSettings = this.selectByQuery(ESIndex.USER_SETTING.getIndexName(), ESIndex.USER_SETTING.getType(), queryObject.toJSONString());
        // Only the first hit is returned. When nothing matches, a default setting with an empty
        // column list and empty search and refresh strings is returned rather than null.
        if (CollectionUtils.isNotEmpty(userSettings)) {
            return userSettings.get(0);
        } else {
            UserSetting userSetting = new UserSetting();
            userSetting.setColumn(new ArrayList<>());
            userSetting.setSearch("");
            userSetting.setRefresh("");
            return userSetting;
        }
    }
}
