package com.ixnodor.doem.artemis.server.util.statistical;

import io.vertx.ext.web.RoutingContext;

import java.net.URLEncoder;

/**
 * Picks the Content-Disposition filename encoding for Excel downloads based on the requesting
 * browser.
 */
public class StatisticalDownloadUtils {

    private static final String FIRE_FOX = "firefox";
    private static final String SAFARI = "safari";

    /**
     * @param excelFileName excel表格文件名称
     * @param excelSuffix   excel表格文件后缀
     */
    public static RoutingContext setExcelFileName(RoutingContext routingContext, String excelFileName, String excelSuffix) throws Exception {
        String userAgent = routingContext.request().getHeader("USER-AGENT");
        userAgent = userAgent == null ? "" : userAgent.toLowerCase();
        String codedFileName = URLEncoder.encode(excelFileName, "UTF-8");
        // Firefox and Safari get the name's UTF-8 bytes reread as ISO-8859-1. Other agents get the
        // URL-encoded UTF-8 name.
        if (userAgent.contains(FIRE_FOX) || userAgent.contains(SAFARI)) {
            routingContext.response().putHeader("Content-Disposition", "attachment;filename=" + new String(excelFileName.getBytes("UTF-8"), "ISO8859-1") + excelSuffix);
        } else {
            routingContext.response().putHeader("Content-Disposition", "attachment;filename=" + codedFileName + excelSuffix);
        }
        // Returns the same context so callers can chain.
        return routingContext;
    }
}
