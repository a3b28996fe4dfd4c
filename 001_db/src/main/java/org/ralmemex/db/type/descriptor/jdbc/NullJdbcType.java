/*
 * Singleton descriptor for Types.NULL that binds and reads through the standard setObject and
 * getObject paths.
 */
package org.ralmemex.db.type.descriptor.jdbc;

import java.sql.Types;

/**
 * {@link Types#NULL} 类型描述
 */
public class NullJdbcType extends StandardJdbcType {

    public static final NullJdbcType INSTANCE = new NullJdbcType();

    private NullJdbcType() {
        super(Types.NULL, Object.class);
    }
}
