/*
 * In-memory result set with a cursor. Rows are held as DataRow arrays, columnNames and columnTypes
 * describe the columns by position, and rowPosition selects the current row. Cursor moves change
 * only rowPosition. Each getter resolves a name to a 1-based index, checks column and row bounds,
 * and reads the raw value from the current row; typed getters then pass that value through convert
 * with the column's JavaType. Subclasses append or remove rows with insertRow and removeRow, which
 * also move the cursor.
 */
package org.ralmemex.db.object;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.ralmemex.db.object.spi.DataQuery;
import org.ralmemex.exception.CattleException;

/**
 * DataQuery 实现类
 *
 */
public class DataQueryImpl implements DataQuery, DataConverter {
    /**
     * 字段名
     */
    private final String[] columnNames;

    /**
     * 字段类型
     */
    private final ColumnType[] columnTypes;

    /**
     * 数据行
     */
    private List<DataRow> rows = new ArrayList<>();

    /**
     * 数据行 指针
     */
    private int rowPosition;

    /**
     * 构造器
     *
     * @param columnNames 字段名
     * @param columnTypes 字段类型
     * @param rows        数据行
     */
    public DataQueryImpl(String[] columnNames, ColumnType[] columnTypes,
                         List<DataRow> rows) {
        this.columnNames = columnNames;
        this.columnTypes = columnTypes;
        // The list is held by reference, so insertRow and removeRow change the caller's list as
        // well.
        this.rows = rows;
        // Position 0 means before the first row, and valid rows run from 1 to size(). A fresh
        // query therefore needs next() or first() before any getter.
        this.rowPosition = 0;
    }

    /**
     * 获取当前游标选择的数据行
     *
     * @return 数据行
     */
    protected DataRow getRow() {
        this.checkRowIndex();
        // rowPosition is 1-based while the list is 0-based, hence the minus one: position 1 reads
        // element 0.
        return this.rows.get(this.rowPosition - 1);
    }

    @Override
    public void beforeFirst() {
        this.rowPosition = 0;
    }

    @Override
    public boolean first() {
        boolean result = false;

        int size = this.size();
        if (size > 0) {
            this.rowPosition = 1;
            result = true;
        }

        return result;
    }

    @Override
    public boolean last() {
        boolean result = false;

        int size = this.size();
        if (size > 0) {
            this.rowPosition = size;
            result = true;
        }

        return result;
    }

    /**
     * 移动到下一条数据行
     *
     * @return 是否可以移动到下一条数据行
     */
    @Override
    public boolean next() {
        boolean result = false;

        int size = this.size();
        // From before-first (0), the first call moves to row 1. With 2 rows, calls go from 0 to 1,
        // then from 1 to 2, and then return false with the position left at 2.
        if (size > 0 && this.rowPosition + 1 <= size) {
            this.rowPosition++;
            result = true;
        }

        return result;
    }

    /**
     * 移动到指定数据行
     *
     * @param row 数据行
     * @return 是否可以移动到指定数据行
     */
    public boolean absolute(int row) {
        boolean result = false;

        int size = this.size();
        // Out-of-range requests, including 0 and negative values, return false and leave the
        // cursor where it was.
        if (size > 0 && row >= 1 && row <= size) {
            this.rowPosition = row;
            result = true;
        }

        return result;
    }

    /**
     * 数据行总数
     *
     * @return 数据行总数
     */
    @Override
    public int size() {
        return this.rows.size();
    }

    @Override
    public String getString(String columnName) {
        int columnIndex = getColumnIndex(columnName);
        return getString(columnIndex);
    }

    @Override
    public String getString(int columnIndex) {
        return getObject(columnIndex, String.class);
    }

    @Override
    public Boolean getBoolean(String columnName) {
        int columnIndex = getColumnIndex(columnName);
        return getBoolean(columnIndex);
    }

    @Override
    public Boolean getBoolean(int columnIndex) {
        return getObject(columnIndex, Boolean.class);
    }

    @Override
    public Date getDate(String columnName) {
        int columnIndex = getColumnIndex(columnName);
        return getDate(columnIndex);
    }

    @Override
    public Date getDate(int columnIndex) {
        return getObject(columnIndex, Date.class);
    }

    @Override
    public Integer getInt(String columnName) {
        int columnIndex = getColumnIndex(columnName);
        return getInt(columnIndex);
    }

    @Override
    public Integer getInt(int columnIndex) {
        return getObject(columnIndex, Integer.class);
    }

    @Override
    public Long getLong(String columnName) {
        int columnIndex = getColumnIndex(columnName);
        return getLong(columnIndex);
    }

    @Override
    public Long getLong(int columnIndex) {
        return getObject(columnIndex, Long.class);
    }

    @Override
    public BigDecimal getBigDecimal(String columnName) {
        int columnIndex = getColumnIndex(columnName);
        return getBigDecimal(columnIndex);
    }

