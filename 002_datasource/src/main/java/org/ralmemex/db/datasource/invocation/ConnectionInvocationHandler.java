/*
 * Handles calls on the Connection proxies that DataSourceInvocationHandler hands out. Identity
 * methods are answered on the proxy itself, and getTargetConnection exposes the real connection.
 * The statement factory methods return statement proxies whose handlers log execution. Every other
 * call goes straight to the wrapped connection.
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
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.ralmemex.exception.CommonException;
import org.ralmemex.utils.reflect.ReflectUtils;

public class ConnectionInvocationHandler implements InvocationHandler {

    private static final String METHOD_NAME_GET_TARGET_CONNECTION = "getTargetConnection";

    private static final String METHOD_NAME_PREPARE_STATEMENT = "prepareStatement";

    private static final String METHOD_NAME_CREATE_STATEMENT = "createStatement";

    private static final String METHOD_NAME_PREPARE_CALL = "prepareCall";


    /**
     * The real connection; each statement it creates is wrapped before the caller sees it.
     */
    private final Connection target;

    public ConnectionInvocationHandler(Connection target) {
        this.target = target;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String methodName = method.getName();
        if (METHOD_NAME_EQUALS.equals(methodName)) {
            // Equality and hashing use the proxy's identity, so two proxies over the same
            // connection are different keys in collections.
            return proxy == args[0];
        }else if (METHOD_NAME_HASH_CODE.equals(methodName)) {
            return System.identityHashCode(proxy);
        }else if (METHOD_NAME_UNWRAP.equals(methodName)) {
            // When the proxy does not implement the requested interface, control falls through to
            // the target's own unwrap.
            if (((Class<?>) args[0]).isInstance(proxy)) {
                return proxy;
            }
        }else  if (METHOD_NAME_IS_WRAPPER_FOR.equals(methodName)) {
            // Likewise, a failed match here is left to the target's isWrapperFor.
            if (((Class<?>) args[0]).isInstance(proxy)) {
                return true;
            }
        }else if (METHOD_NAME_GET_TARGET_CONNECTION.equals(methodName)) {
            // Gives callers the underlying connection, bypassing all wrapping.
            return target;
        }else if (METHOD_NAME_PREPARE_STATEMENT.equals(methodName)
            || METHOD_NAME_PREPARE_CALL.equals(methodName)) {
            // prepareCall results are wrapped the same way; their proxy exposes CallableStatement.
            return prepareStatement(method, args);
        }else if (METHOD_NAME_CREATE_STATEMENT.equals(methodName)) {
            return createStatement(method, args);
        }
        return ReflectUtils.invokeObjectMethod(method, target, args);
    }


    /**
     * The proxy implements only Statement, whatever subtype the driver returned, and its handler
     * has no SQL until an execute call supplies it.
     */
    private Statement createStatement(final Method method, final Object[] args) throws CommonException {
        Statement statement = (Statement) ReflectUtils.invokeObjectMethod(method, target, args);
        return (Statement) Proxy.newProxyInstance(
                Statement.class.getClassLoader(),
                new Class[]{Statement.class},
                new StatementInvocationHandler(statement)
        );
    }

    private PreparedStatement prepareStatement(final Method method, final Object[] args) throws CommonException {
        // The SQL is taken from the first argument of prepareStatement or prepareCall, so it can
        // be logged later when the statement is executed without arguments.
        String sql = (String) args[0];
        PreparedStatement preparedStatement = (PreparedStatement) ReflectUtils
                .invokeObjectMethod(method, target, args);
        // Using the invoked method's return type as the proxy interface makes the proxy match the
        // declared result type.
        return (PreparedStatement) Proxy.newProxyInstance(
                PreparedStatement.class.getClassLoader(),
                new Class[]{method.getReturnType()},
                new PreparedStatementInvocationHandler(preparedStatement, sql)
        );
    }

}
