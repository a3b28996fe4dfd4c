/*
 * Drives an Oracle dialect built on a mocked connection. It checks the DDL type text for each
 * version, the BLOB binding that preferLongRaw selects, how NUMBER columns narrow to other JDBC
 * type codes by precision and scale, and the commands for altering columns and dropping indexes.
 * Each dialect gets its own TypeConfiguration, because the dialect fills those registries and
 * typeName reads them back.
 */
package org.ralmemex.db;

import static org.assertj.core.api.Assertions.assertThat;

import java.sql.Types;

import org.junit.jupiter.api.Test;
import org.ralmemex.db.dialect.Database;
import org.ralmemex.db.dialect.spi.Dialect;
import org.ralmemex.db.engine.Size;
import org.ralmemex.db.type.descriptor.jdbc.BaseBlobJdbcType;
import org.ralmemex.db.type.descriptor.jdbc.JdbcType;
import org.ralmemex.db.type.spi.TypeConfiguration;

/**
 * J11: Oracle DDL by version, number narrowing, alter and drop-index commands.
 */
class OracleDialectTest {

    @Test
    void columnTypesByVersion() throws Exception {
        TypeConfiguration types19 = new TypeConfiguration();
        Dialect oracle19 = DbTestSupport.oracleDialect(19, new DbProperties(), types19);
        assertThat(oracle19.getType()).isEqualTo(Database.Oracle);
        // Version 19 spells BOOLEAN as number(1,0), while version 23 spells it boolean, as checked
        // below.
        assertThat(typeName(oracle19, types19, Types.BOOLEAN, null, null)).isEqualTo("number(1,0)");
        // With no length given, the size strategy supplies 255, and the pattern counts it in
        // characters.
        assertThat(typeName(oracle19, types19, Types.VARCHAR, null, null)).isEqualTo("varchar2(255 char)");
        // Length 10 and scale 2 fill the number($l,$s) pattern as number(10,2).
        assertThat(typeName(oracle19, types19, Types.DECIMAL, 10, 2)).isEqualTo("number(10,2)");
        assertThat(typeName(oracle19, types19, Types.TIMESTAMP, null, null)).isEqualTo("timestamp(6)");
        assertThat(typeName(oracle19, types19, Types.BIGINT, null, null)).isEqualTo("number(19,0)");
        TypeConfiguration types23 = new TypeConfiguration();
        Dialect oracle23 = DbTestSupport.oracleDialect(23, new DbProperties(), types23);
        assertThat(typeName(oracle23, types23, Types.BOOLEAN, null, null)).isEqualTo("boolean");
    }

    @Test
    void blobBindingFollowsPreferLongRaw() throws Exception {
        DbProperties dbProperties = new DbProperties();
        // isSameAs compares instances, so the flag must select the exact shared binding object,
        // not an equal copy.
        dbProperties.setPreferLongRaw(true);
        TypeConfiguration longRaw = new TypeConfiguration();
        DbTestSupport.oracleDialect(19, dbProperties, longRaw);
        assertThat(longRaw.getJdbcTypeRegistry().getDescriptor(Types.BLOB)).isSameAs(BaseBlobJdbcType.PRIMITIVE_ARRAY_BINDING);
        TypeConfiguration blob = new TypeConfiguration();
        DbTestSupport.oracleDialect(19, new DbProperties(), blob);
        assertThat(blob.getJdbcTypeRegistry().getDescriptor(Types.BLOB)).isSameAs(BaseBlobJdbcType.DEFAULT);
    }

    @Test
    void numberNarrowing() throws Exception {
        Dialect dialect = DbTestSupport.oracleDialect(19, new DbProperties(), new TypeConfiguration());
        // Precision alone decides here: 24 gives FLOAT, 53 gives DOUBLE, and 126 stays NUMERIC.
        assertThat(code(dialect, "NUMBER", Types.NUMERIC, 24, -127)).isEqualTo(Types.FLOAT);
        assertThat(code(dialect, "NUMBER", Types.NUMERIC, 53, -127)).isEqualTo(Types.DOUBLE);
        assertThat(code(dialect, "NUMBER", Types.NUMERIC, 126, -127)).isEqualTo(Types.NUMERIC);
        // With scale 0, precision 10 gives INTEGER and 19 gives BIGINT, while 20 stays DECIMAL.
        assertThat(code(dialect, "NUMBER", Types.DECIMAL, 10, 0)).isEqualTo(Types.INTEGER);
        assertThat(code(dialect, "NUMBER", Types.DECIMAL, 19, 0)).isEqualTo(Types.BIGINT);
        assertThat(code(dialect, "NUMBER", Types.DECIMAL, 20, 0)).isEqualTo(Types.DECIMAL);
        assertThat(code(dialect, "TIMESTAMP WITH TIME ZONE", -101, 0, 0)).isEqualTo(Types.TIMESTAMP_WITH_TIMEZONE);
    }

    @Test
    void alterAndDropIndexCommands() throws Exception {
        Dialect dialect = DbTestSupport.oracleDialect(19, new DbProperties(), new TypeConfiguration());
        // Type and nullability are compared without regard to case, so this call yields no command
        // at all.
        assertThat(dialect.getAlterColumnCommands("T", "C", "varchar2(10 char)", "null",
                "VARCHAR2(10 CHAR)", "NULL")).isEmpty();
        assertThat(dialect.getAlterColumnCommands("T", "C", "varchar2(10 char)", "null",
                "varchar2(20 char)", "null")).containsExactly("alter table T modify C varchar2(20 char)");
        // A type change and a nullability change come out as two separate modify commands, with
        // the type first.
        assertThat(dialect.getAlterColumnCommands("T", "C", "varchar2(10 char)", "null",
                "varchar2(20 char)", "not null")).containsExactly("alter table T modify C varchar2(20 char)",
                "alter table T modify C not null");
        // The drop command names only the index, without the table.
        assertThat(dialect.getDropIndexCommand("T", "IDX_A")).isEqualTo("drop index IDX_A");
    }

    /**
     * The column type text, sized as StructureService sizes a definition.
     */
    private static String typeName(Dialect dialect, TypeConfiguration typeConfiguration, int code,
                                   Integer length, Integer scale) {
        // The descriptor from the JDBC registry provides the DDL type code, the size strategy
        // fills in missing sizes, and the DDL pattern is then filled. For example, DECIMAL with 10
        // and 2 gives number(10,2).
        JdbcType jdbcType = typeConfiguration.getJdbcTypeRegistry().getDescriptor(code);
        Size size = dialect.getSizeStrategy().resolveSize(jdbcType, null, length, scale);
        return typeConfiguration.getDdlTypeRegistry().getDescriptor(jdbcType.getDdlTypeCode()).getTypeName(size);
    }

    private static int code(Dialect dialect, String typeName, int code, int length, int scale) {
        return dialect.resolveSqlTypeDescriptor(typeName, code, length, scale).getJdbcTypeCode();
    }
}
