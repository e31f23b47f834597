package com.ixnodor.doem.artemis.server.vo;

/**
 * One row of the alert statistics of StatisticalService. Nothing implements that service, so no
 * member is read or written yet.
 */
public class AlertStatisticalVo {
}
