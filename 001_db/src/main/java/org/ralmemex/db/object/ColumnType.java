package org.ralmemex.db.object;

import org.ralmemex.db.type.descriptor.java.JavaType;
import org.ralmemex.db.type.descriptor.jdbc.JdbcType;

/**
 * 字段类型
 *
 */
public record ColumnType(JdbcType jdbcType, JavaType javaType) {
}
