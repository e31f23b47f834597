/*
 * Pairs an alert's original data with its primary-key values.
 */
package com.ixnodor.doem.artemis.server.util.alertMsgMap;

import java.util.Map;

import lombok.Data;

@Data
public class AlertMessage {
    private Map<String,Object> originalDatas;
    private Map<String,Object> primaryKeys;

}
