/*
 * Maps database column type names to java.sql.Types codes and finds a column by name in a column
 * list that has already been loaded. Both query supports in this package use these helpers: first
 * to classify each column they read, then to resolve the column names of primary keys and indexes
 * against that list.
 */
package org.ralmemex.db.information;

import java.sql.Types;
import java.util.List;

import org.ralmemex.db.dialect.Database;
import org.ralmemex.db.information.spi.ColumnInformation;
import org.ralmemex.exception.CattleException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 信息查询相关工具类
 *
 */
class InformationUtils {

    private static final Logger logger = LoggerFactory.getLogger(InformationUtils.class);

    /**
     * Type names are compared ignoring case. The list covers spellings such as VARCHAR2, NVARCHAR2
     * and NUMBER alongside DATETIME and LONGTEXT, and several spellings fold onto one JDBC code.
     */
    private static final String DATA_TYPE_TIMESTAMP = "TIMESTAMP";
    private static final String DATA_TYPE_TIMESTAMP_WITH_TIMEZONE = "TIMESTAMP WITH TIME ZONE";
    private static final String DATA_TYPE_DATE = "DATE";
    private static final String DATA_TYPE_TIME = "TIME";
    private static final String DATA_TYPE_DATETIME = "DATETIME";
    private static final String DATA_TYPE_VARCHAR = "VARCHAR";
    private static final String DATA_TYPE_VARCHAR2 = "VARCHAR2";
    private static final String DATA_TYPE_NVARCHAR2 = "NVARCHAR2";
    private static final String DATA_TYPE_TEXT = "TEXT";
    private static final String DATA_TYPE_LONGTEXT = "LONGTEXT";
    private static final String DATA_TYPE_CLOB = "CLOB";
    private static final String DATA_TYPE_NCLOB = "NCLOB";
    private static final String DATA_TYPE_NUMBER = "NUMBER";
    private static final String DATA_TYPE_DECIMAL = "DECIMAL";
    private static final String DATA_TYPE_INT = "INT";
    private static final String DATA_TYPE_BIGINT = "BIGINT";
    private static final String DATA_TYPE_FLOAT = "FLOAT";
    private static final String DATA_TYPE_DOUBLE = "DOUBLE";
    private static final String DATA_TYPE_BIT = "BIT";
    private static final String DATA_TYPE_BLOB = "BLOB";
    private static final String DATA_TYPE_LONGBLOB = "LONGBLOB";
    private static final String DATA_TYPE_VARBINARY = "VARBINARY";

    /**
     * 根据数据类型获取数据类型代码值
     *
     * @param databaseType 数据库类型
     * @param typeName 数据类型
     * @return 数据类型代码值
     */
    static int getType(Database databaseType, String typeName) {
        // Checks run in order and the first match wins. Each test calls equalsIgnoreCase on the
        // constant, so a null typeName matches nothing and falls through to Types.OTHER. Names
        // must be bare: "NUMBER(10,2)" or "TIMESTAMP(6)" match nothing, which is why the Oracle
        // reader strips parenthesised parts first. For example, "datetime" and "TIMESTAMP" both
        // give Types.TIMESTAMP, and "longtext" gives Types.LONGVARCHAR.
        if (DATA_TYPE_TIMESTAMP.equalsIgnoreCase(typeName)
                || DATA_TYPE_DATETIME.equalsIgnoreCase(typeName)) {
            return Types.TIMESTAMP;
        } else if (DATA_TYPE_TIMESTAMP_WITH_TIMEZONE.equalsIgnoreCase(typeName)) {
            return Types.TIMESTAMP_WITH_TIMEZONE;
        } else if (DATA_TYPE_DATE.equalsIgnoreCase(typeName)) {
            return Types.DATE;
        } else if (DATA_TYPE_TIME.equalsIgnoreCase(typeName)) {
            return Types.TIME;
        } else if (DATA_TYPE_VARCHAR.equalsIgnoreCase(typeName)
                || DATA_TYPE_VARCHAR2.equalsIgnoreCase(typeName)) {
            return Types.VARCHAR;
        } else if (DATA_TYPE_NVARCHAR2.equalsIgnoreCase(typeName)) {
            return Types.NVARCHAR;
        } else if (DATA_TYPE_TEXT.equalsIgnoreCase(typeName)
                || DATA_TYPE_LONGTEXT.equalsIgnoreCase(typeName)) {
            return Types.LONGVARCHAR;
        } else if (DATA_TYPE_CLOB.equalsIgnoreCase(typeName)) {
            return Types.CLOB;
        } else if (DATA_TYPE_NCLOB.equalsIgnoreCase(typeName)) {
            return Types.NCLOB;
        } else if (DATA_TYPE_NUMBER.equalsIgnoreCase(typeName)) {
            return Types.NUMERIC;
        } else if (DATA_TYPE_DECIMAL.equalsIgnoreCase(typeName)) {
            return Types.DECIMAL;
        } else if (DATA_TYPE_INT.equalsIgnoreCase(typeName)) {
            return Types.INTEGER;
        } else if (DATA_TYPE_BIGINT.equalsIgnoreCase(typeName)) {
            return Types.BIGINT;
        } else if (DATA_TYPE_DOUBLE.equalsIgnoreCase(typeName)) {
            return Types.DOUBLE;
        } else if (DATA_TYPE_FLOAT.equalsIgnoreCase(typeName)) {
            return Types.FLOAT;
        } else if (DATA_TYPE_BIT.equalsIgnoreCase(typeName)) {
            return Types.BIT;
        } else if (DATA_TYPE_BLOB.equalsIgnoreCase(typeName)) {
            return Types.BLOB;
        } else if (DATA_TYPE_LONGBLOB.equalsIgnoreCase(typeName)) {
            return Types.LONGVARBINARY;
        } else if (DATA_TYPE_VARBINARY.equalsIgnoreCase(typeName)) {
            return Types.VARBINARY;
        } else {
            // Unknown names are logged rather than rejected, so reading a table does not stop on
            // an unfamiliar type. Callers then leave such a column's type text unchanged, because
            // none of their completion branches tests for OTHER.
            logger.warn("未知的类型:{}", typeName);
            return Types.OTHER;
        }
    }

    /**
     * 根据列名获取列对象
     *
     * @param columns   列对象集合
     * @param tableName 表名
     * @param columnName 列名
     * @return 列对象
     */
    static ColumnInformation getColumn(List<ColumnInformation> columns, String tableName, String columnName) {
        // Matching on the column name is exact and case-sensitive, and the first match in list
        // order is returned. A name absent from the list throws CattleException naming both table
        // and column, which ends the whole table read in the callers. The list must therefore hold
        // every column that key or index rows refer to.
        return columns.stream()
                .filter(column -> column.getName().equals(columnName))
                .findFirst()
                .orElseThrow(() -> new CattleException(String.format("表'%s'的列名'%s'没有被找到", tableName, columnName)));
    }

}
