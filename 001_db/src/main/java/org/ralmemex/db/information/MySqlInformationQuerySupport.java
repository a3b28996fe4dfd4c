/*
 * Builds a TableInformation for a MySQL table by reading INFORMATION_SCHEMA through the given
 * AccessContext. getTable resolves the current schema and confirms the name is a base table. It
 * then reads the columns, the primary key and the remaining indexes, in that order; the key and
 * index readers look their column names up in the column list produced first. Column type text is
 * completed from length, precision and character set, and the null and comment clauses come from
 * the Dialect fixed at construction.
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
 * MySql表信息查询支持
 *
 */
public class MySqlInformationQuerySupport implements InformationQuerySupport {

    /** 主键名称 */
    private static final String PRIMARY_KEY_NAME = "PRIMARY";

    /** 数据库方言 */
    private final Dialect dialect;

    public MySqlInformationQuerySupport(Dialect dialect) {
        this.dialect = dialect;
    }

    @Override
    public TableInformation getTable(AccessContext context, String name) {
        // The schema is the connection's current database from database(), so only tables in that
        // database are found. The TABLE_TYPE filter 'BASE TABLE' leaves out views, and a name with
        // no matching row yields null rather than an exception.
        String sql = "select database()";
        String schema = context.querySingleValue(String.class, sql);

        sql = "select TABLE_NAME,TABLE_COMMENT from INFORMATION_SCHEMA.TABLES where TABLE_SCHEMA=? and TABLE_TYPE=? and TABLE_NAME=?";
        DataQuery dq = context.query(sql, schema, "BASE TABLE", name);
        if (!dq.first()) {
            return null;
        }
        String tableName = dq.getString("TABLE_NAME");
        String comment = dq.getString("TABLE_COMMENT");

        TableInformation.Builder table = TableInformation.withName(tableName);
        // 表注释
        Optional.ofNullable(comment).ifPresent(table::comment);

        // 列对象集合
        List<ColumnInformation> columns = getColumns(context, schema, tableName);
        // Columns are read before the key and indexes because both resolve their column names
        // against this list and throw if one is missing.
        table.columns(columns);

        // 主键对象
        PrimaryKeyInformation primaryKey = getPrimaryKey(context, schema, tableName, columns);
        Optional.ofNullable(primaryKey).ifPresent(table::primaryKey);

        // 索引对象集合
        List<IndexInformation> indexes = getIndexes(context, schema, tableName,
                primaryKey != null ? primaryKey.getName() : null,
                columns);
        // Passing the key name lets getIndexes exclude the PRIMARY index so it is not reported
        // twice. An empty index list leaves the builder's indexes unset.
        if (CollectionUtils.isNotEmpty(indexes)) {
            table.indexes(indexes);
        }

        return table.build();
    }

    /**
     * 获取列对象集合
     *
     * @param context   子句访问上下文
     * @param schema    数据库名
     * @param tableName 表名
     * @return 列对象集合
     */
    private List<ColumnInformation> getColumns(AccessContext context, String schema, String tableName) {
        List<ColumnInformation> columns = new ArrayList<>();

        // ORDINAL_POSITION order keeps the table's declared column order. getColumn builds each
        // column while the cursor sits on its row.
        String sql = "select COLUMN_NAME,DATA_TYPE,IS_NULLABLE,CHARACTER_MAXIMUM_LENGTH,"
                + "CHARACTER_SET_NAME,NUMERIC_PRECISION,NUMERIC_SCALE,DATETIME_PRECISION,"
                + "COLUMN_COMMENT from INFORMATION_SCHEMA.COLUMNS "
                + "where TABLE_SCHEMA=? and TABLE_NAME=? order by ORDINAL_POSITION";
        DataQuery dq = context.query(sql, schema, tableName);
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
        int jdbcType = InformationUtils.getType(Database.MySQL, dataType);

        // 数据类型完善
        if (jdbcType == Types.VARCHAR || jdbcType == Types.NVARCHAR) {
            // For example, a varchar of 50 characters in utf8mb4 becomes "varchar(50) character
            // set utf8mb4"; a blank character set adds nothing.
            int length = dq.getInt("CHARACTER_MAXIMUM_LENGTH");
            dataType = dataType + "(" + length + ")";
            String characterSet = dq.getString("CHARACTER_SET_NAME");
            if (StringUtils.isNotBlank(characterSet)) {
                dataType = dataType + " character set " + characterSet;
            }
        } else if (jdbcType == Types.LONGVARCHAR) {
            // text类型
            String characterSet = dq.getString("CHARACTER_SET_NAME");
            if (StringUtils.isNotBlank(characterSet)) {
                dataType = dataType + " character set " + characterSet;
            }
        } else if (jdbcType == Types.VARBINARY) {
            // 二进制
            int length = dq.getInt("CHARACTER_MAXIMUM_LENGTH");
            dataType = dataType + "(" + length + ")";
        } else if (jdbcType == Types.DECIMAL || jdbcType == Types.NUMERIC) {
            // A decimal with precision 10 and scale 2 becomes "decimal(10,2)"; the scale is
            // written even when it is 0.
            int length = dq.getInt("NUMERIC_PRECISION");
            int scale = dq.getInt("NUMERIC_SCALE");
            dataType = dataType + "(" + length + "," + scale + ")";
        } else if (jdbcType == Types.INTEGER) {
            // int转integer
            dataType = "integer";
        } else if (jdbcType == Types.TIMESTAMP || jdbcType == Types.TIME) {
            // 日期时间类型
            int length = dq.getInt("DATETIME_PRECISION");
            // A datetime with DATETIME_PRECISION 3 becomes "datetime(3)"; precision 0 is still
            // written, giving "datetime(0)".
            dataType = dataType + "(" + length + ")";
        }

        // 是否允许为空
        String nullable = dq.getString("IS_NULLABLE");
        // BooleanUtils reads "YES", which is how IS_NULLABLE reports a nullable column, as true;
        // "NO" or null gives false.
        boolean allowNull = BooleanUtils.toBoolean(nullable);

        // 属性
        String attributes = allowNull ? dialect.getNullColumnString(dataType) : " not null";
        // 完整属性
        String fullAttributes = allowNull ? " null" : " not null";

        // 注释
        String comment = dq.getString("COLUMN_COMMENT");
        // attributes starts from the dialect's null clause for the completed type, or " not null",
        // while fullAttributes always spells out null or not null. The dialect's comment clause is
        // appended to both. The trims below drop the leading space, so a not-null column without a
        // comment ends up with "not null".
        if (StringUtils.isNotBlank(comment)) {
            String columnComment = dialect.getColumnComment(comment);
            attributes += columnComment;
            fullAttributes += columnComment;
        }

        ColumnInformation.Builder column = ColumnInformation.withName(name)
                .jdbcType(jdbcType)
                .dataType(StringUtils.trim(dataType))
                .allowNull(allowNull)
                .attributes(StringUtils.trim(attributes))
                .fullAttributes(StringUtils.trim(fullAttributes));
        // The comment is stored whenever it is non-null, even if blank; only the appended clause
        // above needs non-blank text.
        Optional.ofNullable(comment).ifPresent(column::comment);

        return column.build();
    }

