package com.ixnodor.doem.artemis.server.po;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * A user of the user centre. Lists read from the user centre carry userId, weixinworkAccount and
 * dingtalkAccount; callers copy them into id, wechat and dingding. Status "1" means active.
 */
@Data
public class User implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    private String userId;

    private String accountId;

    private String name;

    private String userAlias;

    private String email;

    private String mobile;

    private String wechat;

    private String dingding;

    private String weixinworkAccount;

    private String dingtalkAccount;

    private String status;

    private String code;

    private String extra;

    private String workNum;

    private String deptId;

    /**
     * How this user is to be notified, taken over from the receiver that reached the user.
     */
    private List<AlarmMode> alarmModes;
}
