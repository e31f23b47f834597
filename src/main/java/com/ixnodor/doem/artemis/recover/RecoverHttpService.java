/*
 * Client for a remote healing service whose base URL is read from the recover.website
 * configuration on every call. Both operations send accountId and userId as headers through
 * RecoverClientUtil, which signs the parameters. One fetches the list of available healings and
 * maps it to Healing objects; the other triggers one healing and passes its raw response back.
 */
package com.ixnodor.doem.artemis.recover;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixnodor.doem.artemis.boot.CommonConfigUtils;
import com.ixnodor.doem.artemis.boot.Config;
import com.ixnodor.doem.artemis.server.po.Healing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class RecoverHttpService {
    private static final Logger log = LoggerFactory.getLogger(RecoverHttpService.class);

    private static final String PATH_RECOVER_LIST
            = "/api/v1/automation/healing/list";

    private static final String PATH_RECOVER_TRIGGER
            = "/api/v1/automation/healing/trigger";


    /**
     * Returns an empty list, never null, when the request fails, the body can't be parsed as JSON,
     * or the code isn't 100000.
     */
    public List<Healing> getHealings(String accountId, String userId) {

        List<Healing> healingList = new ArrayList<>();
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("accountId", accountId);
        headerMap.put("userId", userId);
        Map<String, Object> map = new HashMap<>();

        String result = RecoverClientUtil.sendGetRequest(getRecoverWebsite() + PATH_RECOVER_LIST, map, headerMap);
        if(StringUtils.isEmpty(result)){
            return healingList;
        }
        JSONObject jsonObject;
        try {
            jsonObject = JSON.parseObject(result);
        } catch (JSONException e) {
            log.warn("healing list response is not JSON: {}", result);
            return healingList;
        }
        // Only code 100000 counts as success; the list sits in a nested data object, e.g.
        // {"code":100000,"data":{"data":[...]}}.
        if(jsonObject.getIntValue("code")==100000){
            JSONArray dataArr = jsonObject.getJSONObject("data").getJSONArray("data");
            for(int i=0;i<dataArr.size();i++){
                JSONObject jo = dataArr.getJSONObject(i);
                Healing healing = new Healing();
                healing.setHealingId(jo.getString("healingId"));
                healing.setHealingDescribe(jo.getString("healingDescribe"));
                healing.setHealingName(jo.getString("healingName"));
                // getIntValue yields 0 when healingVersion is absent.
                healing.setHealingVersion(jo.getIntValue("healingVersion"));
                healingList.add(healing);
            }
        }
        return healingList;
    }


    /**
     * All four values go out as query parameters alongside the signing fields. The result is the
     * raw body, the fixed 404 text, or null on failure, and is left for the caller to interpret.
     */
    public String trigger(String accountId, String userId, String callback, String healingId, String healingTarget, int healingVersion) {
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("accountId", accountId);
        headerMap.put("userId", userId);
        Map<String, Object> map = new HashMap<>();
        map.put("callback", callback);
        map.put("healingId", healingId);
        map.put("healingTarget", healingTarget);
        map.put("healingVersion", healingVersion);


        String result = RecoverClientUtil.sendGetRequest(getRecoverWebsite() + PATH_RECOVER_TRIGGER, map, headerMap);
        log.info("trigger:{}, result :{}", JSON.toJSONString(map), result);
        return result;

    }





    private static Config getConfig() {
        return CommonConfigUtils.getConf();
    }

    public static String getRecoverWebsite() {
        return getConfig().getString("recover.website");
    }


}
