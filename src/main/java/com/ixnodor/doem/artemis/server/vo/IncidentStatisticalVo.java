package com.ixnodor.doem.artemis.server.vo;

/**
 * One row of the incident statistics of StatisticalService. Nothing implements that service, so no
 * member is read or written yet.
 */
public class IncidentStatisticalVo {
}
