/*
 * Returns this machine's service address, taking the cwServiceHostname system property when it is
 * set and otherwise requiring exactly one site-local address among the network interfaces; it also
 * reports the host name. Failures are logged and return an empty string instead of throwing.
 */
package com.ixnodor.doem.artemis.server.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 获取机器 IP 的工具方法
 *
 */
@Component
public class IPUtil {
    private static final Logger log = LoggerFactory.getLogger(IPUtil.class);

    /**
     * Escaped because String.split takes a regex, and a bare "|" would match the empty string
     * between every character.
     */
    private static final String SPLITTER_REGEX = "\\|";

    public static String getLocalIp() {
        String localIp = System.getProperty("cwServiceHostname");
        if (localIp != null) {
            return localIp;
        }
        log.warn("System property[cwServiceHostname] is not exist, then auto get ip. ");
        StringBuilder sb = new StringBuilder();
        Enumeration<NetworkInterface> en;
        try {
            en = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            log.error("Get local ip failed.", e);
            return "";
        }
        while (en.hasMoreElements()) {
            NetworkInterface ni = en.nextElement();
            Enumeration<InetAddress> enumInetAddr = ni.getInetAddresses();
            while (enumInetAddr.hasMoreElements()) {
                InetAddress inetAddress = enumInetAddr.nextElement();
                // Keeps only private-range addresses such as 10.x, 172.16–31.x or 192.168.x, each
                // followed by "|" so the collected list can be split afterwards.
                if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress() && inetAddress.isSiteLocalAddress()) {
                    sb.append(inetAddress.getHostAddress());
                    sb.append("|");
                }
            }
        }
        String[] tmpArr = sb.toString().split(SPLITTER_REGEX);
        if (tmpArr.length != 1) {
            log.error("当前事件中心处于多个网络中，请检查！！！");
            return "";
        }
        localIp = tmpArr[0];
        return localIp;
    }

    public static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            log.error("Get hostname failed.", e);
            return "";
        }
    }
}
