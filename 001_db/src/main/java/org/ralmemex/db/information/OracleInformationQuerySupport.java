/*
 * Builds a TableInformation for a table owned by the current Oracle user by reading the USER_*
 * dictionary views through the given AccessContext. getTable checks that the table exists and adds
 * its comment. It then reads the columns, the primary key and the remaining normal and
 * function-based indexes; the key and index readers resolve column names against the column list
 * read first. Lookups fan out into extra queries: one per column for its comment, one per index
 * for its columns, and one per expression column.
 */
package org.ralmemex.db.information;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.ralmemex.db.context.AccessContext;
import org.ralmemex.db.dialect.Database;
import org.ralmemex.db.dialect.spi.Dialect;
import org.ralmemex.db.information.spi.ColumnInformation;
import org.ralmemex.db.information.spi.IndexColumnInformation;
import org.ralmemex.db.information.spi.IndexInformation;
import org.ralmemex.db.information.spi.InformationQuerySupport;
import org.ralmemex.db.information.spi.PrimaryKeyInformation;
import org.ralmemex.db.information.spi.TableInformation;
import org.ralmemex.db.object.spi.DataQuery;

/**
 * Oracle表信息查询支持
 *
 */
public class OracleInformationQuerySupport implements InformationQuerySupport {

    /** 数据库方言 */
    private final Dialect dialect;

    public OracleInformationQuerySupport(Dialect dialect) {
        this.dialect = dialect;
    }

    @Override
    public TableInformation getTable(AccessContext context, String name) {
        // USER_TABLES holds only the current user's tables, and the name is compared with =, so it
        // must match the stored name's case. A blank result means the table is absent, and null is
        // returned.
        String sql = "select TABLE_NAME from USER_TABLES where TABLE_NAME=?";
        String tableName = context.querySingleValue(String.class, sql, name);
        if (StringUtils.isBlank(tableName)) {
            return null;
        }

        TableInformation.Builder table = TableInformation.withName(tableName);
        // 表注释
        sql = "select COMMENTS from USER_TAB_COMMENTS where TABLE_NAME=?";
        // A blank comment is skipped, so the builder then holds no table comment.
        String comment = context.querySingleValue(String.class, sql, name);
        if (StringUtils.isNotBlank(comment)) {
            table.comment(comment);
        }

        // 列对象集合
        List<ColumnInformation> columns = getColumns(context, tableName);
        table.columns(columns);

        // 主键对象
        PrimaryKeyInformation primaryKey = getPrimaryKey(context, tableName, columns);
        if (primaryKey != null) {
            table.primaryKey(primaryKey);
        }

        // 索引对象集合
        List<IndexInformation> indexes = getIndexes(context, tableName,
                primaryKey != null ? primaryKey.getName() : null,
                columns);
        if (CollectionUtils.isNotEmpty(indexes)) {
            table.indexes(indexes);
        }

        return table.build();
    }

    /**
     * 获取列对象集合
     *
     * @param context   子句访问上下文
     * @param tableName 表名
     * @return 列对象集合
     */
    private List<ColumnInformation> getColumns(AccessContext context, String tableName) {
        List<ColumnInformation> columns = new ArrayList<>();

        // COLUMN_ID order keeps the declared column order. CHAR_LENGTH is the length in
        // characters, used for the VARCHAR2 and NVARCHAR2 sizes.
        String sql = "select COLUMN_NAME,DATA_TYPE,NULLABLE,CHAR_LENGTH,DATA_PRECISION,DATA_SCALE "
                + "from USER_TAB_COLUMNS where TABLE_NAME=? order by COLUMN_ID";
        DataQuery dq = context.query(sql, tableName);
        dq.beforeFirst();
        while (dq.next()) {
            columns.add(getColumn(context, tableName, dq));
        }
        return columns;
    }

