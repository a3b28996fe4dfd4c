/*
 * Immutable pair of a column name and its sort order as given (asc or desc); the constructor
 * checks neither value.
 */
package org.ralmemex.db.definition.model;

/**
 * 索引字段定义
 *
 */
public class IndexColumnDefinition {

    /**
     * 字段名
     */
    private final String columnName;

    /**
     * 排序（asc或desc）
     */
    private final String order;

    public IndexColumnDefinition(String columnName, String order) {
        this.columnName = columnName;
        this.order = order;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getOrder() {
        return order;
    }
}
