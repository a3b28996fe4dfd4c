/*
 * Intercepts calls on a proxied Statement to log each executed SQL with its elapsed milliseconds
 * and bound parameters. Setter calls such as setInt or setTimestamp are recorded as display text
 * in parameters before being forwarded; executeQuery and executeUpdate log the SQL and, if any
 * were recorded, the parameter list, which is then emptied. addBatch stores one
 * BatchStatementSqlInfo per call and executeBatch logs them against its update counts. Any call
 * not handled here is forwarded to the wrapped statement through ReflectUtils.invokeObjectMethod;
 * all state lives in the handler, one per statement proxy.
 */
package org.ralmemex.db.datasource.reflect.invocation;

import com.google.common.reflect.AbstractInvocationHandler;

import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.ralmemex.utils.reflect.ReflectUtils;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据源的Statement对象的方法调用处理器类
 */
public class StatementInvocationHandler extends AbstractInvocationHandler {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Protected because PreparedStatementInvocationHandler matches the same names; each name also
     * matches every overload, such as executeUpdate(String, int).
     */
    protected static final String METHOD_NAME_EXECUTE_QUERY = "executeQuery";
    protected static final String METHOD_NAME_EXECUTE_UPDATE = "executeUpdate";
    protected static final String METHOD_NAME_EXECUTE = "execute";
    /**
     * Setters missing from the lists below, such as setBytes or setArray, are forwarded without
     * being recorded.
     */
    private static final String SET_OBJECT_METHOD_NAME = "setObject";
    /**
     * These values are shown with String.valueOf; for the primitive setters the boxed value is
     * never null, so the null placeholder can only come from setString, setNString or
     * setBigDecimal.
     */
    private static final String[] SET_METHOD_NAMES = new String[]{
            "setString",// 这个方法只支持将java String对象转换为数据库中的varchar/char/text类型
            "setNString",// 这个方法能够将java string对象转换为数据库中的nvarchar/nchar/ntext类型
            "setInt",
            "setFloat",
            "setShort",
            "setDouble",
            "setBigDecimal",
            "setLong",
            "setBoolean",
    };
    private static final String[] DATETIME_SET_METHOD_NAMES = new String[]{
            "setTimestamp",
            "setDate",
            "setTime",
    };
    private static final String SET_BINARY_STREAM_METHOD_NAME = "setBinaryStream";
    private static final String SET_BLOB_METHOD_NAME = "setBlob";
    private static final String[] SET_CLOB_METHOD_NAMES = new String[]{
            "setClob",
            "setNClob",
    };
    private static final String SET_NULL_METHOD_NAME = "setNull";
    private static final String[] SET_CHARACTER_STREAM_METHOD_NAMES = new String[]{
            "setCharacterStream",
            "setNCharacterStream",
    };
    /**
     * Argument count of the overloads that take a Calendar, e.g. setTimestamp(int, Timestamp,
     * Calendar); the forms without a Calendar have two arguments.
     */
    private static final int DATETIME_SET_METHOD_CALENDAR_ARGS = 3;
    protected static final String METHOD_NAME_ADD_BATCH = "addBatch";
    private static final String METHOD_NAME_EXECUTE_BATCH = "executeBatch";
    private static final String METHOD_NAME_CLEAR_BATCH = "clearBatch";
    private static final String METHOD_NAME_CLEAR_PARAMETERS = "clearParameters";

    private final Statement target;

    /**
     * parameters属性用于保存SQL语句中的参数
     * key为参数索引位置或参数名称
     * value为参数值
     * 通过TreeMap对key进行自动排序
     */
    private final SortedMap<Object, String> parameters;
    /**
     * Holds one entry per addBatch, in call order. It is emptied by clearBatch, after
     * executeBatch has logged it, and when executeBatch fails.
     */
    private final List<BatchStatementSqlInfo> batchStatementSqlInfos;
    /**
     * Chosen once in the constructor: debug if enabled, else info, else nothing is logged.
     */
    private boolean logDebug = false;
    private boolean logInfo = false;

