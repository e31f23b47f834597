package com.ixnodor.doem.artemis.recover;

import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * @Description:  工单对接摘要生成工具类
 */
public class DockingDigestUtil {

    //签名字段，排除参与签名
    private final static String KEY_SIGNATURE = "signature";

    //待签名字段，随机串
    private final static String KEY_NONCESTR  = "noncestr";

    //待签名字段，时间戳
    private final static String KEY_TIMESTAMP = "timestamp";


    /**
     * 摘要生成
     * @param params
     *   参与摘要的参数(不包含签名), 以 {key,value} 形式传入 Map
     *   其中,noncestr 与 timestamp 是必须的,noncestr 客户端生成的随机数,timestamp 客户端的当前 UTC 毫秒数
     * @return
     *  返回摘要字符串
     */
    public static String digest(Map<String, Object> params){
        try {
            params.remove(KEY_SIGNATURE);
            StringBuilder sb = new StringBuilder();
            //字段按字典排序
            TreeMap<String, Object> map = new TreeMap<>(params);
            //遍历字段中的待签名字段
            map.forEach( (k,v)->sb.append(k.toLowerCase()).append("=").append(v).append("&") );

            //对 timestamp 与 noncestr 进行扰动处理
            String timestamp = String.valueOf(map.get(KEY_TIMESTAMP));

            //计算最终摘要值
            String digestStr = sb.deleteCharAt(sb.length()-1)
                    .append(((String) map.get(KEY_NONCESTR)).substring(0,5))
                    .append(timestamp.substring(timestamp.length() -3)).toString();

            //返回摘要计算结果
            return DigestUtils.sha1Hex(digestStr);
        }catch (Exception e){
            throw new RuntimeException("computer digest failed");
        }
    }

    /**
     * 摘要校验
     * @param params
     *   待校验的签名参数,需包含signature字段
     * @return
     *   是否校验通过
     */
    public static boolean check(Map<String, Object> params){
        try {
            //获取请求的签名值
            Object signature = params.remove(KEY_SIGNATURE);
            String digest = digest(params);
            return signature.equals(digest);
        }catch (Exception e){
            throw new RuntimeException("check digest failed");
        }
    }
}
