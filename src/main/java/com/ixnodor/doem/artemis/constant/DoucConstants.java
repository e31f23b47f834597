package com.ixnodor.doem.artemis.constant;

/**
 * 业务模块服务常量
 */
public class DoucConstants {
    /**
     * 模块标识
     */
    public static final String moduleCode = "102";

    /**
     * 模块名称
     */
    public static final String moduleName = "DOEM";
}
