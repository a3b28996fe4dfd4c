/*
 * Wraps a JDBC DataSource in dynamic proxies that log executed SQL with its bound parameters,
 * affected row counts and elapsed milliseconds. The DataSource proxy wraps each Connection it
 * returns. The Connection proxy wraps each Statement, PreparedStatement and CallableStatement it
 * creates, and times LOB creation. Statement handlers record setter calls into a per-statement
 * sorted map, then render and clear that map when the statement executes or adds a batch entry.
 * Batch entries are kept until executeBatch logs them against its update counts, and each call not
 * answered by a handler itself reaches the wrapped object through ReflectUtils.invokeObjectMethod.
 */
package org.ralmemex.db.datasource.reflect;

import java.lang.reflect.Method;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.sql.DataSource;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.ralmemex.utils.reflect.ReflectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cglib.proxy.InvocationHandler;
import org.springframework.cglib.proxy.Proxy;

/**
 * 数据源代理接口类
 */
public interface DataProxy {

    /**
     * Every handler checks these two names first. When the requested type is one the proxy already
     * implements, the proxy answers itself, so callers unwrapping to a JDBC interface keep the
     * logging wrapper.
     */
    String PROXY_METHOD_NAME_UNWRAP = "unwrap";
    String PROXY_METHOD_NAME_IS_WRAPPER_FOR = "isWrapperFor";


    /**
     * 获取数据源代理对象
     *
     * @param target 数据源对象
     * @return 代理对象
     */
    static DataSource getDataSource(DataSource target) {
        // The proxy implements only DataSource, so casting it to a driver-specific class fails and
        // such access must go through unwrap.
        return (DataSource) Proxy.newProxyInstance(DataSource.class.getClassLoader(),
                new Class[]{DataSource.class}, new DataSourceInvocationHandler(target));
    }

