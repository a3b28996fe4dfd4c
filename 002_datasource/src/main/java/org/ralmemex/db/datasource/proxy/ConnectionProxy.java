/*
 * Wraps a JDBC Connection in a Guava dynamic proxy so that the statements it creates are proxied
 * too, and their executions are logged with SQL, bound parameters, row counts and elapsed time.
 * ConnectionInvocationHandler times LOB creation and wraps new statements. createStatement yields
 * a StatementInvocationHandler proxy; prepareStatement and prepareCall yield
 * PreparedStatementInvocationHandler proxies that keep the SQL text. Statement handlers record
 * setter calls in a sorted parameter map, which is formatted and emptied when an execute logs it
 * or addBatch snapshots it, and executeBatch logs each snapshot next to its update count. Every
 * other call is forwarded to the wrapped object through ReflectUtils.
 */
package org.ralmemex.db.datasource.proxy;

import com.google.common.reflect.AbstractInvocationHandler;
import com.google.common.reflect.Reflection;

import java.lang.reflect.Method;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Wrapper;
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
 * Connection代理
 */
public interface ConnectionProxy extends Connection, Wrapper {


    /**
     * 获取Connection代理实现
     *
     * @param target 原Connection
     * @return Connection代理对象
     */
    static Connection getConnection(Connection target) {
        // Reflection.newProxy builds a JDK proxy implementing ConnectionProxy, so every Connection
        // and Wrapper method call on the result is routed to a fresh ConnectionInvocationHandler
        // bound to this target.
        return Reflection.newProxy(ConnectionProxy.class, new ConnectionInvocationHandler(target));
    }


    /**
     * ConnectionInvocationHandler
     */
    class ConnectionInvocationHandler extends AbstractInvocationHandler {

        /**
         * Named by the simple class name, so logging for this handler is configured under
         * "ConnectionInvocationHandler", not a package-qualified name.
         */
        private final Logger logger;


        /**
         * These are compared with Method.getName only, so every overload sharing a name is
         * intercepted whatever its parameter types.
         */
        private static final String METHOD_NAME_PREPARE_STATEMENT = "prepareStatement";

        private static final String METHOD_NAME_CREATE_STATEMENT = "createStatement";

        private static final String METHOD_NAME_PREPARE_CALL = "prepareCall";

        private static final String METHOD_NAME_CREATE_BLOB = "createBlob";

        private static final String METHOD_NAME_CREATE_CLOB = "createClob";

        private static final String METHOD_NAME_CREATE_NCLOB = "createNClob";



        /**
         * The real connection; non-intercepted calls go to it directly, and intercepted ones reach
         * it after timing or wrapping is set up.
         */
        private final Connection target;

        /**
         * Fixed once in the constructor. Debug enabled means messages go at debug; otherwise info
         * enabled means info; otherwise nothing is logged. Later logger level changes do not reach
         * an existing handler.
         */
        private boolean logDebug = false;

        private boolean logInfo = false;


        public ConnectionInvocationHandler(Connection target) {
            this.logger = LoggerFactory.getLogger(this.getClass().getSimpleName());
            this.target = target;
            if (logger.isDebugEnabled()) {
                this.logDebug = true;
            } else {
                if (logger.isInfoEnabled()) {
                    this.logInfo = true;
                }
            }
        }

        /**
         * 记录日志
         *
         * @param format 带占位符的消息
         * @param arguments 参数数组
         */
        private void log(String format, Object... arguments) {
            // Debug is checked first, so each message is written once, at the most detailed level
            // enabled at construction.
            if (logDebug) {
                logger.debug(format, arguments);
            } else if (logInfo) {
                logger.info(format, arguments);
            }
        }


