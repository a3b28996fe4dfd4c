/*
 * Reads table metadata through the dialect's InformationQuerySupport. On MariaDB, the library
 * first generates the schema, then T_USER's comment, columns, primary key and indexes are read
 * back, and a missing table gives null. For Oracle, a hand-written AccessContext answers each
 * USER_ view query, chosen by its SQL text, with fixed rows, so the Oracle path runs without a
 * database. describe turns an index into compact text that both tests compare.
 */
package org.ralmemex.db;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.ralmemex.db.context.AccessContext;
import org.ralmemex.db.dialect.spi.Dialect;
import org.ralmemex.db.information.spi.IndexInformation;
import org.ralmemex.db.information.spi.TableInformation;
import org.ralmemex.db.object.ColumnType;
import org.ralmemex.db.object.DataConverterInterceptor;
import org.ralmemex.db.object.DataQueryImpl;
import org.ralmemex.db.object.DataQueryProxy;
import org.ralmemex.db.object.DataRow;
import org.ralmemex.db.object.spi.DataQuery;
import org.ralmemex.db.services.TransactionService;
import org.ralmemex.db.type.descriptor.java.JavaType;
import org.ralmemex.db.type.spi.TypeConfiguration;

/**
 * J7: table metadata, MySQL through INFORMATION_SCHEMA on MariaDB, Oracle through a fake context.
 */
class InformationQuerySupportTest {

    @Test
    void mariaDbTableInformation() {
        // generate=true makes the start create T_USER from the library's definitions, so the
        // lookup below finds a real table.
        DbTestSupport.runner().withPropertyValues("cattle.db.generate=true").run(context -> {
            Dialect dialect = context.getBean(Dialect.class);
            TransactionService transactionService = context.getBean(TransactionService.class);
            TableInformation table = transactionService.execute(ctx ->
                    dialect.getInformationQuerySupport().getTable(ctx, "T_USER"));

            assertThat(table.getComment()).isEqualTo("用户");
            // startsWith checks only the first seven columns in order, so later columns do not
            // affect the result. Columns with no extra attributes give an empty string, which
            // leaves the trailing space in "AGE integer ".
            assertThat(table.getColumns()).extracting(c -> c.getName() + " " + c.getDataType() + " " + c.getAttributes())
                    .startsWith("ID varchar(36) character set utf8mb4 not null comment '主键'",
                            "NAME varchar(50) character set utf8mb4 not null comment '姓名'",
                            "CODE varchar(20) character set utf8mb4 comment '编码'",
                            "AGE integer ", "AMOUNT decimal(10,2) ", "ACTIVE bit ", "LOGIN_TIME datetime(6) ");
            assertThat(table.getPrimaryKey().getColumns()).extracting(c -> c.getName()).containsExactly("ID");
            // The primary key is reported apart from the indexes, so only the two secondary
            // indexes appear. MariaDB's order comes back in lower case.
            assertThat(table.getIndexes()).extracting(InformationQuerySupportTest::describe)
                    .containsExactlyInAnyOrder("CODE asc unique", "NAME desc,AGE asc");

            // An absent table yields null rather than an exception.
            assertThat(transactionService.<TableInformation>execute(ctx ->
                    dialect.getInformationQuerySupport().getTable(ctx, "T_MISSING"))).isNull();
        });
    }

    @Test
    void oracleTableInformation() throws Exception {
        Dialect dialect = DbTestSupport.oracleDialect(19, new DbProperties(), new TypeConfiguration());
        // The fake context is passed directly, so no transaction or connection is involved.
        TableInformation table = dialect.getInformationQuerySupport().getTable(new FakeOracleContext(), "T_USER");

        assertThat(table.getComment()).isEqualTo("用户");
        // For Oracle, getFullAttributes spells out "null" for nullable columns. PRICE, which has
        // no precision or scale, stays a bare NUMBER, while AGE becomes NUMBER(10,0).
        assertThat(table.getColumns()).extracting(c -> c.getName() + " " + c.getDataType() + " "
                        + c.getFullAttributes() + " " + c.getComment())
                .containsExactly("ID VARCHAR2(36) not null ID注释", "NAME VARCHAR2(50) null NAME注释",
                        "AGE NUMBER(10,0) null AGE注释", "PRICE NUMBER null PRICE注释");
        // The key takes the name of its index, PK_IDX, not of its constraint, PK_CONS.
        assertThat(table.getPrimaryKey().getName()).isEqualTo("PK_IDX");
        // Only IDX_A remains. Its first column, reported as the expression column SYS_NC00004$,
        // shows up as NAME because querySingleValue answers the expression lookup with the quoted
        // "NAME".
        assertThat(table.getIndexes()).extracting(InformationQuerySupportTest::describe)
                .containsExactly("NAME DESC,AGE ASC");
    }

    private static String describe(IndexInformation index) {
        // For example, an index on NAME descending and AGE ascending gives "NAME desc,AGE asc",
        // and a unique index on CODE gives "CODE asc unique".
        return String.join(",", index.getColumns().stream().map(c -> c.getName() + " " + c.getAscOrDesc()).toList())
                + (index.isUnique() ? " unique" : "");
    }

