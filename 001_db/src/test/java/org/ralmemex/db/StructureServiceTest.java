/*
 * Checks schema synchronisation on MariaDB over repeated starts with generation turned on. From an
 * empty schema, the start creates four tables with their columns, keys and IDX_ indexes. A second
 * start only reads INFORMATION_SCHEMA and runs no DDL. After changes made outside the library, the
 * next start restores the dropped column, the column type, the table comment and the dropped
 * index, and removes a stray IDX_ index. An index whose name differs only in case is kept. A
 * second test forces named primary key constraints and checks that the drop uses the stored name.
 */
package org.ralmemex.db;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.startsWith;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.ralmemex.db.DbTestSupport.sql;
import static org.ralmemex.db.DbTestSupport.strings;

import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.ralmemex.db.dialect.spi.Dialect;
import org.ralmemex.db.services.DefinitionService;
import org.ralmemex.db.services.StructureService;
import org.ralmemex.db.services.TransactionService;
import org.ralmemex.db.type.spi.TypeConfiguration;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/**
 * J6: schema synchronisation at start with cattle.db.generate=true.
 */
@ExtendWith(OutputCaptureExtension.class)
class StructureServiceTest {

    @Test
    void generateCreatesKeepsAndMendsTheSchema(CapturedOutput output) throws Exception {
        // Emptying the schema makes the first start create every table from nothing.
        DbTestSupport.dropAllTables();
        start();

        assertThat(strings("select TABLE_NAME from INFORMATION_SCHEMA.TABLES where TABLE_SCHEMA=database()"))
                .containsExactlyInAnyOrder("S_CONFIG", "S_SEQUENCE", "T_USER", "T_ORDER");
        assertThat(columns("T_USER")).containsExactly("ID", "NAME", "CODE", "AGE", "AMOUNT", "ACTIVE",
                "LOGIN_TIME", "NOTE", "CREATE_TIME", "UPDATE_TIME", "VERSION");
        assertThat(columns("S_CONFIG")).containsExactly("CONFIG_NAME", "CONFIG_VALUE", "CREATE_TIME",
                "UPDATE_TIME", "VERSION");
        // MariaDB shows a display width in COLUMN_TYPE, so the library's bigint reads back as
        // bigint(20).
        assertThat(strings("select COLUMN_TYPE from INFORMATION_SCHEMA.COLUMNS where TABLE_SCHEMA=database() "
                + "and TABLE_NAME='T_ORDER' and COLUMN_NAME='ID'")).containsExactly("bigint(20)");
        assertThat(indexColumns("T_USER", "PRIMARY")).containsExactly("ID A");
        assertThat(indexColumns("S_CONFIG", "PRIMARY")).containsExactly("CONFIG_NAME A");
        assertThat(indexes("T_USER")).containsExactlyInAnyOrder("CODE A unique", "NAME D,AGE A");
        assertThat(indexes("T_ORDER")).containsExactly("USER_ID A,ORDER_DATE D");

        // Only log text written after this mark is checked. With output-sql on, every statement is
        // logged, so no create, alter or drop in that text means the second start ran no DDL.
        int mark = output.length();
        start();
        assertThat(output.toString().substring(mark)).contains("INFORMATION_SCHEMA.COLUMNS")
                .doesNotContain("create ").doesNotContain("alter ").doesNotContain("drop ");

        // The generated name of the CODE index is looked up rather than assumed. Each of these
        // changes must be undone by the next start.
        sql("alter table T_USER drop column NOTE",
                "alter table T_USER modify NAME varchar(10) not null comment '姓名'",
                "alter table T_USER comment='改过'",
                "drop index " + codeIndex() + " on T_USER",
                "create index IDX_STRAY on T_USER (AGE)");
        start();
        assertThat(columns("T_USER")).contains("NOTE");
        assertThat(strings("select COLUMN_TYPE from INFORMATION_SCHEMA.COLUMNS where TABLE_SCHEMA=database() "
                + "and TABLE_NAME='T_USER' and COLUMN_NAME='NAME'")).containsExactly("varchar(50)");
        assertThat(strings("select TABLE_COMMENT from INFORMATION_SCHEMA.TABLES where TABLE_SCHEMA=database() "
                + "and TABLE_NAME='T_USER'")).containsExactly("用户");
        // IDX_STRAY also matches IDX_%, so this exact result shows it was dropped and the CODE
        // index was recreated.
        assertThat(indexes("T_USER")).containsExactlyInAnyOrder("CODE A unique", "NAME D,AGE A");

        // The database reports the index under other case than the name generated for it.
        String codeIndex = codeIndex();
        // For example, IDX_AB12 becomes IDX_ab12.
        String otherCase = "IDX_" + codeIndex.substring(4).toLowerCase();
        sql("drop index " + codeIndex + " on T_USER", "create unique index " + otherCase + " on T_USER (CODE)");
        start();
        // The start accepts the differently cased name as the same index and keeps it instead of
        // recreating it.
        assertThat(codeIndex()).isEqualTo(otherCase);
    }

