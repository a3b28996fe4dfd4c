/*
 * Proxy handler that times JDBC statement execution and logs the SQL and elapsed milliseconds,
 * plus the parameters bound so far for queries and updates. Parameter setter calls are intercepted
 * to record a printable form of each value in a sorted map before being forwarded. Execute methods
 * run the real call, measure it and log through BaseInvocationHandler. Subclasses supply stored
 * SQL for executes that take no arguments.
 */
package org.ralmemex.db.datasource.invocation;

import static org.apache.commons.lang3.ArrayUtils.contains;
import static org.ralmemex.db.datasource.constants.DataSourceConstants.METHOD_NAME_EQUALS;
import static org.ralmemex.db.datasource.constants.DataSourceConstants.METHOD_NAME_HASH_CODE;
import static org.ralmemex.db.datasource.constants.DataSourceConstants.METHOD_NAME_IS_WRAPPER_FOR;
import static org.ralmemex.db.datasource.constants.DataSourceConstants.METHOD_NAME_UNWRAP;

import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.ralmemex.exception.CommonException;
import org.ralmemex.utils.reflect.ReflectUtils;

public class StatementInvocationHandler extends BaseInvocationHandler {

    protected static final String METHOD_NAME_EXECUTE_QUERY = "executeQuery";

    protected static final String METHOD_NAME_EXECUTE_UPDATE = "executeUpdate";

    protected static final String METHOD_NAME_EXECUTE = "execute";

    /**
     * Setters whose value is logged with String.valueOf.
     */
    private static final String[] SET_METHOD_NAMES = {"setString", "setObject", "setInt", "setFloat", "setShort",
            "setDouble", "setBigDecimal", "setLong", "setBoolean"};

    /**
     * Date and time setters, whose values are logged as ISO 8601 text.
     */
    private static final String[] DATETIME_SET_METHOD_NAMES = {"setTimestamp", "setDate", "setTime"};

    /**
     * Stream and LOB setters log only a placeholder, never the content.
     */
    private static final String SET_BINARY_STREAM_METHOD_NAME = "setBinaryStream";

    private static final String SET_BLOB_METHOD_NAME = "setBlob";

    private static final String SET_CLOB_METHOD_NAME = "setClob";

    private static final String SET_NULL_METHOD_NAME = "setNull";

    private static final String SET_ASCII_STREAM_METHOD_NAME = "setAsciiStream";

    /**
     * Argument count of the date setter overloads that take a Calendar: index, value and calendar.
     */
    private static final int DATETIME_SET_METHOD_CALENDAR_ARGS = 3;


    private final Statement target;

    /**
     * Bound values are keyed by the setter's first argument: an Integer index for positional
     * parameters, a String for named ones. The TreeMap keeps them in key order, so parameter 2
     * logs before 10 regardless of the order in which the setters ran.
     */
    private final SortedMap<Object, String> parameters;
    public StatementInvocationHandler(Statement target) {
        this.target = target;
        parameters = new TreeMap<Object, String>();
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String methodName = method.getName();
        // Identity equals and hashCode keep the proxy distinct from the raw statement.
        if (METHOD_NAME_EQUALS.equals(methodName)) {
            return proxy == args[0];
        }else if (METHOD_NAME_HASH_CODE.equals(methodName)) {
            return System.identityHashCode(proxy);
        }else if (METHOD_NAME_UNWRAP.equals(methodName)) {
            if (((Class<?>) args[0]).isInstance(proxy)) {
                return proxy;
            }
        }else if (METHOD_NAME_IS_WRAPPER_FOR.equals(methodName)) {
            if (((Class<?>) args[0]).isInstance(proxy)) {
                return true;
            }
        }else if (METHOD_NAME_EXECUTE_QUERY.equals(methodName)) {
            return executeQuery(method, (String) args[0], args);
        }else if (METHOD_NAME_EXECUTE_UPDATE.equals(methodName)) {
            return executeUpdate(method, (String) args[0], args);
        }else if (METHOD_NAME_EXECUTE.equals(methodName)) {
            return execute(method, (String) args[0], args);
        }

        // Recording happens before the call is forwarded. A later setter for the same index
        // replaces the earlier value.
        if (SET_NULL_METHOD_NAME.equals(methodName)) {
            parameters.put(args[0],"{空值}");
        }else if (contains(SET_METHOD_NAMES, methodName)) {
            parameters.put(args[0], args[1] == null ? "{空值}" : String.valueOf(args[1]));
        }else if (contains(DATETIME_SET_METHOD_NAMES, methodName)) {
            // With a Calendar, the value is printed in extended ISO date-time form followed by the
            // calendar zone's display name in parentheses. Without one, the format carries the
            // zone offset itself. A null value logs the null placeholder in either case.
            if (args.length == DATETIME_SET_METHOD_CALENDAR_ARGS) {
                parameters.put(args[0], args[1] == null ? "{空值}" : DateFormatUtils.ISO_8601_EXTENDED_DATETIME_FORMAT
                        .format((Date) args[1]) + (args[2] != null ? "(" + ((Calendar) args[2])
                        .getTimeZone().getDisplayName() + ")" : ""));
            }else {
                parameters.put(args[0], args[1] == null ? "{空值}" : DateFormatUtils
                        .ISO_8601_EXTENDED_DATETIME_TIME_ZONE_FORMAT.format((Date) args[1]));
            }
        }else if (SET_BINARY_STREAM_METHOD_NAME.equals(methodName)) {
            parameters.put(args[0], args[1] == null ? "{空值}" : "{二进制流}");
        }else if (SET_ASCII_STREAM_METHOD_NAME.equals(methodName)) {
            parameters.put(args[0], args[1] == null ? "{空值}" : "{Ascii字符流}");
        }else if (SET_BLOB_METHOD_NAME.equals(methodName)) {
            parameters.put(args[0], args[1] == null ? "{空值}" : "{Blob对象}");
        }else if (SET_CLOB_METHOD_NAME.equals(methodName)) {
            parameters.put(args[0],args[1] == null ? "{空值}" : "{Clob对象}");
        }
        // Every non-execute call, recorded or not, reaches the real statement.
        return ReflectUtils.invokeObjectMethod(method, target, args);
    }