        @Override
        protected Object handleInvocation(Object proxy, Method method, @Nullable Object[] args) throws Throwable {

            // Dispatch is by method name. Guava's AbstractInvocationHandler answers equals,
            // hashCode and toString itself, so those never arrive here.
            String methodName = method.getName();
            if ("unwrap".equals(methodName)) {
                // unwrap returns the proxy itself when the requested type is one the proxy
                // implements, such as Connection or ConnectionProxy. For any other type it falls
                // through, and the target's own unwrap answers.
                if (((Class<?>) args[0]).isInstance(proxy)) {
                    return proxy;
                }
            } else if ("isWrapperFor".equals(methodName)) {
                // Answers true for the proxy's own interfaces. For any other class the call falls
                // through to the target, which gives the final answer.
                if (((Class<?>) args[0]).isInstance(proxy)) {
                    return true;
                }
            } else if (METHOD_NAME_PREPARE_STATEMENT.equals(methodName) || METHOD_NAME_PREPARE_CALL.equals(methodName)) {
                // Both methods share one path because every JDBC overload of prepareStatement and
                // prepareCall takes the SQL string as its first argument.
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

            // Fallback for unwrap or isWrapperFor misses and for every method not listed above.
            return ReflectUtils.invokeObjectMethod(method, target, args);
        }

        private NClob createNclob(Method method, Object[] args) throws Throwable {
            // Only the driver call is timed. If the target throws, the exception propagates and no
            // log line is written.
            long startTime = System.currentTimeMillis();
            NClob nclob = (NClob) ReflectUtils.invokeObjectMethod(method, target, args);
            long endTime = System.currentTimeMillis();
            log("创建NClob,执行时间:{}毫秒", (endTime - startTime));
            return nclob;
        }

        private Clob createClob(Method method, Object[] args) throws Throwable {
            // Same timing pattern as NClob creation; a failure skips the log.
            long startTime = System.currentTimeMillis();
            Clob clob = (Clob) ReflectUtils.invokeObjectMethod(method, target, args);
            long endTime = System.currentTimeMillis();
            log("创建Clob,执行时间:{}毫秒", (endTime - startTime));
            return clob;
        }

        private Blob createBlob(Method method, Object[] args) throws Throwable {
            // Same timing pattern; the elapsed milliseconds are logged only after the target
            // returns.
            long startTime = System.currentTimeMillis();
            Blob blob = (Blob) ReflectUtils.invokeObjectMethod(method, target, args);
            long endTime = System.currentTimeMillis();
            log("创建Blob,执行时间:{}毫秒", (endTime - startTime));
            return blob;
        }

        private Statement createStatement(Method method, Object[] args) throws Throwable {
            // The raw statement is wrapped with no SQL attached. A plain Statement receives its
            // SQL later, as the argument to execute, executeQuery, executeUpdate or addBatch.
            Statement statement = (Statement) ReflectUtils.invokeObjectMethod(method, target, args);
            return Reflection.newProxy(Statement.class, new StatementInvocationHandler(statement));
        }

        private PreparedStatement prepareStatement(Method method, Object[] args) throws Throwable {
            // The SQL is read before the target call so the handler can log it on the
            // argument-less execute forms.
            String sql = (String) args[0];
            PreparedStatement ps = (PreparedStatement) ReflectUtils.invokeObjectMethod(method, target, args);
            // prepareCall must hand back a CallableStatement
            Class<? extends PreparedStatement> proxyInterface = METHOD_NAME_PREPARE_CALL.equals(method.getName())
                    ? CallableStatement.class : PreparedStatement.class;
            // Each statement gets its own handler, so recorded parameters and batch entries are
            // never shared between statements.
            return Reflection.newProxy(proxyInterface, new PreparedStatementInvocationHandler(ps, sql));
        }

    }


    /**
     * StatementInvocationHandler
     */
    class StatementInvocationHandler extends AbstractInvocationHandler {

        private final Logger logger;


