/*
 * Wraps a DataSource in a Guava dynamic proxy implementing this interface; calls go to
 * DataSourceInvocationHandler, which wraps each connection from getConnection in ConnectionProxy,
 * so statements made from it are logged.
 */
package org.ralmemex.db.datasource.reflect;

import com.google.common.reflect.Reflection;

import java.sql.Wrapper;

import javax.sql.DataSource;

import org.ralmemex.db.datasource.reflect.invocation.DataSourceInvocationHandler;

/**
 * 数据源的代理抽象接口
 */
public interface DataSourceProxy extends DataSource, Wrapper {

    /**
     * 获得加强DataSource功能的代理DataSource
     *
     * @param dataSource 原始DataSource对象
     * @return 加强DataSource功能的代理DataSource对象
     */
    static DataSource getDataSourceProxy(final DataSource dataSource) {
        return Reflection.newProxy(
                DataSourceProxy.class,
                new DataSourceInvocationHandler(dataSource));
    }
}