    public StatementInvocationHandler(final Statement target) {
        this.target = target;
        this.parameters = new TreeMap<>();
        this.batchStatementSqlInfos = new ArrayList<>();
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
    protected void log(final String format, final Object... arguments) {
        if (logDebug) {
            logger.debug(format, arguments);
        } else if (logInfo) {
            logger.info(format, arguments);
        }
    }

    /**
     * SQL-executing calls return early; setter and batch-control calls fall into the second chain,
     * which records state and then, unless it returned, forwards the call to the target at the
     * end.
     */
    @Override
    protected Object handleInvocation(final Object proxy, final Method method, @Nullable final Object[] args)
            throws Throwable {
        final String methodName = method.getName();
        if ("unwrap".equals(methodName)) {
            // unwrap or isWrapperFor for a class the proxy does not implement falls through, so
            // unwrapping to a driver class still reaches the real statement.
            if (((Class<?>) args[0]).isInstance(proxy)) {
                return proxy;
            }
        } else if ("isWrapperFor".equals(methodName)) {
            if (((Class<?>) args[0]).isInstance(proxy)) {
                return true;
            }
        } else if (METHOD_NAME_EXECUTE_QUERY.equals(methodName)) {// 增强查询
            // Every Statement overload of these three takes the SQL as its first argument;
            // PreparedStatementInvocationHandler catches the parameterless forms before they reach
            // this cast.
            return executeQuery(method, (String) args[0], args);
        } else if (METHOD_NAME_EXECUTE_UPDATE.equals(methodName)) {// 增强更新
            return executeUpdate(method, (String) args[0], args);
        } else if (METHOD_NAME_EXECUTE.equals(methodName)) {// 增强某些sql语句
            return execute(method, (String) args[0], args);
        }
        // Keys are the setter's first argument, an Integer index or, for named CallableStatement
        // setters, a String name; setting the same key again replaces the earlier text.
        if (SET_NULL_METHOD_NAME.equals(methodName)) {// 设置参数为空
            parameters.put(args[0], "{空值}");
        } else if (SET_OBJECT_METHOD_NAME.equals(methodName)) {// 设置参数对象
            if (args[1] == null) {// 空值
                parameters.put(args[0], "{空值}");
            } else if (args[1] instanceof byte[] || args[1] instanceof Byte[]) {// 二进制流数据不输出
                parameters.put(args[0], "{二进制流}");
            } else {
                parameters.put(args[0], String.valueOf(args[1]));
            }
        } else if (ArrayUtils.contains(SET_METHOD_NAMES, methodName)) {
            parameters.put(args[0], args[1] == null ? "{空值}" : String.valueOf(args[1]));
        } else if (ArrayUtils.contains(DATETIME_SET_METHOD_NAMES, methodName)) {// 设置日期和时间
            // With a Calendar the value is formatted without a zone and the calendar's time zone
            // display name is appended in parentheses; without one the zone offset is part of the
            // formatted text.
            if (args.length == DATETIME_SET_METHOD_CALENDAR_ARGS) {// 设置日历
                // Timestamp, java.sql.Date and Time all extend java.util.Date, so one cast serves
                // setTimestamp, setDate and setTime.
                parameters.put(
                        args[0],
                        args[1] == null ? "{空值}"
                                : DateFormatUtils.ISO_8601_EXTENDED_DATETIME_FORMAT.format((Date) args[1])
                                + (args[2] != null ? "(" + ((Calendar) args[2]).getTimeZone().getDisplayName() + ")" : "")
                );
            } else {
                parameters.put(
                        args[0],
                        args[1] == null ? "{空值}"
                                : DateFormatUtils.ISO_8601_EXTENDED_DATETIME_TIME_ZONE_FORMAT.format((Date) args[1])
                );
            }
        } else if (SET_BINARY_STREAM_METHOD_NAME.equals(methodName)) {// 设置二进制流
            // Only a placeholder is stored, so the stream itself is neither read nor kept by the
            // handler.
            parameters.put(
                    args[0],
                    args[1] == null ? "{空值}" : "{二进制流}"
            );
        } else if (ArrayUtils.contains(SET_CHARACTER_STREAM_METHOD_NAMES, methodName)) {// 设置字符流
            parameters.put(
                    args[0],
                    args[1] == null ? "{空值}" : "{字符流}"
            );
        } else if (SET_BLOB_METHOD_NAME.equals(methodName)) {// 设置Blob对象
            parameters.put(
                    args[0],
                    args[1] == null ? "{空值}" : "{Blob对象}"
            );
        } else if (ArrayUtils.contains(SET_CLOB_METHOD_NAMES, methodName)) {// 设置Clob对象
            parameters.put(
                    args[0],
                    args[1] == null ? "{空值}" : "{Clob对象}"
            );
        } else if (METHOD_NAME_ADD_BATCH.equals(methodName)) { // 收集批处理SQL语句
            // A plain Statement has no setters, so the entry's parameter text is empty and
            // executeBatch uses the message without parameters.
            return addBatch(method, (String) args[0], args);
        } else if (METHOD_NAME_EXECUTE_BATCH.equals(methodName)) { // 执行批处理SQL语句
            return executeBatch(method, args);
        } else if (METHOD_NAME_CLEAR_BATCH.equals(methodName)) {
            // Clearing the record before forwarding keeps it in step with the driver's batch.
            batchStatementSqlInfos.clear();
        } else if (METHOD_NAME_CLEAR_PARAMETERS.equals(methodName)) {
            parameters.clear();
        }
        return ReflectUtils.invokeObjectMethod(method, target, args);
    }

    /**
     * 增强执行批处理SQL
     *
     * @param method 方法
     * @param args   参数
     * @return 返回执行结果
     */
    private Object executeBatch(Method method, Object... args) throws Throwable {
        // Example: two addBatch calls followed by executeBatch returning {1, 3} log a start line,
        // per-statement lines numbered 1 and 2 with counts 1 and 3, then a summary of 2 statements
        // and the total time; a single entry logs one line using result[0].
        long startTime = System.currentTimeMillis();
        final int[] result;
        try {
            // executeBatch takes no parameters, so an empty array is passed whatever args holds.
            result = (int[]) ReflectUtils.invokeObjectMethod(method, target, new Object[0]);
        } catch (Throwable e) {
            // The driver resets its batch when the execution fails, so the record is reset too.
            batchStatementSqlInfos.clear();
            throw e;
        }
        long endTime = System.currentTimeMillis();
        // size counts recorded addBatch calls; result[i] is paired with the i-th entry in call
        // order.
        int size = batchStatementSqlInfos.size();
        // With nothing recorded, nothing is logged and the driver's result is still returned.
        if (size > 0) {
            if (size == 1) {
                final BatchStatementSqlInfo batchStatementSqlInfo = batchStatementSqlInfos.get(0);
                // Blank parameter text, from a plain Statement or a prepared statement with no
                // setter calls before addBatch, selects the shorter message.
                if (StringUtils.isNotBlank(batchStatementSqlInfo.getParametersInfo())) {
                    log(
                            "执行SQL语句:{},参数:[{}],成功处理:{}条数据,执行时间:{}毫秒",
                            batchStatementSqlInfo.getSql(),
                            batchStatementSqlInfo.getParametersInfo(),
                            result[0],
                            (endTime - startTime)
                    );
                } else {
                    log(
                            "执行SQL语句:{},成功处理:{}条数据,执行时间:{}毫秒",
                            batchStatementSqlInfo.getSql(),
                            result[0],
                            (endTime - startTime)
                    );
                }
            } else {
                log("开始执行批处理SQL语句");
                for (int i = 0; i < size; i ++) {
                    final BatchStatementSqlInfo batchStatementSqlInfo = batchStatementSqlInfos.get(i);
                    if (StringUtils.isNotBlank(batchStatementSqlInfo.getParametersInfo())) {
                        log(
                                "执行第{}条SQL语句:{},参数:[{}],成功处理:{}条数据",
                                (i + 1),
                                batchStatementSqlInfo.getSql(),
                                batchStatementSqlInfo.getParametersInfo(),
                                result[i]
                        );
                    } else {
                        log(
                                "执行第{}条SQL语句:{},成功处理:{}条数据",
                                (i + 1),
                                batchStatementSqlInfo.getSql(),
                                result[i]
                        );
                    }
                }
                log(
                        "结束执行批处理SQL语句,总共执行{}条SQL语句,总共执行时间:{}毫秒",
                        size,
                        (endTime - startTime)
                );
            }
            // Cleared once logged; a failed execution cleared them above.
            batchStatementSqlInfos.clear();
        }
        return result;
    }

    /**
     * 增强批量add
     *
     * @param method 方法
     * @param args   参数
     * @return 返回add结果
     */
    protected Object addBatch(Method method, String sql, Object... args) throws Throwable {
        // The driver call runs first, so a failed addBatch leaves no entry; getParametersInfo then
        // empties the map, giving each entry only the setters called since the previous addBatch
        // or logged execution, e.g. setInt(1, 5) and setString(2, "a") give "#1:5,#2:a".
        Object result = ReflectUtils.invokeObjectMethod(method, target, args);
        batchStatementSqlInfos.add(new BatchStatementSqlInfo(sql, getParametersInfo()));
        return result;
    }

    /**
     * 增强执行execute方法
     *
     * @param method 方法
     * @param sql    SQL语句
     * @param args   参数
     * @return 返回执行结果
     */
    protected boolean execute(final Method method, final String sql, final Object... args) throws Throwable {
        // Only the SQL and time are logged; recorded parameters are neither shown nor cleared
        // here, so they stay in parameters for the next logging call.
        long startTime = System.currentTimeMillis();
        final boolean result = (boolean) ReflectUtils.invokeObjectMethod(method, target, args);
        long endTime = System.currentTimeMillis();
        log("执行SQL语句:{},执行时间:{}毫秒", sql, (endTime - startTime));
        return result;
    }

    /**
     * 增强执行executeQuery方法
     *
     * @param method 方法
     * @param sql    SQL语句
     * @param args   参数
     * @return 返回执行结果
     */
    protected ResultSet executeQuery(final Method method, final String sql, final Object... args) throws Throwable {
        long startTime = System.currentTimeMillis();
        final ResultSet result = (ResultSet) ReflectUtils.invokeObjectMethod(method, target, args);
        long endTime = System.currentTimeMillis();
        // getParametersInfo empties the map, so running the same prepared statement again without
        // calling setters logs no parameters even though the driver keeps its bound values.
        if (parameters.size() > 0) {
            log("执行SQL语句:{},参数:[{}],执行时间:{}毫秒", sql, getParametersInfo(), (endTime - startTime));
        } else {
            log("执行SQL语句:{},执行时间:{}毫秒", sql, (endTime - startTime));
        }
        return result;
    }

    /**
     * 增强执行executeUpdate方法
     *
     * @param method 方法
     * @param sql    SQL语句
     * @param args   参数
     * @return 返回执行结果
     */
    protected int executeUpdate(final Method method, final String sql, final Object... args) throws Throwable {
        long startTime = System.currentTimeMillis();
        final int records = (int) ReflectUtils.invokeObjectMethod(method, target, args);
        long endTime = System.currentTimeMillis();
        if (parameters.size() > 0) {
            log("执行SQL语句:{},参数:[{}],成功处理:{}条数据,执行时间:{}毫秒", sql, getParametersInfo(), records, (endTime - startTime));
        } else {
            log("执行SQL语句:{},成功处理:{}条数据,执行时间:{}毫秒", sql, records, (endTime - startTime));
        }
        return records;
    }

    /**
     * 获取参数信息
     *
     * @return 返回参数信息字符串
     */
    private String getParametersInfo() {
        // Formats the entries in TreeMap key order, e.g. keys 1, 2 and 10 with values 5, abc and x
        // give "#1:5,#2:abc,#10:x"; String keys print as name:value without the hash sign.
        StringBuffer stringBuffer = new StringBuffer();
        Iterator<Object> iterator = parameters.keySet().iterator();
        while (iterator.hasNext()) {
            // The comma goes before every entry except the first, so no trailing separator
            // remains.
            if (!stringBuffer.isEmpty()) {
                stringBuffer.append(",");
            }
            Object key = iterator.next();
            String parameter = parameters.get(key);
            if (key instanceof String) {
                stringBuffer.append(key + ":" + parameter);
            } else {
                stringBuffer.append("#" + key + ":" + parameter);
            }
        }
        // Clearing here makes each logging call or addBatch own only the parameters set since the
        // previous one.
        parameters.clear();// 清空参数
        return stringBuffer.toString();
    }
}
