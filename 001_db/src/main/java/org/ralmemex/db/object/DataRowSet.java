/*
 * Editable row that tracks whether it is new, unchanged since load, or modified. It compares each
 * write with a snapshot taken at construction or at reset.
 */
package org.ralmemex.db.object;

import org.ralmemex.db.type.descriptor.java.JavaType;

/**
 * 可修改的数据行，记录数据行状态
 *
 */
public class DataRowSet extends DataRow implements DataRowSetInternal, DataConverter {
    private DataRowStatus status;

    private Object[] originalColumnValues;

    public DataRowSet(int columnSize) {
        super(new Object[columnSize]);
        // A blank row has no snapshot and stays Add through any number of writes until reset.
        this.status = DataRowStatus.Add;
    }

    public DataRowSet(Object[] columnValues) {
        super(columnValues);
        this.originalColumnValues = columnValues.clone();
        this.status = DataRowStatus.Init;
    }

    /**
     * 设置字段值
     *
     * @param columnIndex 字段位置
     * @param javaType    Java数据类型
     * @param value       字段值
     */
    public void setColumnValue(int columnIndex, JavaType javaType, Object value) {
        Object targetValue = convert(javaType, value);
        super.getColumnValues()[columnIndex - 1] = targetValue;

        if (this.status == DataRowStatus.Init
                && !javaType.areEqual(this.originalColumnValues[columnIndex - 1], targetValue)) {
            this.status = DataRowStatus.Modify;
        }
    }

    /**
     * 获取数据行状态
     *
     * @return 数据行状态
     */
    public DataRowStatus getStatus() {
        return this.status;
    }

    @Override
    public void reset() {
        // Makes the current values the new baseline for later comparisons, including for a row
        // that started as Add.
        this.originalColumnValues = super.getColumnValues().clone();
        this.status = DataRowStatus.Init;
    }
}
