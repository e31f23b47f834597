package com.ixnodor.doem.artemis.server.util;

import com.google.common.collect.Maps;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * HTTP calls to outside services, through the JVM's HTTP proxy when one is set.
 */
public class HttpRequestUtils {
    public static final String PROXY_HOST = "proxyHost";
    public static final String PROXY_PORT = "proxyPort";
    private static final int TIMEOUT = 5000;

    @Data
    @AllArgsConstructor
    public static class HttpResponse {
        private int statusCode;
        private String content;
    }

    /**
     * The proxy of the JVM's standard system properties, https.proxyHost/https.proxyPort, else
     * http.proxyHost/http.proxyPort (port 80 when unset); an empty map when no proxy host is set.
     */
    public static Map<String, String> generateProxySettings() {
        Map<String, String> settings = Maps.newHashMap();
        String scheme = StringUtils.isNotBlank(System.getProperty("https.proxyHost")) ? "https" : "http";
        String host = System.getProperty(scheme + ".proxyHost");
        if (StringUtils.isNotBlank(host)) {
            settings.put(PROXY_HOST, host);
            settings.put(PROXY_PORT, System.getProperty(scheme + ".proxyPort", "80"));
        }
        return settings;
    }

    /**
     * POSTs data as UTF-8 JSON.
     */
    public static HttpResponse sendPost(String url, String data, Map<String, String> proxySettings) throws IOException {
        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(data, ContentType.APPLICATION_JSON));
        return execute(post, proxySettings);
    }

    /**
     * Sends the request (through the proxy of proxySettings, if any) and reads the body as UTF-8.
     */
    public static HttpResponse execute(HttpRequestBase request, Map<String, String> proxySettings) throws IOException {
        RequestConfig.Builder config = RequestConfig.custom().setConnectTimeout(TIMEOUT).setSocketTimeout(TIMEOUT);
        if (proxySettings.containsKey(PROXY_HOST)) {
            config.setProxy(new HttpHost(proxySettings.get(PROXY_HOST), Integer.parseInt(proxySettings.get(PROXY_PORT))));
        }
        request.setConfig(config.build());
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(request)) {
            return new HttpResponse(response.getStatusLine().getStatusCode(),
                    EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8));
        }
    }
}
