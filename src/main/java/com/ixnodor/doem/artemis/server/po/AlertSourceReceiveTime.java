package com.ixnodor.doem.artemis.server.po;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * First and latest times a message of an alert source was received; both null when none was.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AlertSourceReceiveTime implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long firstReceiveMessageTime;
    private Long recentlyReceiveMessageTime;
}
