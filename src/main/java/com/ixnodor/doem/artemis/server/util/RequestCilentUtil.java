/*
 * Sends HTTP GET and POST requests through HttpURLConnection, using a 5-second timeout, optional
 * caller headers and, for https URLs, a socket factory and hostname verifier built from the
 * Artemis classes. The two POST variants share buildHttpURLConnection for setup and
 * closeHttpURLConnection for teardown. They differ only in how they report the result: one returns
 * a status/body map, the other a plain string. Errors are logged and mostly become a null return
 * rather than an exception.
 */
package com.ixnodor.doem.artemis.server.util;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Charsets;
import com.google.common.collect.Maps;
import com.google.common.io.CharStreams;
import com.google.common.net.UrlEscapers;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestCilentUtil {
    private static final Logger log = LoggerFactory.getLogger(RequestCilentUtil.class);
    /**
     * Milliseconds, applied to both the connect timeout and the read timeout of every request.
     */
    private static int timeout = 5000;
    /**
     * Map keys used in the result of the map-returning sendPostRequest.
     */
    public static final String HTTP_CODE = "httpCode";
    public static final String RESPONSE_BODY = "responseBody";

    /**
     * Returns the response body as UTF-8 text, or "handler not found" on 404. It returns null for
     * a blank URL, for any other error status (getInputStream throws for those) and for any
     * failure.
     */
    public static String sendGetRequest(String strUrl, Map<String, Object> paramMaps, Map<String, String> headers) {
        if (StringUtils.isBlank(strUrl)) {
            return null;
        }
        HttpURLConnection uc = null;
        StringBuffer paramsStringBuffer = new StringBuffer();
        // Builds a form-encoded query in the map's iteration order. For example, {a=1, b="x y"}
        // gives "a=1&b=x+y", and String.valueOf turns a null value into "null". The trailing "&"
        // is removed afterwards.
        if (paramMaps != null && paramMaps.size() > 0) {
            paramMaps.forEach((key, value) -> {
                paramsStringBuffer.append(UrlEscapers.urlFormParameterEscaper().escape(key)).append("=")
                        .append(UrlEscapers.urlFormParameterEscaper().escape(String.valueOf(value))).append("&");
            });

            paramsStringBuffer.deleteCharAt(paramsStringBuffer.length() - 1);

        }
        try {
            String urlPath = strUrl;
            if (StringUtils.isNotEmpty(paramsStringBuffer.toString())) {
                urlPath += "?" + paramsStringBuffer.toString();
            }
            log.info("url is :{}, header is :{}", urlPath, JSON.toJSONString(headers));
            URL url = new URL(urlPath);
            // The extra, effectively final urlConnection lets the header lambda use the
            // connection, while uc stays visible to finally for disconnect.
            HttpURLConnection urlConnection = uc = (HttpURLConnection) url.openConnection();
            if (MapUtils.isNotEmpty(headers)) {
                headers.forEach((key, value) -> {
                    urlConnection.setRequestProperty(key,value);
                });
            }
            // The test is made on strUrl, so the cast to HttpsURLConnection matches the scheme of
            // the URL that was opened.
            if (strUrl.toLowerCase().startsWith("https")) {
                TrustManager[] tm = {new ArtemisX509TrustManager()};
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, tm, new java.security.SecureRandom());
                SSLSocketFactory ssf = sslContext.getSocketFactory();
                ((HttpsURLConnection) urlConnection).setSSLSocketFactory(ssf);
                ((HttpsURLConnection) urlConnection).setHostnameVerifier(new ArtemisHostnameVerifier());
            }

            uc.setConnectTimeout(timeout);
            uc.setReadTimeout(timeout);
            uc.setRequestMethod("GET");
            uc.setDoOutput(true);
            uc.setDoInput(true);
            uc.connect();
            if (uc.getResponseCode() == 404) {
                return "handler not found";
            }
            StringBuffer result = new StringBuffer();
            try {
                //二进制转换为string
                result = new StringBuffer(CharStreams.toString(new InputStreamReader(uc.getInputStream(), Charsets.UTF_8)));
                log.info("result is :{}", result.toString());
                return result.toString();

            } catch (Exception ex) {
                log.error(ExceptionUtils.getStackTrace(ex));
                return null;
            }
        } catch (Exception e) {
            log.error("get from [" + strUrl + "] error " + e.getMessage());
            return null;
        } finally {
            if (uc != null) {
                uc.disconnect();
            }
        }

    }


    /**
     * Returns a map with httpCode set, plus responseBody when a body was read. It returns null if
     * setup, writing the body or reading the response fails; a null body fails in the write step.
     */
    public static Map<String, Object> sendPostRequest(String url, Map<String, String> headers, String body) {
        log.info("send request to url " + url);
        HttpURLConnection httpURLConnection = null;
        try {
            // The length passed on is body.length(), the number of chars, or 0 for an empty or
            // null body.
            httpURLConnection = buildHttpURLConnection(url, headers, String.valueOf(Strings.isEmpty(body) ? 0 : body.length()));
        } catch (Exception ex) {
            log.error(ex.getMessage());
            return null;
        }
        // try-with-resources closes the writer, and with it the request stream, before
        // getResponseCode is called, so the body is fully written first.
        try (PrintWriter printWriter = new PrintWriter(new OutputStreamWriter(httpURLConnection.getOutputStream(), Charsets.UTF_8));) {
            printWriter.write(body);
            printWriter.flush();
        } catch (Exception ex) {
            log.error("Post failure!:{}", ExceptionUtils.getStackTrace(ex));
            closeHttpURLConnection(httpURLConnection);
            return null;
        }
        InputStream inputStream = null;
        try {
            Map<String, Object> resultMap = Maps.newHashMap();
            int responseCode = httpURLConnection.getResponseCode();
            resultMap.put(RequestCilentUtil.HTTP_CODE, responseCode);
            // 200 and 201 read the normal stream, and 4xx and 5xx read the error stream. A 4xx
            // whose reason phrase is exactly "Unauthorized" instead returns that word as the body.
            // Any other code, such as 204 or 302, returns the code alone.
            if(responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED){
                log.info("Post Success!");
                inputStream = httpURLConnection.getInputStream();
            } else if( responseCode >= 400 && responseCode < 500 ) {
                log.info("Post Failure! responseCode:{}", responseCode);
                if("Unauthorized".equals(httpURLConnection.getResponseMessage())){
                    resultMap.put(RequestCilentUtil.RESPONSE_BODY, "Unauthorized");
                    return resultMap;
                }
                inputStream = httpURLConnection.getErrorStream();
            } else if( responseCode >= 500 ) {
                log.error(" Error===" + responseCode);
                inputStream = httpURLConnection.getErrorStream();
            }else{
                log.error(" Error===" + responseCode);
                return resultMap;
            }
            // getErrorStream can return null when the server sent no body, which leaves only
            // httpCode in the map.
            if (inputStream == null) {
                return resultMap;
            }
            String result = CharStreams.toString(new InputStreamReader(inputStream, Charsets.UTF_8));
            log.info(result);
            resultMap.put(RequestCilentUtil.RESPONSE_BODY, result);
            return resultMap;
        } catch (Exception ex) {
            log.error("Post failure!, {}", ExceptionUtils.getStackTrace(ex));
            return null;
        } finally {
            // Disconnects on every path after setup, including the early Unauthorized return.
            closeHttpURLConnection(httpURLConnection);
         }
    }

    /**
     * Same request flow as the map variant, but returns the body text, "Unauthorized", or the
     * status code as a string (e.g. "204") when there is no body to read. It returns null on any
     * setup, write or read failure.
     */
    public static String sendPostRequest(String url, String body, Map<String, String> headers) {
        log.info("send request to url " + url);
        HttpURLConnection httpURLConnection = null;
        try {
            httpURLConnection = buildHttpURLConnection(url, headers, String.valueOf(Strings.isEmpty(body) ? 0 : body.length()));
        } catch (Exception ex) {
            log.error(ex.getMessage());
            return null;
        }
        try (PrintWriter printWriter = new PrintWriter(new OutputStreamWriter(httpURLConnection.getOutputStream(), Charsets.UTF_8));) {
            printWriter.write(body);
            printWriter.flush();
        } catch (Exception ex) {
            log.error("Post failure!:{}", ExceptionUtils.getStackTrace(ex));
            closeHttpURLConnection(httpURLConnection);
            return null;
        }
        InputStream inputStream = null;
        try {
            Map<String, Object> resultMap = Maps.newHashMap();
            int responseCode = httpURLConnection.getResponseCode();
            if(responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED){
                log.info("Post Success!");
                inputStream = httpURLConnection.getInputStream();
            } else if( responseCode >= 400 && responseCode < 500 ) {
                log.info("Post Failure! responseCode:{}", responseCode);
                if("Unauthorized".equals(httpURLConnection.getResponseMessage())) {
                    return "Unauthorized";
                }
                inputStream = httpURLConnection.getErrorStream();
            } else if( responseCode >= 500 ) {
                log.error(" Error===" + responseCode);
                inputStream = httpURLConnection.getErrorStream();
            }else{
                log.error(" Error===" + responseCode);
                return responseCode+"";
            }
            if (inputStream == null) {
                return responseCode+"";
            }
            String result = CharStreams.toString(new InputStreamReader(inputStream, Charsets.UTF_8));
            log.info(result);
            return result;
        } catch (Exception ex) {
            log.error("Post failure!, {}", ExceptionUtils.getStackTrace(ex));
            return null;
        } finally {
            closeHttpURLConnection(httpURLConnection);
        }
    }

    /**
     * Opens the connection without connecting it; nothing goes over the network until the caller
     * requests the output stream. length is the Content-Length header value as text.
     */
    private static HttpURLConnection buildHttpURLConnection(String url, Map<String, String> headers, String length) {
        HttpURLConnection httpURLConnection = null;
        try {
            URL realUrl = new URL(url);
            HttpURLConnection urlConnection = httpURLConnection = (HttpURLConnection) realUrl.openConnection();
            // Caller headers are set first, so the fixed accept, connection, Content-Type and
            // Content-Length values below replace any caller value under the same name.
            if (MapUtils.isNotEmpty(headers)) {
                headers.forEach((key, value) -> {
                    urlConnection.setRequestProperty(key,value);
                });
            }
            if(url.toLowerCase().startsWith("https")){
                TrustManager[] tm = {new ArtemisX509TrustManager()};
                SSLContext sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, tm, new java.security.SecureRandom());
                SSLSocketFactory ssf = sslContext.getSocketFactory();
                ((HttpsURLConnection) urlConnection).setSSLSocketFactory(ssf);
                ((HttpsURLConnection) urlConnection).setHostnameVerifier(new ArtemisHostnameVerifier());
            }

            httpURLConnection.setRequestProperty("accept", "*/*");
            httpURLConnection.setRequestProperty("connection", "Keep-Alive");
            httpURLConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            httpURLConnection.setRequestProperty("Content-Length", length);
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setDoInput(true);
            httpURLConnection.setConnectTimeout(timeout);
            httpURLConnection.setReadTimeout(timeout);
            httpURLConnection.setRequestMethod("POST");
            return httpURLConnection;
        } catch (Exception e) {
            log.error("build post request error!" + e);
            try {
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            throw new RuntimeException("build post request error!");
        }
    }

    /**
     * Tolerates null and swallows and prints any exception, so cleanup never changes the caller's
     * return value.
     */
    private static void closeHttpURLConnection(HttpURLConnection httpURLConnection) {
        try {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
}