    @Override
    public BigDecimal getBigDecimal(int columnIndex) {
        return getObject(columnIndex, BigDecimal.class);
    }

    @Override
    public Double getDouble(String columnName) {
        int columnIndex = getColumnIndex(columnName);
        return getDouble(columnIndex);
    }

    @Override
    public Double getDouble(int columnIndex) {
        return getObject(columnIndex, Double.class);
    }

    @Override
    public byte[] getBytes(String columnName) {
        int columnIndex = getColumnIndex(columnName);
        return getBytes(columnIndex);
    }

    @Override
    public byte[] getBytes(int columnIndex) {
        return getObject(columnIndex, byte[].class);
    }

    @Override
    public Instant getInstant(String columnName) {
        int columnIndex = getColumnIndex(columnName);
        return getInstant(columnIndex);
    }

    @Override
    public Instant getInstant(int columnIndex) {
        return getObject(columnIndex, Instant.class);
    }

    @Override
    public Object getObject(String columnName) {
        int columnIndex = getColumnIndex(columnName);
        return getObject(columnIndex);
    }

    @Override
    public Object getObject(int columnIndex) {
        this.checkColumnIndex(columnIndex);
        DataRow row = this.getRow();
        return row.getColumnValue(columnIndex);
    }

    @Override
    public <T> T getObject(String columnName, Class<T> targetType) {
        int columnIndex = getColumnIndex(columnName);
        return getObject(columnIndex, targetType);
    }

    @Override
    public <T> T getObject(int columnIndex, Class<T> targetType) {
        Object obj = getObject(columnIndex);
        // columnIndex is 1-based, so the type lookup subtracts one; getObject above has already
        // checked the bounds. The default convert in DataConverter throws, so typed getters depend
        // on an override or an intercepting proxy to supply it.
        return convert(columnTypes[columnIndex - 1].javaType(), obj, targetType);
    }

    @Override
    public String[] getColumnNames() {
        return columnNames;
    }

    /**
     * 获取字段索引位置
     *
     * @param columnName 字段名
     * @return 字段索引位置 （第1个字段，索引位置为1）
     */
    private int getColumnIndex(String columnName) {
        int columnIndex = -1;

        for (int i = 0; i < this.columnNames.length; i++) {
            // Matching ignores case and stops at the first hit, so with duplicate names "ID" and
            // "id" the earlier column wins. A null name never matches and ends in the exception
            // below.
            if (this.columnNames[i].equalsIgnoreCase(columnName)) {
                columnIndex = i + 1;
                break;
            }
        }

        if (columnIndex == -1) {
            throw new CattleException(String.format("没有找到字段'%s'", columnName));
        }

        return columnIndex;
    }

    /**
     * 检查字段越界
     *
     * @param columnIndex 字段索引，1表示第一个字段
     */
    private void checkColumnIndex(int columnIndex) {
        // ArrayUtils.getLength returns 0 for a null array, so with no column names every index
        // fails this check instead of causing a NullPointerException.
        int columnSize = ArrayUtils.getLength(this.columnNames);
        if (columnIndex < 1 || columnIndex > columnSize) {
            throw new CattleException("字段columnIndex值" + columnIndex + "越界,字段总数" + columnSize);
        }
    }

    /**
     * 检查数据行越界
     */
    private void checkRowIndex() {
        // Rejects the before-first position 0 and any position above the current row count.
        if (this.rowPosition < 1 || this.rowPosition > this.size()) {
            throw new CattleException("数据行越界,目前行" + this.rowPosition + ",总行数" + this.size());
        }
    }

    /**
     * 添加数据行，添加到最后一行
     *
     * @param row 数据行
     */
    protected void insertRow(DataRow row) {
        this.rows.add(row);
        // Leaves the cursor on the new row, so getters read it right away.
        this.rowPosition = this.rows.size();
    }

    /**
     * 移除当前数据行
     *
     * @return 移除的数据行
     */
    protected DataRow removeRow() {
        // The cursor must be on a row. At position 0 the list index is -1, and remove throws
        // IndexOutOfBoundsException.
        DataRow row = this.rows.remove(this.rowPosition - 1);
        // Example with 3 rows: removing row 3 leaves 2 rows and puts the cursor on the new last
        // row, 2. Removing row 2 instead sets the cursor to 1, the row before it. Removing row 1
        // of 2 sets it to 0 (before the first row), so next() then reads the row that shifted up.
        if (this.rowPosition > this.rows.size()) {
            this.rowPosition = this.rows.size();
        } else if (this.rows.size() > 0) {
            this.rowPosition--;
        } else {
            this.rowPosition = 0;
        }

        return row;
    }

    protected List<DataRow> getRows() {
        // Returns the live list, not a copy; changes made through it bypass the cursor adjustments
        // of insertRow and removeRow.
        return this.rows;
    }

    protected ColumnType[] getColumnTypes() {
        return this.columnTypes;
    }
}
