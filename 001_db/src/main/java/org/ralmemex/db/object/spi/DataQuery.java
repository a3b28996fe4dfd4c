/*
 * Read access to a query result through a movable cursor: move it with beforeFirst, first, last or
 * next, then read fields of the current row by name or by position, as typed values or as objects
 * converted to a requested class.
 */
package org.ralmemex.db.object.spi;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.Date;

/**
 * 数据查询结果，带游标（第1行、第1个字段的位置为1）
 *
 */
public interface DataQuery {

    /** 游标移到第一行之前 */
    void beforeFirst();

    /** 移到第一行，无数据时返回false */
    boolean first();

    /** 移到最后一行，无数据时返回false */
    boolean last();

    /** 移到下一行，没有下一行时返回false */
    boolean next();

    /** 数据行总数 */
    int size();

    String getString(String columnName);

    /**
     * Positions count from 1, so the first field is getString(1), not getString(0).
     */
    String getString(int columnIndex);

    Boolean getBoolean(String columnName);

    Boolean getBoolean(int columnIndex);

    Date getDate(String columnName);

    Date getDate(int columnIndex);

    Integer getInt(String columnName);

    Integer getInt(int columnIndex);

    Long getLong(String columnName);

    Long getLong(int columnIndex);

    BigDecimal getBigDecimal(String columnName);

    BigDecimal getBigDecimal(int columnIndex);

    Double getDouble(String columnName);

    Double getDouble(int columnIndex);

    byte[] getBytes(String columnName);

    byte[] getBytes(int columnIndex);

    Instant getInstant(String columnName);

    Instant getInstant(int columnIndex);

    Object getObject(String columnName);

    Object getObject(int columnIndex);

    <T> T getObject(String columnName, Class<T> targetType);

    <T> T getObject(int columnIndex, Class<T> targetType);

    /** 字段名 */
    String[] getColumnNames();
}
