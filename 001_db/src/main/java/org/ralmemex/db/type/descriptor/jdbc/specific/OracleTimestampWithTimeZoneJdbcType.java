/*
 * Describes TIMESTAMP WITH TIME ZONE columns as OffsetDateTime, with the driver's connection class
 * and value method supplied reflectively by the caller. Binding passes the value with the explicit
 * TIMESTAMP_WITH_TIMEZONE code. Reading takes the driver's raw object and, when it is an instance
 * of the class that declares offsetDateTimeValueMethod, calls that method with the statement's
 * connection unwrapped to oracleConnectionClass; any other value is returned unchanged.
 */
package org.ralmemex.db.type.descriptor.jdbc.specific;

import java.lang.reflect.Method;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.OffsetDateTime;

import org.ralmemex.db.type.descriptor.jdbc.BaseValueBinder;
import org.ralmemex.db.type.descriptor.jdbc.BaseValueExtractor;
import org.ralmemex.db.type.descriptor.jdbc.StandardJdbcType;
import org.ralmemex.utils.reflect.ReflectUtils;
import org.ralmemex.exception.ExceptionWrapUtils;

/**
 * Oracle {@link Types#TIMESTAMP_WITH_TIMEZONE} 类型描述：驱动的 TIMESTAMPTZ 值通过其
 * offsetDateTimeValue(Connection) 方法读取为 {@link OffsetDateTime}，连接先解包为 Oracle 连接类
 */
public class OracleTimestampWithTimeZoneJdbcType extends StandardJdbcType {

    private final Class<?> oracleConnectionClass;

    /**
     * May be null; then every extracted value is returned exactly as the driver gave it.
     */
    private final Method offsetDateTimeValueMethod;

    public OracleTimestampWithTimeZoneJdbcType(Class<?> oracleConnectionClass, Method offsetDateTimeValueMethod) {
        super(Types.TIMESTAMP_WITH_TIMEZONE, OffsetDateTime.class);
        this.oracleConnectionClass = oracleConnectionClass;
        this.offsetDateTimeValueMethod = offsetDateTimeValueMethod;
    }

    @Override
    public BaseValueBinder<Object> getBinder() {
        return new BaseValueBinder<>(this) {
            @Override
            protected void doBind(PreparedStatement ps, Object value, int index) throws SQLException {
                ps.setObject(index, value, Types.TIMESTAMP_WITH_TIMEZONE);
            }

            @Override
            protected void doBind(CallableStatement cs, Object value, String name) throws SQLException {
                cs.setObject(name, value, Types.TIMESTAMP_WITH_TIMEZONE);
            }
        };
    }

    @Override
    public BaseValueExtractor<Object> getExtractor() {
        return new BaseValueExtractor<>() {
            @Override
            protected Object doExtract(ResultSet rs, int index) throws SQLException {
                // The connection passed to the conversion comes from the statement that produced
                // this ResultSet.
                return toOffsetDateTime(rs.getStatement(), rs.getObject(index));
            }

            @Override
            protected Object doExtract(CallableStatement cs, int index) throws SQLException {
                return toOffsetDateTime(cs, cs.getObject(index));
            }

            @Override
            protected Object doExtract(CallableStatement cs, String paramName) throws SQLException {
                return toOffsetDateTime(cs, cs.getObject(paramName));
            }
        };
    }

    private Object toOffsetDateTime(Statement statement, Object value) throws SQLException {
        // A null value, a missing method or a value of another class each returns the value
        // untouched; for example, an OffsetDateTime the driver already produced skips reflection.
        if (value == null || offsetDateTimeValueMethod == null
                || !offsetDateTimeValueMethod.getDeclaringClass().isInstance(value)) {
            return value;
        }
        // unwrap yields the driver-level connection the method expects as its argument, rather
        // than a wrapping object, and throws SQLException if the connection cannot be unwrapped to
        // that class.
        Connection connection = (Connection) statement.getConnection().unwrap(oracleConnectionClass);
        try {
            // Any exception from the reflective call goes through ExceptionWrapUtils.wrap, and the
            // result is thrown, because this method declares only SQLException.
            return ReflectUtils.invokeObjectMethod(offsetDateTimeValueMethod, value, new Object[]{connection});
        } catch (Exception e) {
            throw ExceptionWrapUtils.wrap(e);
        }
    }
}
