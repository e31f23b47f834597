/*
 * Fetches work-order data from a remote order service over HTTP for one account and user. Both
 * calls put accountId and userId into request headers, time and log the round trip, and accept a
 * reply only when its JSON body carries code 100000, the same value as ResultMap.SUCCESS.
 * getExistOrderId posts the caller's ID payload and returns the IDs that come back, while
 * getModelList issues a GET and returns the data array as text. The target URLs are rebuilt on
 * every call from the dosm.order.host setting.
 */
package com.ixnodor.doem.artemis.server.order;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixnodor.doem.artemis.boot.CommonConfigUtils;
import com.ixnodor.doem.artemis.server.util.RequestCilentUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class OrderHttpService {
    private static final Logger log = LoggerFactory.getLogger(OrderHttpService.class);
    public static final String ORDER_ID_API = "/api/v1/dosm_activiti/workOrder/listByIds";

    public static final String ORDER_LIST_API = "/api/v1/dosm_activiti/model/definition/simpleModel/list?language=zh&type=FAULT";

    /**
     * orderIdStr is sent unchanged as the POST body. Any failure leaves the set empty, so an empty
     * result can mean either no matches or a failed request; duplicate IDs in the reply collapse
     * into one entry.
     */
    public Set<String> getExistOrderId(String accountId, String userId, String orderIdStr) {
        Set<String> orderIdSet = new HashSet<>();
        Map<String, String> header = new HashMap<>();
        header.put("accountId", accountId);
        header.put("userId", userId);
        log.info("#%&order_http#%&根据id查询工单列表开始，请求参数：[header:{}]", JSON.toJSONString(header));
        long beforeTimestamp = System.currentTimeMillis();
        Map<String, Object> result = RequestCilentUtil.sendPostRequest(getOrderIdUrl(), header, orderIdStr);
        log.info("#%&order_http#%&根据id查询工单列表结束，返回结果：{}, 共花费时间：{}ms", JSON.toJSONString(result), System.currentTimeMillis() - beforeTimestamp);
        // Appending an empty string turns httpCode into text whatever its type, so a numeric 200
        // and a string "200" both pass, and a missing code becomes "null" and fails.
        if (result != null && "200".equals(result.get("httpCode") + "")) {
            JSONObject jo = JSON.parseObject(result.get("responseBody").toString());
            // fastjson's getIntValue gives 0 when code is absent, so such replies are treated as
            // failures.
            if (jo.getIntValue("code") == 100000) {
                JSONArray joArr = jo.getJSONArray("data");
                for (int i = 0; i < joArr.size(); i++) {
                    orderIdSet.add(joArr.getJSONObject(i).getString("id"));
                }
            }
        }
        return orderIdSet;
    }

    public String getModelList(String accountId, String userId) {
        Map<String, String> header = new HashMap<>();
        header.put("accountId", accountId);
        header.put("userId", userId);
        long beforeTimestamp = System.currentTimeMillis();
        log.info("#%&order_http#%&查询工单模板列表开始，请求参数：[header:{}]", JSON.toJSONString(header));
        String result = RequestCilentUtil.sendGetRequest(getOrderListUrl(), null, header);
        log.info("#%&order_http#%&查询工单模板列表结束，返回结果：{}, 共花费时间：{}ms", JSON.toJSONString(result), System.currentTimeMillis() - beforeTimestamp);
        // The method returns an empty string for an empty reply, a body that is not JSON, or any
        // code other than 100000. On success the data array is serialized again, so a reply whose
        // data is [{"id":"a"}] returns that same text.
        if (StringUtils.isNotEmpty(result)) {
            JSONObject jo;
            try {
                jo = JSON.parseObject(result);
            } catch (JSONException e) {
                log.warn("order model list response is not JSON: {}", result);
                return "";
            }
            if (jo.getIntValue("code") == 100000) {
                return jo.getJSONArray("data").toJSONString();
            }
        }
        return "";
    }

    public static String getOrderIdUrl(){
        // When dosm.order.host is not configured the URL is the empty string. The host is joined
        // directly to a path that starts with a slash, so a host ending in a slash would produce a
        // double slash.
        return CommonConfigUtils.getConf().hasPath("dosm.order.host") ? CommonConfigUtils.getConf().getString("dosm.order.host") + ORDER_ID_API : "";
    }

    public static String getOrderListUrl() {
        return CommonConfigUtils.getConf().hasPath("dosm.order.host") ? CommonConfigUtils.getConf().getString("dosm.order.host") + ORDER_LIST_API : "";
    }
}