    /**
     * 获取主键对象
     *
     * @param context   子句访问上下文
     * @param schema    数据库名
     * @param tableName 表名
     * @param columns   列对象集合
     * @return 主键对象
     */
    private PrimaryKeyInformation getPrimaryKey(AccessContext context,
                                                String schema,
                                                String tableName,
                                                List<ColumnInformation> columns) {
        String sql = "select COLUMN_NAME from INFORMATION_SCHEMA.STATISTICS "
                + "where TABLE_SCHEMA=? and TABLE_NAME=? and INDEX_NAME=? order by SEQ_IN_INDEX";

        // STATISTICS lists the primary key as the index named PRIMARY. Ordering by SEQ_IN_INDEX
        // gives the key columns in declared order. No rows means no primary key, and null is
        // returned.
        DataQuery dq = context.query(sql, schema, tableName, PRIMARY_KEY_NAME);
        if (dq.size() > 0) {
            PrimaryKeyInformation.Builder primaryKey = PrimaryKeyInformation.withName(PRIMARY_KEY_NAME);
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
     * @param schema         数据库名
     * @param tableName      表名
     * @param primaryKeyName 主键名称
     * @param columns        列对象集合
     * @return 索引对象集合
     */
    private List<IndexInformation> getIndexes(AccessContext context,
                                              String schema,
                                              String tableName,
                                              String primaryKeyName,
                                              List<ColumnInformation> columns) {

        List<IndexInformation> indexes = new ArrayList<>();

        // The primary key is excluded by name when one exists. Ordering by INDEX_NAME and then
        // SEQ_IN_INDEX keeps each index's rows together and in column order, which the grouping
        // loop below depends on.
        String sql = "select INDEX_NAME,NON_UNIQUE,COLUMN_NAME,COLLATION "
                + "from INFORMATION_SCHEMA.STATISTICS where TABLE_SCHEMA=? and TABLE_NAME=?"
                + (StringUtils.isNotBlank(primaryKeyName) ? " and INDEX_NAME<>?" : "")
                + " order by INDEX_NAME,SEQ_IN_INDEX";

        DataQuery dq = StringUtils.isNotBlank(primaryKeyName)
                ? context.query(sql, schema, tableName, primaryKeyName)
                : context.query(sql, schema, tableName);

        IndexInformation.Builder index = null;
        String indexName = null;
        dq.beforeFirst();
        while (dq.next()) {
            String currentIndexName = dq.getString("INDEX_NAME");
            int nonUnique = dq.getInt("NON_UNIQUE");
            boolean unique = nonUnique == 0;

            // A new builder starts whenever the index name changes, after the previous one has
            // been added. Uniqueness comes from the first row of each index, where NON_UNIQUE 0
            // means unique. For example, rows idx_a/c1, idx_a/c2, idx_b/c3 give idx_a with two
            // columns, then idx_b with one.
            if (!StringUtils.equals(indexName, currentIndexName)) {
                if (index != null) {
                    indexes.add(index.build());
                }
                index = IndexInformation.withName(currentIndexName).unique(unique);
                indexName = currentIndexName;
            }

            String columnName = dq.getString("COLUMN_NAME");
            String collation = dq.getString("COLLATION");
            String ascOrDesc;
            // COLLATION 'A' means ascending and 'D' descending; any other value, including null,
            // is treated as ascending.
            if ("A".equalsIgnoreCase(collation)) {
                ascOrDesc = "asc";
            } else if ("D".equalsIgnoreCase(collation)) {
                ascOrDesc = "desc";
            } else {
                ascOrDesc = "asc";
            }
            ColumnInformation column = InformationUtils.getColumn(columns, tableName, columnName);
            index.column(IndexColumnInformation.from(column)
                    .ascOrDesc(ascOrDesc)
                    .build());
        }

        // The last index has no following name change, so it is added here. With no rows, index
        // stays null and the list is empty.
        if (index != null) {
            indexes.add(index.build());
        }

        return indexes;
    }

}
