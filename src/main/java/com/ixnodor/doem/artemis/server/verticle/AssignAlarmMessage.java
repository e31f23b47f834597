/*
 * Holds a user list together with one AssignInfo; Lombok supplies getters, setters, equals,
 * hashCode, toString and a two-argument constructor.
 */
package com.ixnodor.doem.artemis.server.verticle;

import com.ixnodor.doem.artemis.assign.dto.AssignInfo;
import com.ixnodor.doem.artemis.server.po.User;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class AssignAlarmMessage {
    private List<User> enableUserList;
    private AssignInfo assignInfo;
}
