/*
 * Statement handler for prepared and callable statements that remembers the SQL given when the
 * statement was prepared.
 */
package org.ralmemex.db.datasource.invocation;

import static org.apache.commons.lang3.ArrayUtils.getLength;

import java.lang.reflect.Method;
import java.sql.PreparedStatement;

public class PreparedStatementInvocationHandler extends StatementInvocationHandler {

    private final String sql;

    public PreparedStatementInvocationHandler(PreparedStatement target, String sql) {
        super(target);
        this.sql = sql;
    }


    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String methodName = method.getName();
        // Only the no-argument execute methods use the stored SQL. Overloads taking a SQL string
        // go to the parent, which logs that string instead, and parameter setters are recorded by
        // the parent as well.
        if (METHOD_NAME_EXECUTE_QUERY.equals(methodName) && getLength(args) == 0) {
            return executeQuery(method, sql, args);
        }else if (METHOD_NAME_EXECUTE_UPDATE.equals(methodName) && getLength(args) == 0) {
            return executeUpdate(method, sql, args);
        }else if (METHOD_NAME_EXECUTE.equals(methodName) && getLength(args) == 0) {
            return execute(method, sql, args);
        }
        return super.invoke(proxy, method, args);
    }

}
