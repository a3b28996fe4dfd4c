package org.ralmemex.db.object;

/**
 * 数据行，用于保存一个数据行
 *
 */
public class DataRow {
    /**
     * 字段值
     */
    private Object[] columnValues;

    /**
     * 构造器
     *
     * @param columnValues 字段值
     */
    public DataRow(Object[] columnValues) {
        // The array is held by reference; subclasses write into it through getColumnValues().
        this.columnValues = columnValues;
    }

    /**
     * 获取字段值
     *
     * @param columnIndex 第1个字段，索引位置为1
     * @return 字段值
     */
    public Object getColumnValue(int columnIndex) {
        // 1-based: index 1 is element 0, and 0 or a value past the length throws
        // ArrayIndexOutOfBoundsException.
        return this.columnValues[columnIndex - 1];
    }

    /**
     * 获取字段值
     *
     * @return 字段值
     */
    protected Object[] getColumnValues() {
        return this.columnValues;
    }
}
