/*
 * Sends signed HTTP GET requests and returns the response body as text. The caller's parameters
 * are extended with a random noncestr, a millisecond timestamp and a signature from
 * DockingDigestUtil.digest. They are then encoded into the query string and sent with the given
 * headers, and failures are logged and reported as null.
 */
package com.ixnodor.doem.artemis.recover;

import com.alibaba.fastjson.JSON;
import com.ixnodor.doem.artemis.server.util.ShortUUID;
import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.google.common.net.UrlEscapers;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecoverClientUtil {

    private static final Logger log = LoggerFactory.getLogger(RecoverClientUtil.class);
    /**
     * Milliseconds, applied to both the connect and the read timeout.
     */
    private static int timeout = 5000;
    /**
     * 向指定 URL 发送GET方法的请求
     *
     * @param strUrl
     *            发送请求的URL
     * @param paramMaps
     *            请求参数，get:k1=v1&k2=v2...；post直接请求json参数串
     * @param headers
     *            请求头
     * @return URL 所代表远程资源的响应结果
     */
    public static String sendGetRequest(String strUrl, Map<String,Object> paramMaps, Map<String,String> headers){
        HttpURLConnection urlConnection = null;
        String result = null;
        String urlPath = strUrl;//地址
        //生成签名,需要使用timestamp,noncestr
        StringBuffer paramsStringBuffer = new StringBuffer();
        // The caller's map is modified in place and must be mutable; after the call it also holds
        // noncestr, timestamp and signature.
        paramMaps.put("noncestr", ShortUUID.generate());
        paramMaps.put("timestamp", System.currentTimeMillis());
        // Computed before signature is added; digest reads the first five characters of noncestr
        // and the last three digits of timestamp, and turns any failure into a RuntimeException
        // that escapes this method.
        String signature = DockingDigestUtil.digest(paramMaps);
        paramMaps.put("signature", signature);
        // Keys go in unescaped and values form-encoded, in map order; the order doesn't affect the
        // signature because digest sorts the keys itself. The map holds at least three entries
        // here, so there is always a trailing "&" to remove.
        paramMaps.forEach((key, value) -> {
                paramsStringBuffer.append(key).append("=")
                        .append(UrlEscapers.urlFormParameterEscaper().escape(String.valueOf(value))).append("&");
        });
        paramsStringBuffer.deleteCharAt(paramsStringBuffer.length() - 1);

        try {
            urlPath = urlPath + "?" + paramsStringBuffer.toString();
            log.info("url is :{}, header is :{}", urlPath, JSON.toJSONString(headers));
            URL url = new URL(urlPath);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            urlConnection = connection;
            if(MapUtils.isNotEmpty(headers)){
                headers.forEach((key, value) -> connection.setRequestProperty(key, value));
            }
            //设置超时时间
            urlConnection.setConnectTimeout(timeout);
            urlConnection.setReadTimeout(timeout);

            //设置请求方法
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.connect();//连接
            // A 404 yields this fixed text rather than null, so callers see a non-empty body.
            if(urlConnection.getResponseCode()==404){
                return "handler not found";
            }
            StringBuffer sb = new StringBuffer("");

            // Any other status of 400 or above makes getInputStream throw, which this catch logs
            // and turns into null.
            try {
                result = CharStreams.toString(new InputStreamReader(urlConnection.getInputStream(),
                        Charsets.UTF_8));
                log.info("result is :{}", result);
            } catch (Exception ex) {
                log.error(ExceptionUtils.getStackTrace(ex));
                return null;
            }


        } catch (Exception e) {
            // Malformed URLs, timeouts and other I/O errors end here as null; the finally block
            // disconnects in every case.
            log.error("get from [" + strUrl + "] error " + e.getMessage());
            return null;
        } finally {
            if (null != urlConnection) {
                urlConnection.disconnect();
            }
        }

        return result;
    }

}
