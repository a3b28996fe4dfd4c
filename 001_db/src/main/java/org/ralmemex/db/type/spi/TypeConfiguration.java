/*
 * Holds exactly one JDBC type registry and one DDL type registry, both created empty with the
 * configuration. The getters always return those same instances, so whatever a dialect registers
 * through them is seen by every later lookup.
 */
package org.ralmemex.db.type.spi;

import org.ralmemex.db.type.descriptor.jdbc.spi.JdbcTypeRegistry;
import org.ralmemex.db.type.descriptor.sql.spi.DdlTypeRegistry;

/**
 * 类型配置，持有JDBC类型和DDL类型注册表，由数据库方言填充
 */
public class TypeConfiguration {

    private final JdbcTypeRegistry jdbcTypeRegistry = new JdbcTypeRegistry();

    private final DdlTypeRegistry ddlTypeRegistry = new DdlTypeRegistry();

    public JdbcTypeRegistry getJdbcTypeRegistry() {
        return jdbcTypeRegistry;
    }

    public DdlTypeRegistry getDdlTypeRegistry() {
        return ddlTypeRegistry;
    }
}
