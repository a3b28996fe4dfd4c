/*
 * Intercepts calls made on a proxied Connection and dispatches them by method name.
 * prepareStatement and prepareCall return a proxy driven by PreparedStatementInvocationHandler
 * that remembers the SQL, createStatement returns one driven by StatementInvocationHandler, and
 * createBlob, createClob and createNClob are timed and logged. Everything else, including an
 * unwrap or isWrapperFor the proxy cannot satisfy, is forwarded to the wrapped connection through
 * ReflectUtils.invokeObjectMethod. The log level is sampled once in the constructor and fixed for
 * the handler's lifetime.
 */
package org.ralmemex.db.datasource.reflect.invocation;

import com.google.common.reflect.AbstractInvocationHandler;
import com.google.common.reflect.Reflection;

import java.lang.reflect.Method;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.ralmemex.utils.reflect.ReflectUtils;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据源的Connection对象的方法调用处理器
 */
public class ConnectionInvocationHandler extends AbstractInvocationHandler {
    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Names are compared with Method.getName(), so one constant covers every overload, e.g. all
     * prepareStatement variants with generated keys, column indexes or result set options.
     */
    private static final String METHOD_NAME_PREPARE_STATEMENT = "prepareStatement";
    private static final String METHOD_NAME_CREATE_STATEMENT = "createStatement";
    private static final String METHOD_NAME_PREPARE_CALL = "prepareCall";
    private static final String METHOD_NAME_CREATE_BLOB = "createBlob";
    private static final String METHOD_NAME_CREATE_CLOB = "createClob";
    private static final String METHOD_NAME_CREATE_NCLOB = "createNClob";

    private final Connection target;
    /**
     * At most one of these flags is true: debug wins over info, and with both off log writes
     * nothing.
     */
    private boolean logDebug = false;
    private boolean logInfo = false;

    /**
     * 构造函数
     *
     * @param target 被代理的对象
     */
    public ConnectionInvocationHandler(Connection target) {
        this.target = target;
        // The level is read only here, so changing the logger level later does not affect a
        // connection handler that already exists.
        if (logger.isDebugEnabled()) {
            logDebug = true;
        } else if (logger.isInfoEnabled()) {
            logInfo = true;
        }
    }

    /**
     * 输出日志
     *
     * @param format    消息格式
     * @param arguments 消息参数
     */
    private void log(final String format, final Object... arguments) {
        if (logDebug) {
            logger.debug(format, arguments);
        } else if (logInfo) {
            logger.info(format, arguments);
        }
    }

    /**
     * Guava's AbstractInvocationHandler answers equals, hashCode and toString itself, so only the
     * remaining Connection methods arrive here.
     */
    @Override
    protected Object handleInvocation(final Object proxy, final Method method, @Nullable final Object[] args)
            throws Throwable {
        final String methodName = method.getName();
        if ("unwrap".equals(methodName)) {
            // The proxy implements ConnectionProxy, Connection and Wrapper, so
            // unwrap(Connection.class) returns the proxy rather than the driver connection; a
            // class the proxy is not an instance of falls through and the driver's connection
            // answers.
            if (((Class<?>) args[0]).isInstance(proxy)) {
                return proxy;
            }
        } else if ("isWrapperFor".equals(methodName)) {
            if (((Class<?>) args[0]).isInstance(proxy)) {
                return true;
            }
        } else if (METHOD_NAME_PREPARE_STATEMENT.equals(methodName)
                || METHOD_NAME_PREPARE_CALL.equals(methodName)) {
            return prepareStatement(method, args);
        } else if (METHOD_NAME_CREATE_STATEMENT.equals(methodName)) {
            return createStatement(method, args);
        } else if (METHOD_NAME_CREATE_BLOB.equals(methodName)) {
            return createBlob(method, args);
        } else if (METHOD_NAME_CREATE_CLOB.equals(methodName)) {
            return createClob(method, args);
        } else if (METHOD_NAME_CREATE_NCLOB.equals(methodName)) {
            return createNclob(method, args);
        }
        return ReflectUtils.invokeObjectMethod(method, target, args);
    }

    /**
     * 增强创建NClob的方法
     *
     * @param method 方法
     * @param args   参数
     * @return 返回创建的对象
     */
    private NClob createNclob(Method method, Object[] args) throws Throwable {
        // Only the driver call is timed; the returned NClob is handed back without a proxy.
        long startTime = System.currentTimeMillis();
        final NClob nclob = (NClob) ReflectUtils.invokeObjectMethod(method, target, args);
        long endTime = System.currentTimeMillis();
        log("创建NClob,执行时间:{}毫秒", (endTime - startTime));
        return nclob;
    }

    /**
     * 增强创建Clob对象的方法
     *
     * @param method 方法
     * @param args   参数
     * @return 返回创建的对象
     */
    private Clob createClob(Method method, Object[] args) throws Throwable {
        long startTime = System.currentTimeMillis();
        final Clob clob = (Clob) ReflectUtils.invokeObjectMethod(method, target, args);
        long endTime = System.currentTimeMillis();
        log("创建Clob,执行时间:{}毫秒", (endTime - startTime));
        return clob;
    }

    /**
     * 增强创建Blob对象的方法
     *
     * @param method 方法
     * @param args   参数
     * @return 返回创建的对象
     */
    private Blob createBlob(Method method, Object[] args) throws Throwable {
        long startTime = System.currentTimeMillis();
        final Blob blob = (Blob) ReflectUtils.invokeObjectMethod(method, target, args);
        long endTime = System.currentTimeMillis();
        log("创建Blob,执行时间:{}毫秒", (endTime - startTime));
        return blob;
    }

    /**
     * 增强创建Statement方法
     *
     * @param method 方法
     * @param args   参数
     * @return 返回创建的Statement代理对象
     */
    private Statement createStatement(Method method, Object[] args) throws Throwable {
        final Statement statement = (Statement) ReflectUtils.invokeObjectMethod(method, target, args);
        // Only the Statement interface is proxied, matching createStatement's return type; each
        // new handler keeps its own parameter and batch records for that one statement.
        return Reflection.newProxy(Statement.class, new StatementInvocationHandler(statement));
    }

    /**
     * 增强预编译Statement创建方法
     *
     * @param method 方法
     * @param args   参数
     * @return 返回预编译Statement代理对象
     */
    private PreparedStatement prepareStatement(Method method, Object[] args) throws Throwable {
        // Every prepareStatement and prepareCall overload takes the SQL as its first argument, so
        // it can be read here and kept for logging the later parameterless execute calls.
        final String sql = (String) args[0];
        final PreparedStatement statement = (PreparedStatement) ReflectUtils.invokeObjectMethod(method, target, args);
        // 代理接口取方法的返回类型,prepareCall时为CallableStatement
        final Class<? extends PreparedStatement> statementType = method.getReturnType()
                .asSubclass(PreparedStatement.class);
        // Proxying the return type lets callers of prepareCall still cast the result to
        // CallableStatement; the handler is the same PreparedStatementInvocationHandler in both
        // cases.
        return Reflection.newProxy(
                statementType,
                new PreparedStatementInvocationHandler(statement, sql)
        );
    }
}
