package com.ixnodor.doem.artemis.server.vo;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A user group with its active members.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class GroupWithReceiversVo {

    private String id;

    private String name;

    private List<ReceiverVo> receivers;
}
