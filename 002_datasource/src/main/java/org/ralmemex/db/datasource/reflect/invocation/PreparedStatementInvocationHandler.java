/*
 * Specialises statement interception for prepared and callable statements, whose SQL is fixed when
 * the statement is created. Parameterless executeQuery, executeUpdate and execute log the stored
 * SQL, addBatch records it, and every other call, including the parameter setters and overloads
 * that take their own SQL, goes to StatementInvocationHandler.
 */
package org.ralmemex.db.datasource.reflect.invocation;

import java.lang.reflect.Method;
import java.sql.PreparedStatement;

import org.apache.commons.lang3.ArrayUtils;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * 增强预编译Statement方法调用处理器类
 */
public class PreparedStatementInvocationHandler extends StatementInvocationHandler {
    private final String sql;

    /**
     * 构造函数
     *
     * @param target PreparedStatement目标对象
     * @param sql    SQL语句
     */
    public PreparedStatementInvocationHandler(PreparedStatement target, String sql) {
        super(target);
        this.sql = sql;
    }

    @Override
    protected Object handleInvocation(final Object proxy, final Method method, @Nullable final Object[] args)
            throws Throwable {
        final String methodName = method.getName();
        // ArrayUtils.getLength counts a null array as 0, so only the parameterless forms match; a
        // call carrying a SQL argument goes to super, which logs that argument instead.
        if (METHOD_NAME_EXECUTE_QUERY.equals(methodName) && ArrayUtils.getLength(args) == 0) {// 增强查询
            return executeQuery(method, sql, args);
        } else if (METHOD_NAME_EXECUTE_UPDATE.equals(methodName) && ArrayUtils.getLength(args) == 0) {// 增强更新
            return executeUpdate(method, sql, args);
        } else if (METHOD_NAME_EXECUTE.equals(methodName) && ArrayUtils.getLength(args) == 0) {// 增强某些sql语句
            return execute(method, sql, args);
        } else if (METHOD_NAME_ADD_BATCH.equals(methodName)) { // 收集批处理SQL语句
            return addBatch(method, sql, args);
        }
        return super.handleInvocation(proxy, method, args);
    }
}
