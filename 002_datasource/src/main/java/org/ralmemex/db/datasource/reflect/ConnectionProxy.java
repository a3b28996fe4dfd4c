/*
 * Wraps a JDBC Connection in a Guava dynamic proxy implementing this interface, whose calls go to
 * ConnectionInvocationHandler; that handler times LOB creation and returns proxied statements.
 */
package org.ralmemex.db.datasource.reflect;

import com.google.common.reflect.Reflection;

import java.sql.Connection;
import java.sql.Wrapper;

import org.ralmemex.db.datasource.reflect.invocation.ConnectionInvocationHandler;

/**
 * Connection代理抽象接口
 */
public interface ConnectionProxy extends Connection, Wrapper {

    /**
     * 获得加强Connection功能的代理Connection
     *
     * @param connection 原始数据源的Connection对象
     * @return 加强Connection功能的代理Connection对象
     */
    static Connection getConnectionProxy(final Connection connection) {
        return Reflection.newProxy(ConnectionProxy.class, new ConnectionInvocationHandler(connection));
    }
}
