/*
 * Intercepts calls on a proxied DataSource so that the connections it hands out are themselves
 * proxied. Both getConnection overloads, with and without user and password, are wrapped by
 * ConnectionProxy; unwrap and isWrapperFor answer for the proxy when the requested class matches
 * it, and all other calls reach the wrapped DataSource through ReflectUtils.invokeObjectMethod.
 */
package org.ralmemex.db.datasource.reflect.invocation;

import com.google.common.reflect.AbstractInvocationHandler;

import java.lang.reflect.Method;
import java.sql.Connection;

import javax.sql.DataSource;

import org.ralmemex.db.datasource.reflect.ConnectionProxy;
import org.ralmemex.utils.reflect.ReflectUtils;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * 数据源的DataSource方法调用处理器
 */
public class DataSourceInvocationHandler extends AbstractInvocationHandler {

    private static final String METHOD_NAME_GET_CONNECTION = "getConnection";
    private final DataSource target;

    /**
     * 构造函数
     *
     * @param target 被代理的DataSource对象
     */
    public DataSourceInvocationHandler(final DataSource target) {
        this.target = target;
    }

    @Override
    protected Object handleInvocation(final Object proxy, final Method method, @Nullable final Object[] args)
            throws Throwable {
        final String methodName = method.getName();
        if ("unwrap".equals(methodName)) {
            // Equals, hashCode and toString never reach this method; a class the proxy does not
            // implement, such as a concrete driver DataSource class, falls through to the target.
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

    /**
     * 增强从数据源中获取连接方法
     *
     * @param method 方法
     * @param args   参数
     * @return 返回Connection对象
     */
    private Connection getConnection(Method method, Object[] args) throws Throwable {
        return ConnectionProxy.getConnectionProxy(
                (Connection) ReflectUtils.invokeObjectMethod(method, target, args));
    }
}
