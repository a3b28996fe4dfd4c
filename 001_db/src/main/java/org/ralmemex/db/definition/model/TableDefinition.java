/*
 * Holds a table's name, comment, primary key type, columns and indexes, and guards the two lists
 * as they fill. Columns must be added before any index that refers to them, because addIndex
 * checks each index column against the column list or the reserved names. Subclasses fill the
 * lists through the protected add methods, which reject column names that repeat when case is
 * ignored and indexes over the same column sequence.
 */
package org.ralmemex.db.definition.model;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.ralmemex.db.definition.parser.TableDefinitionUtils;
import org.ralmemex.exception.CattleException;

/**
 * 表定义
 *
 */
public class TableDefinition {

    /**
     * 表名
     */
    private String name;

    /**
     * 注释
     */
    private String comment;

    /**
     * 主键类型
     */
    private PrimaryKeyType primaryKeyType;

    /**
     * 字段
     */
    private final List<ColumnDefinition> columns = new ArrayList<>();

    /**
     * 索引
     */
    private final List<IndexDefinition> indexes = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public PrimaryKeyType getPrimaryKeyType() {
        return primaryKeyType;
    }

    public void setPrimaryKeyType(PrimaryKeyType primaryKeyType) {
        this.primaryKeyType = primaryKeyType;
    }

    /**
     * Finds the first column whose name matches ignoring case; a blank name or no match throws
     * rather than returning null.
     */
    public ColumnDefinition getColumn(String name) {
        if (StringUtils.isBlank(name)) {
            throw new CattleException("字段列名为空");
        }
        ColumnDefinition result = null;
        for (ColumnDefinition column : columns) {
            if (column.getName().equalsIgnoreCase(name)) {
                result = column;
                break;
            }
        }
        if (result == null) {
            throw new CattleException(String.format("数据表名称'%s',不存在字段列名'%s'", this.name, name));
        }
        return result;
    }

    public List<ColumnDefinition> getColumns() {
        return columns;
    }

    /**
     * Also throws on a blank name, so callers must not probe with empty input.
     */
    public boolean hasColumn(String name) {
        if (StringUtils.isBlank(name)) {
            throw new CattleException("字段列名为空");
        }
        return columns.stream().anyMatch(item -> item.getName().equalsIgnoreCase(name));
    }

    /**
     * The duplicate check goes through hasColumn, so a column with a blank name throws the
     * blank-name error first.
     */
    protected void addColumn(ColumnDefinition column) {
        if (hasColumn(column.getName())) {
            throw new CattleException(String.format("数据表名称'%s',已经存在字段名'%s'", this.name, column.getName()));
        }
        columns.add(column);
    }

    public List<IndexDefinition> getIndexes() {
        return indexes;
    }

    protected void addIndex(IndexDefinition index) {
        if (CollectionUtils.isEmpty(index.getColumns())) {
            throw new CattleException(String.format("数据表名称'%s',新增索引字段为空", this.name));
        }
        // Builds the column names joined by underscores, lowercased, in index order; columns Name
        // and Age give "name_age", so column order matters and case does not.
        StringBuilder buffer = new StringBuilder();
        for (IndexColumnDefinition column : index.getColumns()) {
            if (!buffer.isEmpty()) {
                buffer.append('_');
            }
            // An index column must be a declared column, ignoring case, unless
            // TableDefinitionUtils.isReserve accepts it.
            if (!columns.stream().anyMatch(item -> item.getName().equalsIgnoreCase(column.getColumnName())) && !TableDefinitionUtils.isReserve(column.getColumnName())) {
                throw new CattleException(String.format("数据表名称'%s',不存在字段名'%s'", this.name, column.getColumnName()));
            }
            buffer.append(column.getColumnName().toLowerCase());
        }
        String key = org.ralmemex.utils.auxiliary.StringUtils.getHashName(buffer.toString());
        // A second index with the same key throws; the key is set on the index only after all
        // checks pass, so a rejected index keeps a null key.
        if (indexes.stream().anyMatch(item -> item.getKey().equals(key))) {
            throw new CattleException(String.format("数据表名称'%s',新增索引存在相同字段内容", this.name));
        }
        index.setKey(key);
        indexes.add(index);
    }
}