    /**
     * 获取列对象
     *
     * @param context   子句访问上下文
     * @param tableName 表名
     * @param dq        数据查询结果
     * @return 列对象
     */
    private ColumnInformation getColumn(AccessContext context, String tableName, DataQuery dq) {
        String name = dq.getString("COLUMN_NAME");
        String dataType = dq.getString("DATA_TYPE");
        // Parenthesised parts are stripped only for the type lookup. "TIMESTAMP(6)" maps to
        // Types.TIMESTAMP and "TIMESTAMP(6) WITH TIME ZONE" to Types.TIMESTAMP_WITH_TIMEZONE,
        // while dataType keeps the full text.
        String typeName = dataType.replaceAll("\\(.*?\\)", "");
        int jdbcType = InformationUtils.getType(Database.Oracle, typeName);

        // 数据类型完善
        if (jdbcType == Types.VARCHAR || jdbcType == Types.NVARCHAR) {
            // A VARCHAR2 of 100 characters becomes "VARCHAR2(100)".
            int length = dq.getInt("CHAR_LENGTH");
            dataType = dataType + "(" + length + ")";
        } else if (jdbcType == Types.DECIMAL || jdbcType == Types.NUMERIC) {
            // For example, NUMBER with precision 10 and scale 2 becomes "NUMBER(10,2)". A NUMBER
            // declared without precision stores none and stays plain "NUMBER".
            Integer length = dq.getInt("DATA_PRECISION");
            Integer scale = dq.getInt("DATA_SCALE");
            if (length != null) {
                dataType = dataType + "(" + length + "," + scale + ")";
            }
        } else if (jdbcType == Types.FLOAT) {
            // A FLOAT with DATA_PRECISION 126 becomes "FLOAT(126)".
            int length = dq.getInt("DATA_PRECISION");
            dataType = dataType + "(" + length + ")";
        }

        // 是否允许为空
        String nullable = dq.getString("NULLABLE");
        // NULLABLE is 'Y' or 'N', and BooleanUtils reads 'Y' as true and 'N' as false.
        boolean allowNull = BooleanUtils.toBoolean(nullable);

        // 属性
        String attributes = allowNull ? dialect.getNullColumnString(dataType) : " not null";
        // 完整属性
        String fullAttributes = allowNull ? " null" : " not null";

        // 注释
        String sql = "select COMMENTS from USER_COL_COMMENTS where TABLE_NAME=? and COLUMN_NAME=?";
        // Column comments take one query per column. They are not appended to attributes or
        // fullAttributes, which hold only the null clause here.
        String comment = context.querySingleValue(String.class, sql, tableName, name);

        ColumnInformation.Builder column = ColumnInformation.withName(name)
                .jdbcType(jdbcType)
                .dataType(StringUtils.trim(dataType))
                .allowNull(allowNull)
                .attributes(StringUtils.trim(attributes))
                .fullAttributes(StringUtils.trim(fullAttributes));
        Optional.ofNullable(comment).ifPresent(column::comment);

        return column.build();
    }

    /**
     * 获取主键对象
     *
     * @param context   子句访问上下文
     * @param tableName 表名
     * @param columns   列对象集合
     * @return 主键对象
     */
    private PrimaryKeyInformation getPrimaryKey(AccessContext context, String tableName,
                                                List<ColumnInformation> columns) {
        String sql = "select INDEX_NAME,CONSTRAINT_NAME from USER_CONSTRAINTS "
                + "where TABLE_NAME=? and CONSTRAINT_TYPE=?";

        // Constraint type 'P' marks the primary key. Its INDEX_NAME becomes the key's name because
        // getIndexes excludes the key's backing index by that name, while the key columns are read
        // through CONSTRAINT_NAME, ordered by POSITION. No row means no primary key, and null is
        // returned.
        DataQuery dq = context.query(sql, tableName, "P");
        if (dq.first()) {
            String indexName = dq.getString("INDEX_NAME");
            String constraintName = dq.getString("CONSTRAINT_NAME");
            // 主键对象初始化
            PrimaryKeyInformation.Builder primaryKey = PrimaryKeyInformation.withName(indexName);

            sql = "select COLUMN_NAME from USER_CONS_COLUMNS "
                    + "where TABLE_NAME=? and CONSTRAINT_NAME=? order by POSITION";
            dq = context.query(sql, tableName, constraintName);
            // 主键字段赋值
            dq.beforeFirst();
            while (dq.next()) {
                String columnName = dq.getString("COLUMN_NAME");
                ColumnInformation column = InformationUtils.getColumn(columns, tableName, columnName);
                primaryKey.column(column);
            }
            return primaryKey.build();
        }
        return null;
    }

