/*
 * Holds one index: its uniqueness flag and an ordered list of column entries, plus a key that the
 * owning table assigns when the index is added.
 */
package org.ralmemex.db.definition.model;

import java.util.ArrayList;
import java.util.List;

import org.ralmemex.exception.CattleException;

/**
 * 索引定义
 *
 */
public class IndexDefinition {

    /**
     * Set by TableDefinition.addIndex from the lowercased column names, and null until then.
     */
    private String key;

    /**
     * 唯一索引
     */
    private boolean unique;

    /**
     * 索引字段
     */
    private final List<IndexColumnDefinition> columns = new ArrayList<>();

    public boolean isUnique() {
        return unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public List<IndexColumnDefinition> getColumns() {
        return columns;
    }

    /**
     * Column names are compared ignoring case, so adding "Name" after "name" throws instead of
     * creating a second entry.
     */
    protected void addIndexColumn(IndexColumnDefinition column) {
        if (columns.stream().anyMatch(item -> item.getColumnName().equalsIgnoreCase(column.getColumnName()))) {
            throw new CattleException(String.format("新增索引字段名'%s',已经存在", column.getColumnName()));
        }
        columns.add(column);
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