        /**
         * Protected so PreparedStatementInvocationHandler can match the same execute and addBatch
         * names.
         */
        protected static final String METHOD_NAME_EXECUTE_QUERY = "executeQuery";
        protected static final String METHOD_NAME_EXECUTE_UPDATE = "executeUpdate";
        protected static final String METHOD_NAME_EXECUTE = "execute";

        private static final String SET_OBJECT_METHOD_NAME = "setObject";

        /**
         * Setters whose value is logged as String.valueOf(value). setObject, date/time, stream and
         * LOB setters get their own formatting below.
         */
        private static final String[] SET_METHOD_NAMES = new String[]{"setString", "setNString", "setInt", "setFloat", "setShort",
                "setDouble", "setBigDecimal", "setLong", "setBoolean"};

        /**
         * Each of these has a two-argument form and a three-argument form that adds a Calendar.
         */
        private static final String[] DATETIME_SET_METHOD_NAMES = new String[]{"setTimestamp", "setDate", "setTime"};

        private static final String SET_BINARY_STREAM_METHOD_NAME = "setBinaryStream";
        private static final String SET_BLOB_METHOD_NAME = "setBlob";

        private static final String[] SET_CLOB_METHOD_NAMES = new String[]{"setClob", "setNClob"};

        private static final String SET_NULL_METHOD_NAME = "setNull";

        private static final String[] SET_CHARACTER_STREAM_METHOD_NAMES = new String[]{"setCharacterStream", "setNCharacterStream"};

        /**
         * Argument count of the Calendar overloads: index, value, Calendar. Any other count takes
         * the zone-offset format.
         */
        private static final int DATETIME_SET_METHOD_CALENDAR_ARGS = 3;

        protected static final String METHOD_NAME_ADD_BATCH = "addBatch";

        private static final String METHOD_NAME_EXECUTE_BATCH = "executeBatch";

        private static final String METHOD_NAME_CLEAR_BATCH = "clearBatch";

        private static final String METHOD_NAME_CLEAR_PARAMETERS = "clearParameters";


        private final Statement target;

        /**
         * Keyed by each setter's first argument, an Integer index or a parameter name. The TreeMap
         * keeps keys sorted so indices print in order, and re-setting an index overwrites its
         * earlier text.
         */
        private final SortedMap<Object, String> parameters;

        /**
         * One entry per addBatch, in call order, so entry i lines up with element i of
         * executeBatch's update counts.
         */
        private final List<BatchStatementSqlInfo> batchStatementSqlInfos;

        private boolean logDebug = false;

        private boolean logInfo = false;





        public StatementInvocationHandler(Statement target) {
            this.logger = LoggerFactory.getLogger(this.getClass().getSimpleName());
            this.target = target;
            this.parameters = new TreeMap<>();
            this.batchStatementSqlInfos = new ArrayList<>();
            if (logger.isDebugEnabled()) {
                this.logDebug = true;
            } else {
                if (logger.isInfoEnabled()) {
                    this.logInfo = true;
                }
            }
        }


        /**
         * 记录日志
         *
         * @param format 带占位符的消息
         * @param arguments 参数数组
         */
        protected void log(String format, Object... arguments) {
            if (logDebug) {
                logger.debug(format, arguments);
            } else if (logInfo) {
                logger.info(format, arguments);
            }
        }


