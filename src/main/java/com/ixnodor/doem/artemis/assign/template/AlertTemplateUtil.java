/*
 * Builds one Beetl template group rooted at the conf/ directory and picks alert message templates
 * for each channel from it. initTemplate registers the converttime function and fills four static
 * maps, reading each template path from config with a built-in default; SMS, WeChat and DingTalk
 * paths are keyed by the lowercased alert source type, and voice paths by the two voice keys. The
 * getters then ask the shared group for a template by path, so initTemplate must run before any of
 * them, since the group and maps stay null until then.
 */
package com.ixnodor.doem.artemis.assign.template;

import com.ixnodor.doem.artemis.boot.Config;
import com.ixnodor.doem.artemis.server.constant.AlertSourceTypeEnum;
import com.ixnodor.doem.artemis.server.util.ConvertTime;

import java.util.HashMap;
import java.util.Map;

import org.beetl.core.GroupTemplate;
import org.beetl.core.Template;
import org.beetl.core.resource.FileResourceLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlertTemplateUtil {
    private final static Logger log = LoggerFactory.getLogger(AlertTemplateUtil.class);
    /**
     * Maps a lowercased source type name to a template path relative to conf/; it is replaced as a
     * whole on each initTemplate call.
     */
    private static Map<String,String> smsTemplatePath;
    private static Map<String,String> wechatTemplatePath;
    private static Map<String,String> dingtalkTemplatePath;
    /**
     * Keyed by VOICE_ALERT and VOICE_RECOVRY rather than by source type.
     */
    private static Map<String,String> voiceTemplatePath;
    private static GroupTemplate gt ;
    /**
     * Callers pass these keys as the sourceType when the channel is "voice".
     */
    public static String VOICE_ALERT = "voiceAlert";
    public static String VOICE_RECOVRY = "voiceRecovery";

    /**
     * Each config key falls back to its default when absent, so a missing
     * sender.sms.template.zabbix gives the ZABBIX source
     * template/sms/alert-sms-template-zabbix.tpl.
     */
    public static void initTemplate(Config conf) throws Exception {
        // The relative root conf/ is prefixed to every template path below and to the fixed email
        // paths.
        FileResourceLoader resourceLoader = new FileResourceLoader("conf/");
        org.beetl.core.Configuration cfg = org.beetl.core.Configuration.defaultConfiguration();
        gt = new GroupTemplate(resourceLoader, cfg);
        // Makes converttime callable from inside any template of this group.
        gt.registerFunction("converttime", new ConvertTime());


        smsTemplatePath = new HashMap<>();
        String restSmsTemplatePath = conf.getString("sender.sms.template", "template/sms/alert-sms-template.tpl");
        // Keys are lowercased enum names, so ZABBIX is stored as "zabbix", and the HashMap lookup
        // needs sourceType in that same case.
        smsTemplatePath.put(AlertSourceTypeEnum.RESTAPI.toString().toLowerCase(),restSmsTemplatePath);
        String jbkSmsTemplatePath = conf.getString("sender.sms.template.jbk", "template/sms/alert-sms-template-jkb.tpl");
        smsTemplatePath.put(AlertSourceTypeEnum.JKB.toString().toLowerCase(),jbkSmsTemplatePath);
        String tsbSmsTemplatePath = conf.getString("sender.sms.template.tsb", "template/sms/alert-sms-template-tsb.tpl");
        smsTemplatePath.put(AlertSourceTypeEnum.TSB.toString().toLowerCase(),tsbSmsTemplatePath);
        String zabbixSmsTemplatePath = conf.getString("sender.sms.template.zabbix", "template/sms/alert-sms-template-zabbix.tpl");
        smsTemplatePath.put(AlertSourceTypeEnum.ZABBIX.toString().toLowerCase(),zabbixSmsTemplatePath);
        String metricSmsTemplatePath = conf.getString("sender.sms.template.metric", "template/sms/alert-sms-template-metric.tpl");
        smsTemplatePath.put(AlertSourceTypeEnum.PHOEBE.toString().toLowerCase(),metricSmsTemplatePath);
        String dolaSmsTemplatePath = conf.getString("sender.sms.template.dola", "template/sms/alert-sms-template-dola.tpl");
        smsTemplatePath.put(AlertSourceTypeEnum.PHOEBE_LOG.toString().toLowerCase(),dolaSmsTemplatePath);
        // This default, like the WeChat log-pattern one, is a bare name with no .tpl suffix, so
        // the file under conf/ must carry exactly that name.
        String logpatternSmsTemplatePath = conf.getString("sender.sms.template.logpattern", "alert-log-mode-sms-template");
        smsTemplatePath.put(AlertSourceTypeEnum.PHOEBE_LOG_PATTERN.toString().toLowerCase(),logpatternSmsTemplatePath);


        // The WeChat map has the same source keys as SMS.
        wechatTemplatePath = new HashMap<>();
        String restWebChatTemplatePath = conf.getString("sender.wechat.template", "template/wechat/alert-wechat-template.tpl");
        wechatTemplatePath.put(AlertSourceTypeEnum.RESTAPI.toString().toLowerCase(),restWebChatTemplatePath);
        String jbkWebChatTemplatePath = conf.getString("sender.wechat.template.jbk", "template/wechat/alert-wechat-template-jkb.tpl");
        wechatTemplatePath.put(AlertSourceTypeEnum.JKB.toString().toLowerCase(),jbkWebChatTemplatePath);
        String tsbWebChatTemplatePath = conf.getString("sender.wechat.template.tsb", "template/wechat/alert-wechat-template-tsb.tpl");
        wechatTemplatePath.put(AlertSourceTypeEnum.TSB.toString().toLowerCase(),tsbWebChatTemplatePath);
        String zabbixWebChatTemplatePath = conf.getString("sender.wechat.template.zabbix", "template/wechat/alert-wechat-template-zabbix.tpl");
        wechatTemplatePath.put(AlertSourceTypeEnum.ZABBIX.toString().toLowerCase(),zabbixWebChatTemplatePath);
        String metricWebChatTemplatePath = conf.getString("sender.wechat.template.metric", "template/wechat/alert-wechat-template-metric.tpl");
        wechatTemplatePath.put(AlertSourceTypeEnum.PHOEBE.toString().toLowerCase(),metricWebChatTemplatePath);
        String dolaWebChatTemplatePath = conf.getString("sender.wechat.template.dola", "template/wechat/alert-wechat-template-dola.tpl");
        wechatTemplatePath.put(AlertSourceTypeEnum.PHOEBE_LOG.toString().toLowerCase(),dolaWebChatTemplatePath);
        String logpatternWebChatTemplatePath = conf.getString("sender.wechat.template.logpattern", "alert-log-mode-wechat-template");
        wechatTemplatePath.put(AlertSourceTypeEnum.PHOEBE_LOG_PATTERN.toString().toLowerCase(),logpatternWebChatTemplatePath);

        // The DingTalk map holds six source types and has no PHOEBE_LOG_PATTERN entry.
        dingtalkTemplatePath = new HashMap<>();
        String restDingTalkTemplatePath = conf.getString("sender.dingtalk.template", "template/dingtalk/alert-dingtalk-template.tpl");
        dingtalkTemplatePath.put(AlertSourceTypeEnum.RESTAPI.toString().toLowerCase(),restDingTalkTemplatePath);
        String jbkDingTalkTemplatePath = conf.getString("sender.dingtalk.template.jbk", "template/dingtalk/alert-dingtalk-template-jkb.tpl");
        dingtalkTemplatePath.put(AlertSourceTypeEnum.JKB.toString().toLowerCase(),jbkDingTalkTemplatePath);
        String tsbDingTalkTemplatePath = conf.getString("sender.dingtalk.template.tsb", "template/dingtalk/alert-dingtalk-template-tsb.tpl");
        dingtalkTemplatePath.put(AlertSourceTypeEnum.TSB.toString().toLowerCase(),tsbDingTalkTemplatePath);
        String zabbixDingTalkTemplatePath = conf.getString("sender.dingtalk.template.zabbix", "template/dingtalk/alert-dingtalk-template-zabbix.tpl");
        dingtalkTemplatePath.put(AlertSourceTypeEnum.ZABBIX.toString().toLowerCase(),zabbixDingTalkTemplatePath);
        String metricDingTalkTemplatePath = conf.getString("sender.dingtalk.template.metric", "template/dingtalk/alert-dingtalk-template-metric.tpl");
        dingtalkTemplatePath.put(AlertSourceTypeEnum.PHOEBE.toString().toLowerCase(),metricDingTalkTemplatePath);
        String dolaDingTalkTemplatePath = conf.getString("sender.dingtalk.template.dola", "template/dingtalk/alert-dingtalk-template-dola.tpl");
        dingtalkTemplatePath.put(AlertSourceTypeEnum.PHOEBE_LOG.toString().toLowerCase(),dolaDingTalkTemplatePath);

        voiceTemplatePath = new HashMap<>();
        String voiceTemplate = conf.getString("sender.voice.template", "alert-voice-template");
        voiceTemplatePath.put(VOICE_ALERT,voiceTemplate);
        String voiceRecoveryTemplate = conf.getString("sender.voice.recovery.template", "alert-voice-recovery-template");
        voiceTemplatePath.put(VOICE_RECOVRY,voiceRecoveryTemplate);
    }

    /**
     * Email templates use fixed paths with no per-source choice, and each call asks the group for
     * the template again.
     */
    public static Template getEmailTemplateTitle(){
        Template emailTemplateTitle = gt.getTemplate("/alert-email-template-title.tpl");
        return emailTemplateTitle;
    }

    public static Template getEmailTemplateBody(){
        Template emailTemplateBody = gt.getTemplate("/alert-email-template-body.tpl");
        return emailTemplateBody;
    }

    public static Template getLogModeEmailTemplateBody(){
        Template logModeEmailTemplateBody = gt.getTemplate("/alert-log-mode-email-template-body");
        return logModeEmailTemplateBody;
    }

    /**
     * Channel must be exactly "dingtalk", "wechat", "sms" or "voice"; any other value returns
     * null.
     */
    public static Template getTemplateBySourceTypeAndChannel(String sourceType,String channel){
        Template template = null;
        log.info("getTemplateByTypeAndName sourceType:{}, channel:{}",sourceType,channel);

        switch ((channel)){
            case "dingtalk" :
                // When the source-specific lookup yields null, the entry stored under RESTAPI's
                // source name is tried instead.
                template = gt.getTemplate(dingtalkTemplatePath.get(sourceType));
                if (template == null) {
                    template = gt.getTemplate(dingtalkTemplatePath.get(AlertSourceTypeEnum.RESTAPI.getSourceName()));
                }
                break;
            case "wechat" :
                template = gt.getTemplate(wechatTemplatePath.get(sourceType));
                if (template == null) {
                    template = gt.getTemplate(wechatTemplatePath.get(AlertSourceTypeEnum.RESTAPI.getSourceName()));
                }
                break;
            case "sms" :
                template = gt.getTemplate(smsTemplatePath.get(sourceType));
                if (template == null) {
                    template = gt.getTemplate(smsTemplatePath.get(AlertSourceTypeEnum.RESTAPI.getSourceName()));
                }
                break;
            case "voice" :
                // Voice has no fallback; sourceType must be VOICE_ALERT or VOICE_RECOVRY to find a
                // path.
                template = gt.getTemplate(voiceTemplatePath.get(sourceType));
                break;
            default:
                break;
        }
        return template;
    }
}
