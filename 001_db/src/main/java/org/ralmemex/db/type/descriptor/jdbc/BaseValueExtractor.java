/*
 * Reads a column or output parameter of type J from a ResultSet or CallableStatement, by index or
 * by parameter name. Each public extract calls the subclass's doExtract first and only then
 * wasNull, because JDBC reports SQL NULL only after a getter has run.
 */
package org.ralmemex.db.type.descriptor.jdbc;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class BaseValueExtractor<J> {

    public J extract(ResultSet rs, int index) throws SQLException {
        final J value = doExtract(rs, index);
        // JDBC getters for primitive types return 0 or false for SQL NULL, so the wasNull check
        // turns those into null.
        if (value == null || rs.wasNull()) {
            return null;
        } else {
            return value;
        }
    }

    protected abstract J doExtract(ResultSet rs, int index) throws SQLException;

    public J extract(CallableStatement cs, int index) throws SQLException {
        final J value = doExtract(cs, index);
        if (value == null || cs.wasNull()) {
            return null;
        } else {
            return value;
        }
    }

    protected abstract J doExtract(CallableStatement cs, int index) throws SQLException;

    public J extract(CallableStatement cs, String paramName) throws SQLException {
        final J value = doExtract(cs, paramName);
        if (value == null || cs.wasNull()) {
            return null;
        } else {
            return value;
        }
    }

    protected abstract J doExtract(CallableStatement cs, String paramName) throws SQLException;
}
