package com.ixnodor.doem.artemis.server.po;

import java.io.Serializable;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The latest raw message of a message group and the number of its messages in a time range.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LastMsgAndMsgCount implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, Object> lastMsg;
    private int num;
}