        @Override
        protected Object handleInvocation(Object proxy, Method method, @Nullable Object[] args) throws Throwable {

            String methodName = method.getName();
            if ("unwrap".equals(methodName)) {
                if (((Class<?>) args[0]).isInstance(proxy)) {
                    return proxy;
                }
            } else if ("isWrapperFor".equals(methodName)) {
                if (((Class<?>) args[0]).isInstance(proxy)) {
                    return true;
                }
            } else if (METHOD_NAME_EXECUTE_QUERY.equals(methodName)) {
                // On a plain Statement the SQL is the first argument. For prepared statements the
                // subclass intercepts the argument-less forms before reaching here.
                return executeQuery(method, (String) args[0], args);
            } else if (METHOD_NAME_EXECUTE_UPDATE.equals(methodName)) {
                return executeUpdate(method, (String) args[0], args);
            } else if (METHOD_NAME_EXECUTE.equals(methodName)) {
                return execute(method, (String) args[0], args);
            }

            // Setter calls are only recorded in this chain and still reach the target through the
            // forward at the end. The recorded text is used for logging only.
            if (SET_NULL_METHOD_NAME.equals(methodName)) {
                parameters.put(args[0], "{空值}");
            } else if (SET_OBJECT_METHOD_NAME.equals(methodName)) {
                if (args[1] == null) {
                    parameters.put(args[0], "{空值}");
                } else {
                    // Byte arrays are not printed; a binary placeholder is recorded instead.
                    if (args[1] instanceof byte[] || args[1] instanceof Byte[]) {
                        parameters.put(args[0], "{二进制流}");
                    } else {
                        parameters.put(args[0], String.valueOf(args[1]));
                    }
                }
            } else if (ArrayUtils.contains(SET_METHOD_NAMES, methodName)) {
                // For example, setInt(2, 42) stores key 2 with text "42", while a null value
                // stores the null placeholder.
                parameters.put(args[0], args[1] == null ? "{空值}" : String.valueOf(args[1]));
            } else if (ArrayUtils.contains(DATETIME_SET_METHOD_NAMES, methodName)) {
                if (args.length == DATETIME_SET_METHOD_CALENDAR_ARGS) {
                    // With a Calendar, as in setTimestamp(1, ts, cal), the value prints in ISO
                    // 8601 extended form without a zone, followed by the calendar time zone's
                    // display name in parentheses. A null Calendar appends nothing.
                    parameters.put(args[0], args[1] == null ? "{空值}" : (DateFormatUtils.ISO_8601_EXTENDED_DATETIME_FORMAT.format((Date) args[1])
                            + (args[2] != null ? "(" + ((Calendar) args[2]).getTimeZone().getDisplayName() + ")" : "")));
                } else {
                    // The two-argument form uses the ISO 8601 pattern that carries a zone offset,
                    // formatted in the JVM default time zone.
                    parameters.put(args[0], args[1] == null ? "{空值}" : DateFormatUtils.ISO_8601_EXTENDED_DATETIME_TIME_ZONE_FORMAT.format((Date) args[1]));
                }
            } else if (SET_BINARY_STREAM_METHOD_NAME.equals(methodName)) {
                // Stream content is never read; only a placeholder is recorded, so the stream
                // stays intact for the driver.
                parameters.put(args[0], args[1] == null ? "{空值}" : "{二进制流}");
            } else if (ArrayUtils.contains(SET_CHARACTER_STREAM_METHOD_NAMES, methodName)) {
                parameters.put(args[0], args[1] == null ? "{空值}" : "{字符流}");
            } else if (SET_BLOB_METHOD_NAME.equals(methodName)) {
                // Blob and Clob contents are likewise not read, only marked.
                parameters.put(args[0], args[1] == null ? "{空值}" : "{Blob对象}");
            } else if (ArrayUtils.contains(SET_CLOB_METHOD_NAMES, methodName)) {
                parameters.put(args[0], args[1] == null ? "{空值}" : "{Clob对象}");
            } else if (METHOD_NAME_ADD_BATCH.equals(methodName)) {
                // Returns directly because addBatch forwards to the target itself, so the shared
                // forward below is not reached a second time.
                return addBatch(method, (String) args[0], args);
            } else if (METHOD_NAME_EXECUTE_BATCH.equals(methodName)) {
                return executeBatch(method, args);
            } else if (METHOD_NAME_CLEAR_BATCH.equals(methodName)) {
                // Recorded entries are dropped, and the call still falls through to the target, so
                // both batches stay in step.
                batchStatementSqlInfos.clear();
            } else if (METHOD_NAME_CLEAR_PARAMETERS.equals(methodName)) {
                // The same happens for parameters: the record is cleared locally and
                // clearParameters is still forwarded.
                parameters.clear();
            }

            // Reached by every setter, clearBatch, clearParameters, unwrap or isWrapperFor misses,
            // and all unlisted methods.
            return ReflectUtils.invokeObjectMethod(method, target, args);
        }


