/*
 * Binds Java values of type J to JDBC statement parameters, by position on a PreparedStatement or
 * by name on a CallableStatement. Subclasses supply only the non-null binding in doBind, while
 * null handling lives here and uses the type code of the JdbcType passed to the constructor.
 */
package org.ralmemex.db.type.descriptor.jdbc;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public abstract class BaseValueBinder<J> {

    private final JdbcType jdbcType;

    public BaseValueBinder(JdbcType jdbcType) {
        this.jdbcType = jdbcType;
    }

    /**
     * Final, so a null value never reaches doBind and subclasses may assume a non-null value.
     */
    public final void bind(PreparedStatement ps, J value, int index) throws SQLException {
        if (value == null) {
            doBindNull(ps, index);
        } else {
            doBind(ps, value, index);
        }
    }

    public final void bind(CallableStatement cs, J value, String name) throws SQLException {
        if (value == null) {
            doBindNull(cs, name);
        } else {
            doBind(cs, value, name);
        }
    }

    protected void doBindNull(PreparedStatement ps, int index) throws SQLException {
        ps.setNull(index, jdbcType.getJdbcTypeCode());
    }

    protected void doBindNull(CallableStatement cs, String name) throws SQLException {
        cs.setNull(name, jdbcType.getJdbcTypeCode());
    }

    protected abstract void doBind(PreparedStatement ps, J value, int index) throws SQLException;

    protected abstract void doBind(CallableStatement cs, J value, String name) throws SQLException;


}