    /**
     * Answers the USER_ views for one table T_USER (ID, NAME, AGE, and PRICE, a NUMBER without
     * precision), whose key index is PK_IDX and
     * which has one index IDX_A on NAME desc (a SYS_NC expression column) and AGE.
     */
    private static class FakeOracleContext implements AccessContext {

        /**
         * Each branch matches the start of one expected query. Any other SQL reaches the throw
         * below, so a query the support was not expected to send fails the test.
         */
        @Override
        public DataQuery query(String sql, Object... params) {
            if (sql.startsWith("select COLUMN_NAME,DATA_TYPE")) {
                // Strings carry their size in CHAR_LENGTH and numbers in DATA_PRECISION and
                // DATA_SCALE, and PRICE leaves all three null.
                return dataQuery(new String[]{"COLUMN_NAME", "DATA_TYPE", "NULLABLE", "CHAR_LENGTH", "DATA_PRECISION", "DATA_SCALE"},
                        new Object[]{"ID", "VARCHAR2", "N", 36, null, null},
                        new Object[]{"NAME", "VARCHAR2", "Y", 50, null, null},
                        new Object[]{"AGE", "NUMBER", "Y", null, 10, 0},
                        new Object[]{"PRICE", "NUMBER", "Y", null, null, null});
            } else if (sql.startsWith("select INDEX_NAME,CONSTRAINT_NAME")) {
                // One key row, whose index PK_IDX backs the constraint PK_CONS.
                return dataQuery(new String[]{"INDEX_NAME", "CONSTRAINT_NAME"}, new Object[]{"PK_IDX", "PK_CONS"});
            } else if (sql.startsWith("select COLUMN_NAME from USER_CONS_COLUMNS")) {
                // The key's only column is ID.
                return dataQuery(new String[]{"COLUMN_NAME"}, new Object[]{"ID"});
            } else if (sql.startsWith("select INDEX_NAME,UNIQUENESS")) {
                // The key's own index is left out only when its name is passed to INDEX_NAME<>?.
                List<Object[]> rows = Arrays.asList(new Object[]{"PK_IDX", "UNIQUE"}, new Object[]{"IDX_A", "NONUNIQUE"});
                // The fake treats the fourth parameter as the key index name. When the SQL
                // contains INDEX_NAME<>? and a row's name equals params[3], that row is dropped.
                return dataQuery(new String[]{"INDEX_NAME", "UNIQUENESS"}, rows.stream()
                        .filter(row -> !(sql.contains("INDEX_NAME<>?") && row[0].equals(params[3])))
                        .toArray(Object[][]::new));
            } else if (sql.startsWith("select COLUMN_POSITION,COLUMN_NAME,DESCEND")) {
                // The second parameter picks the index, so PK_IDX answers ID ascending and any
                // other name gets IDX_A's two columns.
                return "PK_IDX".equals(params[1])
                        ? dataQuery(new String[]{"COLUMN_POSITION", "COLUMN_NAME", "DESCEND"}, new Object[]{1, "ID", "ASC"})
                        : dataQuery(new String[]{"COLUMN_POSITION", "COLUMN_NAME", "DESCEND"},
                        new Object[]{1, "SYS_NC00004$", "DESC"}, new Object[]{2, "AGE", "ASC"});
            }
            throw new IllegalArgumentException(sql);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T querySingleValue(Class<T> type, String sql, Object... params) {
            // Echoing the table name back makes T_USER count as existing.
            if (sql.contains("from USER_TABLES")) {
                return (T) params[0];
            } else if (sql.contains("from USER_TAB_COMMENTS")) {
                return (T) "用户";
            } else if (sql.contains("from USER_COL_COMMENTS")) {
                // params[1] is taken as the column name, so every column comment is that name
                // followed by 注释, such as ID注释.
                return (T) (params[1] + "注释");
            } else if (sql.contains("from USER_IND_EXPRESSIONS") && Integer.valueOf(1).equals(params[2])) {
                return (T) "\"NAME\"";
            }
            throw new IllegalArgumentException(sql);
        }

        @Override
        public int execute(String sql, Object... params) {
            // Writes are never expected while metadata is read.
            throw new IllegalArgumentException(sql);
        }

        private static DataQuery dataQuery(String[] columnNames, Object[]... rows) {
            ColumnType[] columnTypes = new ColumnType[columnNames.length];
            // One shared Object-typed ColumnType serves every column, so the fake needs no types
            // per column.
            Arrays.fill(columnTypes, new ColumnType(null, new JavaType(Object.class)));
            List<DataRow> dataRows = Arrays.stream(rows).map(DataRow::new).toList();
            // The query is created through DataQueryImpl's constructor that matches the three
            // parameter classes, wrapped with the converter interceptor.
            return DataQueryProxy.getDataQuery(DataQueryImpl.class, DataQuery.class,
                    new Class[]{String[].class, ColumnType[].class, List.class},
                    new Object[]{columnNames, columnTypes, dataRows}, DataConverterInterceptor.INSTANCE);
        }
    }
}