    @Test
    void namedPrimaryKeyIsDroppedUnderItsStoredName() {
        DbTestSupport.runner().withPropertyValues("cattle.db.generate=true").run(context -> {
            // The spy keeps the real dialect's behaviour except usePrimaryKeyConstraintName, which
            // is forced to true.
            Dialect dialect = spy(context.getBean(Dialect.class));
            doReturn(true).when(dialect).usePrimaryKeyConstraintName();
            // The service is built by hand from context beans so it uses the spied dialect, and
            // checkTables runs directly.
            new StructureService(context, dialect, context.getBean(TypeConfiguration.class),
                    context.getBean(TransactionService.class), context.getBean(DefinitionService.class),
                    context.getBean(DbProperties.class)).checkTables();

            // MariaDB stores every primary key as PRIMARY, so the drop must use that name and
            // never a generated PK_ name. The key must still be on ID afterwards.
            verify(dialect, atLeastOnce()).getDropPrimaryKeyConstraintString("PRIMARY");
            verify(dialect, never()).getDropPrimaryKeyConstraintString(startsWith("PK_"));
            assertThat(indexColumns("T_USER", "PRIMARY")).containsExactly("ID A");
        });
    }

    private static String codeIndex() throws SQLException {
        // get(0) throws when no index covers CODE, and distinct collapses the rows of an index
        // that spans several columns.
        return strings("select distinct INDEX_NAME from INFORMATION_SCHEMA.STATISTICS "
                + "where TABLE_SCHEMA=database() and TABLE_NAME='T_USER' and COLUMN_NAME='CODE'").get(0);
    }

    private static void start() {
        // output-sql puts the executed SQL into the captured output, and hasNotFailed fails the
        // test if the context could not start.
        DbTestSupport.runner().withPropertyValues("cattle.db.generate=true", "cattle.db.output-sql=true")
                .run(context -> assertThat(context).hasNotFailed());
    }

    private static List<String> columns(String table) throws SQLException {
        return strings("select COLUMN_NAME from INFORMATION_SCHEMA.COLUMNS where TABLE_SCHEMA=database() "
                + "and TABLE_NAME=? order by ORDINAL_POSITION", table);
    }

    private static List<String> indexColumns(String table, String index) throws SQLException {
        // COLLATION is A or D, so each entry reads like "ID A".
        return strings("select concat(COLUMN_NAME,' ',COLLATION) from INFORMATION_SCHEMA.STATISTICS "
                + "where TABLE_SCHEMA=database() and TABLE_NAME=? and INDEX_NAME=? order by SEQ_IN_INDEX", table, index);
    }

    /**
     * The IDX_ indexes of a table, each as its columns and orders, then "unique" where it is.
     */
    private static List<String> indexes(String table) throws SQLException {
        // Each IDX_ index becomes its columns in key order joined by commas. " unique" is added
        // when no row of the index allows duplicates, so a unique index on CODE gives "CODE A
        // unique". The escaped underscore matches it literally, which keeps PRIMARY and other
        // names out.
        return strings("select concat(group_concat(concat(COLUMN_NAME,' ',COLLATION) order by SEQ_IN_INDEX), "
                + "if(min(NON_UNIQUE)=0,' unique','')) from INFORMATION_SCHEMA.STATISTICS "
                + "where TABLE_SCHEMA=database() and TABLE_NAME=? and INDEX_NAME like 'IDX\\_%' group by INDEX_NAME", table);
    }
}