    /**
     * 获取数据库连接代理对象
     *
     * @param target 数据库连接对象
     * @return 代理对象
     */
    static Connection getConnection(Connection target) {
        // Applies the same wrapping that DataSourceInvocationHandler gives each connection it
        // returns, so connections obtained some other way can be logged too.
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
                new Class[]{Connection.class}, new ConnectionInvocationHandler(target));
    }


    /**
     * 数据源方法调用处理器
     */
    class DataSourceInvocationHandler implements InvocationHandler {

        /**
         * Matched by name only, so the results of both getConnection() and getConnection(user,
         * password) are wrapped.
         */
        private static final String METHOD_NAME_GET_CONNECTION = "getConnection";
        private final DataSource target;

        public DataSourceInvocationHandler(DataSource target) {
            this.target = target;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

            final String methodName = method.getName();
            if (PROXY_METHOD_NAME_UNWRAP.equals(methodName)) {
                // If the requested type is not implemented by the proxy, control falls through to
                // the target's own unwrap or isWrapperFor.
                if (((Class<?>) args[0]).isInstance(proxy)) {
                    return proxy;
                }
            } else if (PROXY_METHOD_NAME_IS_WRAPPER_FOR.equals(methodName)) {
                if (((Class<?>) args[0]).isInstance(proxy)) {
                    return true;
                }
            }

            // Every remaining method is delegated first, so an exception from the target
            // propagates before any wrapping happens.
            final Object obj = ReflectUtils.invokeObjectMethod(method, target, args);

            // Replaces the raw connection with a logging proxy; without this step, statements
            // created from it would not be logged.
            if (METHOD_NAME_GET_CONNECTION.equals(methodName)) {
                return Proxy.newProxyInstance(Connection.class.getClassLoader(),
                        new Class[]{Connection.class}, new ConnectionInvocationHandler((Connection) obj));
            }

            return obj;
        }
    }


    /**
     * 数据库连接方法调用处理器
     */
    class ConnectionInvocationHandler implements InvocationHandler {
        /**
         * Named after the handler's simple class name, so the log configuration for
         * ConnectionInvocationHandler controls the LOB timing messages.
         */
        private final Logger logger = LoggerFactory.getLogger(this.getClass().getSimpleName());
        private static final String METHOD_NAME_PREPARE_STATEMENT = "prepareStatement";
        private static final String METHOD_NAME_CREATE_STATEMENT = "createStatement";
        private static final String METHOD_NAME_PREPARE_CALL = "prepareCall";
        private static final String METHOD_NAME_CREATE_BLOB = "createBlob";
        private static final String METHOD_NAME_CREATE_CLOB = "createClob";
        private static final String METHOD_NAME_CREATE_NCLOB = "createNClob";
        private final Connection target;
        /**
         * 日志输出-DEBUG模式
         */
        private boolean logDebug = false;
        /**
         * 日志输出-INFO模式
         */
        private boolean logInfo = false;

        public ConnectionInvocationHandler(Connection target) {
            this.target = target;

            // The level is read once, and debug wins over info. If neither is enabled at
            // construction, this handler logs nothing even after the level is lowered later.
            if (logger.isDebugEnabled()) {
                logDebug = true;
            } else if (logger.isInfoEnabled()) {
                logInfo = true;
            }

        }

        /**
         * 日志输出
         *
         * @param format    The format string
         * @param arguments A list of arguments
         */
        private void log(String format, Object... arguments) {
            // Each message goes out at exactly one level: debug if it was enabled at construction,
            // otherwise info.
            if (logDebug) {
                logger.debug(format, arguments);
            } else if (logInfo) {
                logger.info(format, arguments);
            }
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

            final String methodName = method.getName();
            if (PROXY_METHOD_NAME_UNWRAP.equals(methodName)) {
                if (((Class<?>) args[0]).isInstance(proxy)) {
                    return proxy;
                }
            } else if (PROXY_METHOD_NAME_IS_WRAPPER_FOR.equals(methodName)) {
                if (((Class<?>) args[0]).isInstance(proxy)) {
                    return true;
                }
            } else if (METHOD_NAME_PREPARE_STATEMENT.equals(methodName) || METHOD_NAME_PREPARE_CALL.equals(methodName)) {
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

            // Every other call, close and commit included, goes straight to the target without
            // logging.
            return ReflectUtils.invokeObjectMethod(method, target, args);
        }

        /**
         * LOB creation is timed, but the returned object is not proxied; the same holds for
         * createClob and createBlob below.
         */
        private NClob createNclob(Method method, Object[] args) throws Throwable {
            // Elapsed time is wall-clock milliseconds. If the target throws, the exception
            // propagates and nothing is logged.
            final long startTime = System.currentTimeMillis();
            final NClob nclob = (NClob) ReflectUtils.invokeObjectMethod(method, target, args);
            final long endTime = System.currentTimeMillis();
            log("创建NClob,执行时间:{}毫秒", (endTime - startTime));
            return nclob;
        }

        private Clob createClob(Method method, Object[] args) throws Throwable {
            final long startTime = System.currentTimeMillis();
            final Clob clob = (Clob) ReflectUtils.invokeObjectMethod(method, target, args);
            final long endTime = System.currentTimeMillis();
            log("创建Clob,执行时间:{}毫秒", (endTime - startTime));
            return clob;
        }

        private Blob createBlob(Method method, Object[] args) throws Throwable {
            final long startTime = System.currentTimeMillis();
            final Blob blob = (Blob) ReflectUtils.invokeObjectMethod(method, target, args);
            final long endTime = System.currentTimeMillis();
            log("创建Blob,执行时间:{}毫秒", (endTime - startTime));
            return blob;
        }

        /**
         * A plain statement carries no SQL until execution, so its handler takes the SQL from the
         * first argument of each execute call.
         */
        private Statement createStatement(Method method, Object[] args) throws Throwable {
            final Statement statement = (Statement) ReflectUtils.invokeObjectMethod(method, target, args);
            return (Statement) Proxy.newProxyInstance(Statement.class.getClassLoader(),
                    new Class[]{Statement.class}, new StatementInvocationHandler(statement));
        }

        private PreparedStatement prepareStatement(Method method, Object[] args) throws Throwable {
            // Captured before delegation so the prepared statement's no-argument execute methods
            // can be logged with this text.
            final String sql = (String) args[0];
            final PreparedStatement ps = (PreparedStatement) ReflectUtils.invokeObjectMethod(method, target, args);
            // The proxy implements the method's return type, which is CallableStatement for prepareCall.
            return (PreparedStatement) Proxy.newProxyInstance(PreparedStatement.class.getClassLoader(),
                    new Class[]{method.getReturnType()}, new PreparedStatementInvocationHandler(ps, sql));
        }
    }


    /**
     * Handles plain Statement proxies and serves as the base for prepared ones. There is one
     * instance per statement, so the parameter map and batch list belong to that statement alone.
     */
    class StatementInvocationHandler implements InvocationHandler {
        /**
         * The logger name drops the InvocationHandler suffix. Because getClass returns the runtime
         * class, it reads Statement here and PreparedStatement for the subclass.
         */
        private final Logger logger = LoggerFactory.getLogger(this.getClass().getSimpleName().replace("InvocationHandler", ""));
        protected static final String METHOD_NAME_EXECUTE_QUERY = "executeQuery";
        protected static final String METHOD_NAME_EXECUTE_UPDATE = "executeUpdate";
        protected static final String METHOD_NAME_EXECUTE = "execute";
        private static final String SET_OBJECT_METHOD_NAME = "setObject";
        /**
         * Values passed to these setters are logged through String.valueOf. Streams, LOBs and byte
         * arrays get a placeholder instead of their content.
         */
        private static final String[] SET_METHOD_NAMES = new String[]{"setString", "setNString", "setInt", "setFloat", "setShort", "setDouble", "setBigDecimal", "setLong", "setBoolean"};
        private static final String[] DATETIME_SET_METHOD_NAMES = new String[]{"setTimestamp", "setDate", "setTime"};
        private static final String SET_BINARY_STREAM_METHOD_NAME = "setBinaryStream";
        private static final String SET_BLOB_METHOD_NAME = "setBlob";
        private static final String[] SET_CLOB_METHOD_NAMES = new String[]{"setClob", "setNClob"};
        private static final String SET_NULL_METHOD_NAME = "setNull";
        private static final String[] SET_CHARACTER_STREAM_METHOD_NAMES = new String[]{"setCharacterStream", "setNCharacterStream"};
        /**
         * Argument count of the Calendar overloads of setTimestamp, setDate and setTime: index,
         * value and calendar.
         */
        private static final int DATETIME_SET_METHOD_CALENDAR_ARGS = 3;
        protected static final String METHOD_NAME_ADD_BATCH = "addBatch";
        private static final String METHOD_NAME_EXECUTE_BATCH = "executeBatch";
        private static final String METHOD_NAME_CLEAR_BATCH = "clearBatch";
        private static final String METHOD_NAME_CLEAR_PARAMETERS = "clearParameters";
        private final Statement target;
        /**
         * Keys are the parameter indexes or names exactly as passed to the setter, kept in
         * ascending order for rendering. A repeated setter on the same key overwrites the earlier
         * value.
         */
        private final SortedMap<Object, String> parameters;
        /**
         * Entries from addBatch in call order, matched by position to the update counts that
         * executeBatch returns.
         */
        private final List<BatchStatementSqlInfo> batchStatementSqlInfos;
        /**
         * 日志输出-DEBUG模式
         */
        private boolean logDebug = false;
        /**
         * 日志输出-INFO模式
         */
        private boolean logInfo = false;

        public StatementInvocationHandler(Statement target) {
            this.target = target;
            parameters = new TreeMap<>();
            batchStatementSqlInfos = new ArrayList<>();

            if (logger.isDebugEnabled()) {
                logDebug = true;
            } else if (logger.isInfoEnabled()) {
                logInfo = true;
            }

        }

        /**
         * 日志输出
         *
         * @param format    The format string
         * @param arguments A list of arguments
         */
        protected void log(String format, Object... arguments) {
            if (logDebug) {
                logger.debug(format, arguments);
            } else if (logInfo) {
                logger.info(format, arguments);
            }
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

            final String methodName = method.getName();
            if (PROXY_METHOD_NAME_UNWRAP.equals(methodName)) {
                if (((Class<?>) args[0]).isInstance(proxy)) {
                    return proxy;
                }
            } else if (PROXY_METHOD_NAME_IS_WRAPPER_FOR.equals(methodName)) {
                if (((Class<?>) args[0]).isInstance(proxy)) {
                    return true;
                }
            } else if (METHOD_NAME_EXECUTE_QUERY.equals(methodName)) {
                // The Statement overloads of these methods take the SQL text as their first
                // argument, so args[0] is what gets logged.
                return executeQuery(method, (String) args[0], args);
            } else if (METHOD_NAME_EXECUTE_UPDATE.equals(methodName)) {
                return executeUpdate(method, (String) args[0], args);
            } else if (METHOD_NAME_EXECUTE.equals(methodName)) {
                return execute(method, (String) args[0], args);
            }

            // Setter calls are only recorded here; they still reach the target through the
            // delegation at the end of this method.
            if (SET_NULL_METHOD_NAME.equals(methodName)) {
                parameters.put(args[0], "{空值}");
            } else if (SET_OBJECT_METHOD_NAME.equals(methodName)) {
                if (args[1] == null) {
                    parameters.put(args[0], "{空值}");
                } else if (args[1] instanceof byte[] || args[1] instanceof Byte[]) {
                    parameters.put(args[0], "{二进制流}");
                } else {
                    parameters.put(args[0], String.valueOf(args[1]));
                }
            } else if (ArrayUtils.contains(SET_METHOD_NAMES, methodName)) {
                parameters.put(args[0], args[1] == null ? "{空值}" : String.valueOf(args[1]));
            } else if (ArrayUtils.contains(DATETIME_SET_METHOD_NAMES, methodName)) {
                // With a Calendar, the value is formatted without an offset and the calendar's
                // time zone display name is appended in parentheses. Without one, the format
                // itself includes the zone offset.
                if (args.length == DATETIME_SET_METHOD_CALENDAR_ARGS) {
                    parameters.put(args[0], args[1] == null ? "{空值}" : DateFormatUtils.ISO_8601_EXTENDED_DATETIME_FORMAT.format((Date) args[1]) + (args[2] != null ? "(" + ((Calendar) args[2]).getTimeZone().getDisplayName() + ")" : ""));
                } else {
                    parameters.put(args[0], args[1] == null ? "{空值}" : DateFormatUtils.ISO_8601_EXTENDED_DATETIME_TIME_ZONE_FORMAT.format((Date) args[1]));
                }
            } else if (SET_BINARY_STREAM_METHOD_NAME.equals(methodName)) {
                parameters.put(args[0], args[1] == null ? "{空值}" : "{二进制流}");
            } else if (ArrayUtils.contains(SET_CHARACTER_STREAM_METHOD_NAMES, methodName)) {
                parameters.put(args[0], args[1] == null ? "{空值}" : "{字符流}");
            } else if (SET_BLOB_METHOD_NAME.equals(methodName)) {
                parameters.put(args[0], args[1] == null ? "{空值}" : "{Blob对象}");
            } else if (ArrayUtils.contains(SET_CLOB_METHOD_NAMES, methodName)) {
                parameters.put(args[0], args[1] == null ? "{空值}" : "{Clob对象}");
            } else if (METHOD_NAME_ADD_BATCH.equals(methodName)) {
                // Returned here because addBatch delegates on its own and then records the entry;
                // falling through would call the target a second time.
                return addBatch(method, (String) args[0], args);
            } else if (METHOD_NAME_EXECUTE_BATCH.equals(methodName)) {
                return executeBatch(method, args);
            } else if (METHOD_NAME_CLEAR_BATCH.equals(methodName)) {
                // The local record is cleared first, and the call then still reaches the target
                // below.
                batchStatementSqlInfos.clear();
            } else if (METHOD_NAME_CLEAR_PARAMETERS.equals(methodName)) {
                parameters.clear();
            }

            return ReflectUtils.invokeObjectMethod(method, target, args);
        }

        private Object executeBatch(Method method, Object... args) throws Throwable {
            final long startTime = System.currentTimeMillis();
            final int[] result;
            try {
                // Called with an empty argument array because executeBatch takes no arguments.
                result = (int[]) ReflectUtils.invokeObjectMethod(method, target, new Object[0]);
            } catch (Throwable e) {
                // The driver resets its batch when the execution fails, so the record is reset too.
                batchStatementSqlInfos.clear();
                throw e;
            }
            final long endTime = System.currentTimeMillis();
            final int size = batchStatementSqlInfos.size();

            // If no entries were recorded, nothing is logged and the counts are simply returned.
            if (size > 0) {
                // A single entry is logged like an ordinary update, using its one count from
                // result[0].
                if (size == 1) {
                    final BatchStatementSqlInfo batchStatementSqlInfo = batchStatementSqlInfos.get(0);
                    // parametersInfo is empty when no parameter was set before addBatch, and that
                    // selects the message without parameters.
                    if (StringUtils.isNotBlank(batchStatementSqlInfo.parametersInfo)) {
                        // A count of zero, or a negative driver status such as
                        // Statement.SUCCESS_NO_INFO (-2), leaves the count out of the message.
                        if (result[0] > 0) {
                            log("执行SQL语句:{},参数:[{}],成功处理:{}条数据,执行时间:{}毫秒", batchStatementSqlInfo.sql, batchStatementSqlInfo.parametersInfo, result[0], (endTime - startTime));
                        } else {
                            log("执行SQL语句:{},参数:[{}],执行时间:{}毫秒", batchStatementSqlInfo.sql, batchStatementSqlInfo.parametersInfo, (endTime - startTime));
                        }
                    } else {
                        if (result[0] > 0) {
                            log("执行SQL语句:{},成功处理:{}条数据,执行时间:{}毫秒", batchStatementSqlInfo.sql, result[0], (endTime - startTime));
                        } else {
                            log("执行SQL语句:{},执行时间:{}毫秒", batchStatementSqlInfo.sql, (endTime - startTime));
                        }
                    }
                } else {
                    log("开始执行批处理SQL语句");
                    // Example: three entries with counts {1, 0, 1} log entries 1 and 3 with a
                    // processed count and entry 2 without one, followed by a summary of 3
                    // statements and the total elapsed time.
                    for (int i = 0; i < size; i++) {
                        final BatchStatementSqlInfo batchStatementSqlInfo = batchStatementSqlInfos.get(i);
                        if (StringUtils.isNotBlank(batchStatementSqlInfo.parametersInfo)) {
                            if (result[i] > 0) {
                                log("执行第{}条SQL语句:{},参数:[{}],成功处理:{}条数据", (i + 1), batchStatementSqlInfo.sql, batchStatementSqlInfo.parametersInfo, result[i]);
                            } else {
                                log("执行第{}条SQL语句:{},参数:[{}]", (i + 1), batchStatementSqlInfo.sql, batchStatementSqlInfo.parametersInfo);
                            }
                        } else {
                            if (result[i] > 0) {
                                log("执行第{}条SQL语句:{},成功处理:{}条数据", (i + 1), batchStatementSqlInfo.sql, result[i]);
                            } else {
                                log("执行第{}条SQL语句:{}", (i + 1), batchStatementSqlInfo.sql);
                            }
                        }
                    }
                    log("结束执行批处理SQL语句,总共执行{}条SQL语句,总共执行时间:{}毫秒", size, (endTime - startTime));
                }

                // The recorded entries are cleared once they have been logged. If the delegate
                // throws, nothing is logged and they were cleared above.
                batchStatementSqlInfos.clear();
            }

            return result;
        }

        /**
         * Parameters are rendered only after the target accepts the entry, and rendering clears
         * them so the next entry starts empty. If the target throws, nothing is recorded and the
         * parameters are kept.
         */
        protected Object addBatch(Method method, String sql, Object... args) throws Throwable {
            final Object result = ReflectUtils.invokeObjectMethod(method, target, args);
            batchStatementSqlInfos.add(new BatchStatementSqlInfo(sql, getParametersInfo()));
            return result;
        }

        /**
         * The recorded parameters are shown and cleared, as in executeQuery.
         */
        protected boolean execute(Method method, String sql, Object... args) throws Throwable {
            final long startTime = System.currentTimeMillis();
            // If the target throws, nothing is logged and the recorded parameters stay in place
            // for the next attempt.
            final boolean result = (boolean) ReflectUtils.invokeObjectMethod(method, target, args);
            final long endTime = System.currentTimeMillis();
            if (parameters.size() > 0) {
                log("执行SQL语句:{},参数:[{}],执行时间:{}毫秒", sql, getParametersInfo(), (endTime - startTime));
            } else {
                log("执行SQL语句:{},执行时间:{}毫秒", sql, (endTime - startTime));
            }
            return result;
        }

        /**
         * Only the execution call is timed. The ResultSet is returned unwrapped, so fetching rows
         * is neither timed nor counted.
         */
        protected ResultSet executeQuery(Method method, String sql, Object... args) throws Throwable {
            final long startTime = System.currentTimeMillis();
            final ResultSet result = (ResultSet) ReflectUtils.invokeObjectMethod(method, target, args);
            final long endTime = System.currentTimeMillis();
            if (parameters.size() > 0) {
                log("执行SQL语句:{},参数:[{}],执行时间:{}毫秒", sql, getParametersInfo(), (endTime - startTime));
            } else {
                log("执行SQL语句:{},执行时间:{}毫秒", sql, (endTime - startTime));
            }
            return result;
        }

        protected int executeUpdate(Method method, String sql, Object... args) throws Throwable {
            final long startTime = System.currentTimeMillis();
            final int records = (int) ReflectUtils.invokeObjectMethod(method, target, args);
            final long endTime = System.currentTimeMillis();
            if (parameters.size() > 0) {
                final String parametersInfo = getParametersInfo();
                // Example: an UPDATE that touches 3 rows with parameters #1 and #2 set logs the
                // parameter message with count 3, while a count of 0 uses the message without a
                // count.
                if (records > 0) {
                    log("执行SQL语句:{},参数:[{}],成功处理:{}条数据,执行时间:{}毫秒", sql, parametersInfo, records, (endTime - startTime));
                } else {
                    log("执行SQL语句:{},参数:[{}],执行时间:{}毫秒", sql, parametersInfo, (endTime - startTime));
                }
            } else {
                if (records > 0) {
                    log("执行SQL语句:{},成功处理:{}条数据,执行时间:{}毫秒", sql, records, (endTime - startTime));
                } else {
                    log("执行SQL语句:{},执行时间:{}毫秒", sql, (endTime - startTime));
                }
            }

            return records;
        }

        /**
         * Produces text such as #1:5,#2:abc for setInt(1, 5) and setString(2, "abc"), in key
         * order. String keys render as name:value without the # sign.
         */
        private String getParametersInfo() {
            final StringBuffer stringBuffer = new StringBuffer();
            final Iterator<Object> iterator = parameters.keySet().iterator();
            Object key; String parameter;
            while (iterator.hasNext()) {
                if (!stringBuffer.isEmpty()) {
                    stringBuffer.append(",");
                }

                key = iterator.next();
                parameter = parameters.get(key);
                if (key instanceof String) {
                    stringBuffer.append(key + ":" + parameter);
                } else {
                    stringBuffer.append("#" + key + ":" + parameter);
                }
            }

            // Clearing here means each rendering consumes the parameters. A statement re-executed
            // without new setters logs no parameters, even though the driver still holds the
            // earlier values.
            parameters.clear();
            return stringBuffer.toString();
        }
    }


    /**
     * Logs the SQL given at prepare time, because the no-argument execute methods of
     * PreparedStatement carry no SQL of their own.
     */
    class PreparedStatementInvocationHandler extends StatementInvocationHandler {
        private final String sql;

        public PreparedStatementInvocationHandler(PreparedStatement target, String sql) {
            super(target);
            this.sql = sql;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            final String methodName = method.getName();
            // ArrayUtils.getLength returns 0 for a null array, so this test holds whether the
            // proxy passes null or an empty array. Overloads that take SQL fall through to the
            // base handler, which logs their own argument.
            if (METHOD_NAME_EXECUTE_QUERY.equals(methodName) && ArrayUtils.getLength(args) == 0) {
                return executeQuery(method, sql, args);
            } else if (METHOD_NAME_EXECUTE_UPDATE.equals(methodName) && ArrayUtils.getLength(args) == 0) {
                return executeUpdate(method, sql, args);
            } else if (METHOD_NAME_EXECUTE.equals(methodName) && ArrayUtils.getLength(args) == 0) {
                return execute(method, sql, args);
            } else if (METHOD_NAME_ADD_BATCH.equals(methodName)) {
                return addBatch(method, sql, args);
            }

            // Setters, unwrap, isWrapperFor, executeBatch and the clear methods are all handled by
            // the base class.
            return super.invoke(proxy, method, args);
        }
    }


    /**
     * Snapshot of one batch entry: its SQL and its rendered parameter text, which is empty when no
     * parameters were set.
     */
    record BatchStatementSqlInfo(String sql, String parametersInfo) {}

}
