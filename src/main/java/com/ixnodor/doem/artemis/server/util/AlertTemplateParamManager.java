package com.ixnodor.doem.artemis.server.util;

import cn.hutool.core.io.resource.ResourceUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * 通知模板可用的参数：模板类型（通知方式 email、sms、wechat、dingtalk、welink）-> 有序的 参数名 -> 中文说明。
 * 参数名是 AssignVerticle 渲染模板时绑定的变量；alarm_* 只能写在 ${alarm_list} 之后的循环体中。
 */
public class AlertTemplateParamManager {
    private static final String TEMPLATE_PARAMS_FILE = "alert-template-params.json";

    /**
     * Keyed by template type, ignoring case, since a template's type is compared with the alarm
     * mode type case-insensitively. Empty until readTemplateParams runs at start-up.
     */
    public static Map<String, LinkedHashMap<String, String>> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /**
     * Loads the parameters from the class-path file; a missing or malformed file fails start-up.
     */
    public static void readTemplateParams() {
        String json = ResourceUtil.readStr(TEMPLATE_PARAMS_FILE, StandardCharsets.UTF_8);
        Map<String, LinkedHashMap<String, String>> params = JSON.parseObject(json,
                new TypeReference<LinkedHashMap<String, LinkedHashMap<String, String>>>() {
                }, Feature.OrderedField);
        Map<String, LinkedHashMap<String, String>> loaded = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        loaded.putAll(params);
        map = loaded;
    }
}