        private Object executeBatch(Method method, Object... args) throws Throwable {
            long startTime = System.currentTimeMillis();
            int[] result;
            try {
                // An empty argument array matches executeBatch's no-argument signature.
                result = (int[]) ReflectUtils.invokeObjectMethod(method, target, new Object[0]);
            } catch (Throwable e) {
                // The driver resets its batch when the execution fails, so the record is reset too.
                batchStatementSqlInfos.clear();
                throw e;
            }
            long endTime = System.currentTimeMillis();
            // For example, two addBatch calls followed by result {1, 3} log a start line, then
            // statement 1 with 1 row, then statement 2 with 3 rows, then a summary of 2 statements
            // and the total elapsed time.
            int size = batchStatementSqlInfos.size();
            // Nothing is logged if no addBatch was recorded. Entries are cleared after the target
            // call, whether it returns or throws.
            if (size > 0) {
                // A single entry is logged like an ordinary execution, using result[0] as its row
                // count.
                if (size == 1) {
                    BatchStatementSqlInfo batchStatementSqlInfo = batchStatementSqlInfos.get(0);
                    if (StringUtils.isNotBlank(batchStatementSqlInfo.parametersInfo)) {
                        log("执行SQL语句:{},参数:[{}],成功处理:{}条数据,执行时间:{}毫秒", batchStatementSqlInfo.sql, batchStatementSqlInfo.parametersInfo, result[0], (endTime - startTime));
                    } else {
                        log("执行SQL语句:{},成功处理:{}条数据,执行时间:{}毫秒", batchStatementSqlInfo.sql, result[0], (endTime - startTime));
                    }
                } else {
                    log("开始执行批处理SQL语句");
                    // Indexing result[i] requires the driver to return at least one count per
                    // recorded addBatch.
                    for (int i = 0; i < size; i++) {
                        BatchStatementSqlInfo batchStatementSqlInfo = batchStatementSqlInfos.get(i);
                        if (StringUtils.isNotBlank(batchStatementSqlInfo.parametersInfo)) {
                            log("执行第{}条SQL语句:{},参数:[{}],成功处理:{}条数据", (i + 1), batchStatementSqlInfo.sql, batchStatementSqlInfo.parametersInfo, result[i]);
                        } else {
                            log("执行第{}条SQL语句:{},成功处理:{}条数据", (i + 1), batchStatementSqlInfo.sql, result[i]);
                        }
                    }
                    log("结束执行批处理SQL语句,总共执行{}条SQL语句,总共执行时间:{}毫秒", size, (endTime - startTime));
                }
                batchStatementSqlInfos.clear();
            }
            return result;
        }

        protected Object addBatch(Method method, String sql, Object... args) throws Throwable {
            // Forwarded first, so a failing addBatch leaves no record. getParametersInfo then
            // snapshots the current parameters and empties the map for the next batch row.
            Object result = ReflectUtils.invokeObjectMethod(method, target, args);
            batchStatementSqlInfos.add(new BatchStatementSqlInfo(sql, getParametersInfo()));
            return result;
        }

        /**
         * The recorded parameters are logged and cleared, as in executeQuery.
         */
        protected boolean execute(Method method, String sql, Object... args) throws Throwable {
            long startTime = System.currentTimeMillis();
            // If the target throws, nothing is logged and the recorded parameters stay in the map.
            boolean result = (Boolean) ReflectUtils.invokeObjectMethod(method, target, args);
            long endTime = System.currentTimeMillis();
            // getParametersInfo is called only when something was recorded. The measured time ends
            // before logging, so formatting cost is excluded.
            if (parameters.size() > 0) {
                log("执行SQL语句:{},参数:[{}],执行时间:{}毫秒", sql, getParametersInfo(), (endTime - startTime));
            } else {
                log("执行SQL语句:{},执行时间:{}毫秒", sql, (endTime - startTime));
            }
            return result;
        }

