/*
 * Wraps a DataSource in a Guava dynamic proxy whose handler intercepts every getConnection
 * overload and returns each connection wrapped by ConnectionProxy, so statements from those
 * connections get SQL logging. unwrap and isWrapperFor answer for the proxy's own interfaces, and
 * every other call is forwarded to the target through ReflectUtils.
 */
package org.ralmemex.db.datasource.proxy;

import com.google.common.reflect.AbstractInvocationHandler;
import com.google.common.reflect.Reflection;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Wrapper;

import javax.sql.DataSource;

import org.ralmemex.utils.reflect.ReflectUtils;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * 数据源代理
 */
public interface DataSourceProxy extends DataSource, Wrapper {

    /**
     * 获取数据源代理实现
     *
     * @param target 原数据源
     * @return DataSource数据源代理对象
     */
    static DataSource getDataSource(DataSource target) {
        // The result implements DataSourceProxy, and therefore DataSource and Wrapper, with every
        // call routed to a new handler bound to this target.
        return Reflection.newProxy(DataSourceProxy.class, new DataSourceInvocationHandler(target));
    }


    /**
     * DataSourceInvocationHandler
     */
    class DataSourceInvocationHandler extends AbstractInvocationHandler {


        private static final String METHOD_NAME_GET_CONNECTION = "getConnection";

        private final DataSource target;


        public DataSourceInvocationHandler(DataSource target) {
            this.target = target;
        }

        @Override
        protected Object handleInvocation(Object proxy, Method method, @Nullable Object[] args) throws Throwable {
            String methodName = method.getName();
            // unwrap or isWrapperFor for a type the proxy does not implement falls through to the
            // target.
            if ("unwrap".equals(methodName)) {
                if (((Class<?>) args[0]).isInstance(proxy)) {
                    return proxy;
                }
            } else if ("isWrapperFor".equals(methodName)) {
                if (((Class<?>) args[0]).isInstance(proxy)) {
                    return true;
                }
            } else if (METHOD_NAME_GET_CONNECTION.equals(methodName)) {
                return getConnection(method, args);
            }
            return ReflectUtils.invokeObjectMethod(method, target, args);
        }


        private Connection getConnection(Method method, Object[] args) throws Throwable {
            // Serves both getConnection() and getConnection(user, password). Each returned
            // connection gets its own handler, and a target exception propagates before any
            // wrapping.
            return ConnectionProxy.getConnection((Connection) ReflectUtils.invokeObjectMethod(method, target, args));
        }
    }

}
