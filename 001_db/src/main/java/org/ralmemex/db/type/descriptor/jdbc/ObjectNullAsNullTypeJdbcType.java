/*
 * Singleton descriptor for Types.JAVA_OBJECT mapped to Object. Non-null values go through
 * setObject with no type code, leaving the SQL type to the driver's default mapping for the
 * value's class, while the null hooks are overridden to call setNull with Types.NULL instead of a
 * specific type code. Reading uses the inherited extractor, which for Object calls the untyped
 * getObject.
 */
package org.ralmemex.db.type.descriptor.jdbc;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

/**
 * {@link Types#JAVA_OBJECT} 类型描述：以setObject绑定，空值以 {@link Types#NULL} 绑定
 */
public class ObjectNullAsNullTypeJdbcType extends StandardJdbcType {

    public static final ObjectNullAsNullTypeJdbcType INSTANCE = new ObjectNullAsNullTypeJdbcType();

    private ObjectNullAsNullTypeJdbcType() {
        super(Types.JAVA_OBJECT, Object.class);
    }

    @Override
    public BaseValueBinder<Object> getBinder() {
        return new BaseValueBinder<>(this) {
            @Override
            protected void doBindNull(PreparedStatement ps, int index) throws SQLException {
                ps.setNull(index, Types.NULL);
            }

            @Override
            protected void doBindNull(CallableStatement cs, String name) throws SQLException {
                cs.setNull(name, Types.NULL);
            }

            @Override
            protected void doBind(PreparedStatement ps, Object value, int index) throws SQLException {
                ps.setObject(index, value);
            }

            @Override
            protected void doBind(CallableStatement cs, Object value, String name) throws SQLException {
                cs.setObject(name, value);
            }
        };
    }
}
