package com.ixnodor.doem.artemis.server.util;

import cn.hutool.db.handler.BeanListHandler;
import cn.hutool.db.sql.SqlExecutor;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Runs read queries on the CMDB database (cmdb.db.url/username/password; the JDBC driver for the
 * URL must be on the class path). Each call opens and closes its own connection.
 */
@Component
public class CmdbConnectUtil {

    @Value("${cmdb.db.url:}")
    private String url;

    @Value("${cmdb.db.username:}")
    private String username;

    @Value("${cmdb.db.password:}")
    private String password;

    /**
     * Maps each row to a new clazz, matching column labels to property names ignoring case.
     */
    public <T> List<T> getCmdbUser(String sql, Class<T> clazz) throws SQLException {
        try (Connection connection = DriverManager.getConnection(url, username, password)) {
            return SqlExecutor.query(connection, sql, new BeanListHandler<>(clazz));
        }
    }
}