    /**
     * Logs only the SQL and elapsed time; recorded parameters are not printed for execute.
     */
    protected boolean execute(final Method method, final String sql, final Object... args) throws CommonException {
        // Timing wraps only the driver call, so logging cost is excluded from the reported
        // milliseconds.
        long startTime = System.currentTimeMillis();
        Boolean result = (Boolean) ReflectUtils.invokeObjectMethod(method, target, args);
        long endTime = System.currentTimeMillis();
        log("执行SQL语句:{},执行时间:{}毫秒", sql, (endTime - startTime));
        return result;
    }

    protected ResultSet executeQuery(final Method method, final String sql, final Object... args)
            throws CommonException {
        long startTime = System.currentTimeMillis();
        ResultSet result = (ResultSet) ReflectUtils.invokeObjectMethod(method, target, args);
        long endTime = System.currentTimeMillis();
        // Example: setInt(1, 5) and setString(2, "a") log as [#1:5,#2:a]. Positional keys get a #
        // prefix, while named keys print bare.
        if (parameters.size() > 0) {
            StringBuffer stringBuffer = new StringBuffer();
            for (Iterator<Object> iterator = parameters.keySet().iterator(); iterator.hasNext(); ) {
                if (!stringBuffer.isEmpty()) {
                    stringBuffer.append(",");
                }
                Object key = iterator.next();
                String parameter = parameters.get(key);
                if (key instanceof String) {
                    stringBuffer.append(key + ":" + parameter);
                }else {
                    stringBuffer.append("#" + key + ":" + parameter);
                }
            }
            log("执行SQL语句:{},参数:[{}],执行时间:{}毫秒", sql, stringBuffer.toString(), (endTime - startTime));
        }else {
            log("执行SQL语句:{},执行时间:{}毫秒", sql, (endTime - startTime));
        }
        return result;
    }

    protected int executeUpdate(final Method method, final String sql, final Object... args)
            throws CommonException {
        long startTime = System.currentTimeMillis();
        // The driver's update count is logged as the number of rows processed and is returned
        // unchanged.
        int records = (Integer) ReflectUtils.invokeObjectMethod(method, target, args);
        long endTime = System.currentTimeMillis();
        if (parameters.size() > 0) {
            StringBuffer stringBuffer = new StringBuffer();
            for (Iterator<Object> iterator = parameters.keySet().iterator(); iterator.hasNext(); ) {
                if (!stringBuffer.isEmpty()) {
                    stringBuffer.append(",");
                }
                Object key = iterator.next();
                String parameter = parameters.get(key);
                if (key instanceof String) {
                    stringBuffer.append(key + ":" + parameter);
                }else {
                    stringBuffer.append("#" + key + ":" + parameter);
                }
            }
            log("执行SQL语句:{},参数:[{}],成功处理:{}条数据,执行时间:{}毫秒", sql, stringBuffer.toString(), records, (endTime - startTime));
        }else {
            log("执行SQL语句:{},成功处理:{}条数据,执行时间:{}毫秒", sql, records, (endTime - startTime));
        }
        return records;
    }

}
