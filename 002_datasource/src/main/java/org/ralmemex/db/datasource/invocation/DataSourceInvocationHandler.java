/*
 * Wraps a DataSource so that every connection it hands out is itself a proxy driven by
 * ConnectionInvocationHandler, which in turn wraps statements for SQL logging. Object identity and
 * Wrapper methods are answered on the proxy, and getTargetDataSource returns the wrapped pool. All
 * other calls are passed to the pool.
 */
package org.ralmemex.db.datasource.invocation;

import static org.ralmemex.db.datasource.constants.DataSourceConstants.METHOD_NAME_EQUALS;
import static org.ralmemex.db.datasource.constants.DataSourceConstants.METHOD_NAME_HASH_CODE;
import static org.ralmemex.db.datasource.constants.DataSourceConstants.METHOD_NAME_IS_WRAPPER_FOR;
import static org.ralmemex.db.datasource.constants.DataSourceConstants.METHOD_NAME_UNWRAP;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;

import javax.sql.DataSource;

import org.ralmemex.db.datasource.proxy.ConnectionProxy;
import org.ralmemex.exception.CommonException;
import org.ralmemex.utils.reflect.ReflectUtils;

public class DataSourceInvocationHandler implements InvocationHandler {

    private static final String METHOD_NAME_GET_TARGET_DATA_SOURCE = "getTargetDataSource";

    private static final String METHOD_NAME_GET_CONNECTION = "getConnection";


    private final DataSource target;


    public DataSourceInvocationHandler(DataSource target) {
        this.target = target;
    }


    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String methodName = method.getName();
        // Identity-based equals and hashCode keep the proxy usable as a map key, independent of
        // the pool's own equality.
        if (METHOD_NAME_EQUALS.equals(methodName)) {
            return proxy == args[0];
        }else if (METHOD_NAME_HASH_CODE.equals(methodName)) {
            return System.identityHashCode(proxy);
        }else if (METHOD_NAME_UNWRAP.equals(methodName)) {
            // If the proxy does not implement the requested class, the call drops through to the
            // target's unwrap.
            if (((Class<?>) args[0]).isInstance(proxy)) {
                return proxy;
            }
        }else if (METHOD_NAME_IS_WRAPPER_FOR.equals(methodName)) {
            if (((Class<?>) args[0]).isInstance(proxy)) {
                return true;
            }
        }else if (METHOD_NAME_GET_TARGET_DATA_SOURCE.equals(methodName)) {
            return target;
        }else if (METHOD_NAME_GET_CONNECTION.equals(methodName)) {
            return getConnection(method, args);
        }
        return ReflectUtils.invokeObjectMethod(method, target, args);
    }


    /**
     * Both getConnection overloads, with and without credentials, arrive here with their args
     * forwarded unchanged. The returned proxy implements only ConnectionProxy, so callers see that
     * interface and whatever it extends.
     */
    private Connection getConnection(final Method method, final Object[] args) throws CommonException {
        Connection connection = (Connection) ReflectUtils.invokeObjectMethod(method, target, args);
        return (Connection) Proxy.newProxyInstance(
                ConnectionProxy.class.getClassLoader(),
                new Class[]{ConnectionProxy.class},
                new ConnectionInvocationHandler(connection)
        );
    }


}
