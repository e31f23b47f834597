package com.ixnodor.doem.artemis.server.response;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Body of a controller reply: data, status ("success", "fail" or "error") and an optional msg.
 * type is the declared type of data and is not sent.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SendResponse<T> {

    @JsonIgnore
    private Class<T> type;
    private T data;
    @JsonSerialize(using = ToStringSerializer.class)
    private SendStatus status;
    private String msg;

    public SendResponse(Class<T> type, T data, SendStatus status) {
        this(type, data, status, null);
    }
}
