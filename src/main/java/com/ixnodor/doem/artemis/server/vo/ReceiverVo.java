package com.ixnodor.doem.artemis.server.vo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A receiver (user) of a group.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ReceiverVo {

    private String id;

    private String name;
}