        protected ResultSet executeQuery(Method method, String sql, Object... args) throws Throwable {
            long startTime = System.currentTimeMillis();
            // Elapsed time covers only the call that returns the ResultSet, not the reading of its
            // rows.
            ResultSet result = (ResultSet) ReflectUtils.invokeObjectMethod(method, target, args);
            long endTime = System.currentTimeMillis();
            if (parameters.size() > 0) {
                log("执行SQL语句:{},参数:[{}],执行时间:{}毫秒", sql, getParametersInfo(), (endTime - startTime));
            } else {
                log("执行SQL语句:{},执行时间:{}毫秒", sql, (endTime - startTime));
            }
            return result;
        }

        protected int executeUpdate(Method method, String sql, Object... args) throws Throwable {
            long startTime = System.currentTimeMillis();
            // The unboxed Integer is the update count, which is logged alongside the statement.
            int records = (Integer) ReflectUtils.invokeObjectMethod(method, target, args);
            long endTime = System.currentTimeMillis();
            if (parameters.size() > 0) {
                log("执行SQL语句:{},参数:[{}],成功处理:{}条数据,执行时间:{}毫秒", sql, getParametersInfo(), records, (endTime - startTime));
            } else {
                log("执行SQL语句:{},成功处理:{}条数据,执行时间:{}毫秒", sql, records, (endTime - startTime));
            }
            return records;
        }

        /**
         * For example, keys 1 and 2 holding "a" and "5" yield "#1:a,#2:5", while a String key such
         * as id yields "id:value" without the #. The map is emptied afterward, so an immediate
         * second call returns "".
         */
        private String getParametersInfo() {
            StringBuffer stringBuffer = new StringBuffer();
            Iterator<Object> iterator = parameters.keySet().iterator();
            while (iterator.hasNext()) {
                // Adds a comma only before the second and later entries.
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
            parameters.clear();
            return stringBuffer.toString();
        }
    }


    /**
     * PreparedStatementInvocationHandler
     */
    class PreparedStatementInvocationHandler extends StatementInvocationHandler {

        /**
         * SQL captured at prepare time, used for the argument-less execute forms and for every
         * addBatch.
         */
        private final String sql;

        public PreparedStatementInvocationHandler(PreparedStatement target, String sql) {
            super(target);
            this.sql = sql;
        }

        @Override
        protected Object handleInvocation(Object proxy, Method method, @Nullable Object[] args) throws Throwable {
            String methodName = method.getName();
            // Only argument-less executes use the stored SQL. execute(String) and similar calls on
            // a prepared statement fall through to the parent, which takes the SQL from the
            // argument.
            if (METHOD_NAME_EXECUTE_QUERY.equals(methodName) && ArrayUtils.getLength(args) == 0) {
                return executeQuery(method, sql, args);
            } else if (METHOD_NAME_EXECUTE_UPDATE.equals(methodName) && ArrayUtils.getLength(args) == 0) {
                return executeUpdate(method, sql, args);
            } else if (METHOD_NAME_EXECUTE.equals(methodName) && ArrayUtils.getLength(args) == 0) {
                return execute(method, sql, args);
            } else if (METHOD_NAME_ADD_BATCH.equals(methodName)) {
                return addBatch(method, sql, args);
            }
            // Setter recording, executeBatch, clearing and unwrap handling are inherited
            // unchanged.
            return super.handleInvocation(proxy, method, args);
        }
    }


    /**
     * 批处理SQL语句信息
     */
    record BatchStatementSqlInfo(String sql, String parametersInfo) {

    }

}
