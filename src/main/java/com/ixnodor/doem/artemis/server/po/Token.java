package com.ixnodor.doem.artemis.server.po;

import java.io.Serializable;

import lombok.Data;
import org.apache.ignite.cache.query.annotations.QuerySqlField;

/**
 * Access token of a user for one incident; status is "normal" or "expire". The fields are SQL
 * fields of the Ignite TOKEN cache.
 */
@Data
public class Token implements Serializable {

    private static final long serialVersionUID = 1L;

    @QuerySqlField
    private String id;

    @QuerySqlField
    private String userId;

    @QuerySqlField
    private String accountId;

    @QuerySqlField
    private String incidentId;

    @QuerySqlField
    private long expireTime;

    @QuerySqlField
    private long createTime;

    @QuerySqlField
    private long updateTime;

    @QuerySqlField
    private String status;
}
