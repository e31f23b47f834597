/*
 * Lombok-backed holder for a WeChat message's receivers, message type, agent ID and markdown body.
 */
package com.ixnodor.doem.artemis.server.channel.wechat.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class WeChatData {
    // 消息接收者，多个接收者用‘|’分隔
    private String touser;
    private String msgtype;
    private int agentid;
    private Object markdown;


}