    /**
     * 获取索引对象集合
     *
     * @param context        子句访问上下文
     * @param tableName      表名
     * @param primaryKeyName 主键名称
     * @param columns        列对象集合
     * @return 索引对象集合
     */
    private List<IndexInformation> getIndexes(AccessContext context,
                                              String tableName,
                                              String primaryKeyName,
                                              List<ColumnInformation> columns) {

        List<IndexInformation> indexes = new ArrayList<>();

        // Only NORMAL and FUNCTION-BASED NORMAL indexes are read, so other index types are left
        // out. The primary key's index is excluded by name when there is one.
        String sql = "select INDEX_NAME,UNIQUENESS from USER_INDEXES "
                + "where TABLE_NAME=? and (INDEX_TYPE=? or INDEX_TYPE=?)"
                + (StringUtils.isNotBlank(primaryKeyName) ? " and INDEX_NAME<>?" : "");

        DataQuery dq = StringUtils.isNotBlank(primaryKeyName)
                ? context.query(sql, tableName, "NORMAL", "FUNCTION-BASED NORMAL", primaryKeyName)
                : context.query(sql, tableName, "NORMAL", "FUNCTION-BASED NORMAL");

        dq.beforeFirst();
        while (dq.next()) {
            String indexName = dq.getString("INDEX_NAME");
            String uniqueness = dq.getString("UNIQUENESS");
            // UNIQUENESS is compared exactly with "UNIQUE"; any other value gives a non-unique
            // index.
            boolean unique = "UNIQUE".equals(uniqueness);
            IndexInformation.Builder index = IndexInformation.withName(indexName).unique(unique);
            sql = "select COLUMN_POSITION,COLUMN_NAME,DESCEND from USER_IND_COLUMNS "
                    + "where TABLE_NAME=? AND INDEX_NAME=? order by COLUMN_POSITION";
            // Each index gets its own query for its columns, in COLUMN_POSITION order.
            DataQuery columnDq = context.query(sql, tableName, indexName);
            columnDq.beforeFirst();
            while (columnDq.next()) {
                String columnName = columnDq.getString("COLUMN_NAME");
                // Function-based index columns appear under hidden names of the form SYS_NC...$.
                // The expression is fetched by index name and position, and the text between its
                // first and last double quote is taken as the column name. For example,
                // UPPER("NAME") yields NAME, which is then looked up in the column list.
                if (columnName.startsWith("SYS_NC") && columnName.endsWith("$")) {
                    // 这是表达式，需要进行进一步处理
                    int columnPosition = columnDq.getInt("COLUMN_POSITION");
                    sql = "select COLUMN_EXPRESSION from USER_IND_EXPRESSIONS "
                            + "where TABLE_NAME=? and INDEX_NAME=? and COLUMN_POSITION=?";
                    String columnExpression = context.querySingleValue(String.class, sql,
                            tableName, indexName, columnPosition);
                    if (StringUtils.isNotBlank(columnExpression)) {
                        int firstPos = columnExpression.indexOf("\"");
                        int lastPos = columnExpression.lastIndexOf("\"");
                        columnName = columnExpression.substring(firstPos + 1, lastPos);
                    }
                }
                // DESCEND holds ASC or DESC and is passed to the index column unchanged.
                String descend = columnDq.getString("DESCEND");
                ColumnInformation column = InformationUtils.getColumn(columns, tableName, columnName);
                index.column(IndexColumnInformation.from(column)
                        .ascOrDesc(descend)
                        .build());
            }
            indexes.add(index.build());
        }
        // The list is empty when the table has no qualifying indexes; getTable then leaves indexes
        // unset.
        return indexes;
    }

}
