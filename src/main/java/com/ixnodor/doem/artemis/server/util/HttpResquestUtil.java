package com.ixnodor.doem.artemis.server.util;

import cn.hutool.extra.servlet.ServletUtil;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * 读取 HTTP 请求的客户端地址与参数
 */
public class HttpResquestUtil {

    /**
     * The client address: the first known address in the proxy headers (X-Forwarded-For,
     * X-Real-IP, Proxy-Client-IP, ...), else the peer address. The headers are set by the client
     * or the proxies, so the value is for the audit log only, not for access control.
     */
    public static String getIpAddr(HttpServletRequest request) {
        return ServletUtil.getClientIP(request);
    }

    /**
     * Every query and form parameter; a parameter given several times has its values joined with
     * ",".
     */
    public static Map<String, String> getParameterMap(HttpServletRequest request) {
        return ServletUtil.getParamMap(request);
    }
}
