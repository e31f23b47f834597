package com.ixnodor.doem.artemis.server.vo;

/**
 * Query for the incident statistics of StatisticalService. Nothing implements that service, so no
 * member is read or written yet.
 */
public class IncidentStatisticalRequest {
}
