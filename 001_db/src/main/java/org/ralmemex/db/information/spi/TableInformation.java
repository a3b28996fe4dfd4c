/*
 * Immutable snapshot of a table's metadata: name, comment, columns, primary key and indexes. New
 * tables start from withName and are filled through the builder's setters. from(table) loads an
 * existing snapshot into a builder so that selected parts can be replaced before build creates a
 * new instance. Column and index lists may be null, and their getters then return null rather than
 * an empty list.
 */
package org.ralmemex.db.information.spi;

import java.util.Collections;
import java.util.List;

/**
 * 表信息
 *
 */
public class TableInformation {
    private final String name;
    private final String comment;
    private final List<ColumnInformation> columns;
    private final PrimaryKeyInformation primaryKey;
    private final List<IndexInformation> indexes;

    private TableInformation(String name, String comment,
                             List<ColumnInformation> columns,
                             PrimaryKeyInformation primaryKey,
                             List<IndexInformation> indexes) {
        this.name = name;
        this.comment = comment;
        // A null list stays null rather than becoming empty, so callers of getColumns must check
        // for null. A non-null list is wrapped as a read-only view and is not copied.
        this.columns = columns != null ? Collections.unmodifiableList(columns) : null;
        this.primaryKey = primaryKey;
        // Follows the same rule as columns: null indexes stay null.
        this.indexes = indexes != null ? Collections.unmodifiableList(indexes) : null;
    }

    /**
     * 获取表名
     *
     * @return 表名
     */
    public String getName() {
        return name;
    }

    /**
     * 获取表备注
     *
     * @return 表备注
     */
    public String getComment() {
        return comment;
    }

    /**
     * 获取表字段信息
     *
     * @return 表字段信息
     */
    public List<ColumnInformation> getColumns() {
        return columns;
    }

    /**
     * 获取主键信息
     *
     * @return 主键信息
     */
    public PrimaryKeyInformation getPrimaryKey() {
        return primaryKey;
    }

    /**
     * 获取索引信息
     *
     * @return 索引信息
     */
    public List<IndexInformation> getIndexes() {
        return indexes;
    }

    /**
     * 根据表名构建构造器
     *
     * @param name 表名
     * @return Builder
     */
    public static Builder withName(String name) {
        return new Builder(name);
    }

    public static Builder from(TableInformation table) {
        return new Builder(table);
    }

    public static final class Builder {
        private String name;
        private String comment;
        private List<ColumnInformation> columns;
        private PrimaryKeyInformation primaryKey;
        private List<IndexInformation> indexes;

        public Builder(String name) {
            this.name = name;
        }

        /**
         * Takes the existing object's references directly. The lists are already read-only views
         * and build wraps them once more, so both tables share the same underlying data.
         */
        public Builder(TableInformation table) {
            this.name = table.getName();
            this.comment = table.getComment();
            this.columns = table.getColumns();
            this.primaryKey = table.getPrimaryKey();
            this.indexes = table.getIndexes();
        }

        /**
         * 设置表名
         *
         * @param name 表名
         * @return Builder
         */
        public Builder name(String name) {
            this.name = name;
            return this;
        }

        /**
         * 设置表备注
         *
         * @param comment 表备注
         * @return Builder
         */
        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        /**
         * 设置表字段信息
         *
         * @param columns 表字段信息
         * @return Builder
         */
        public Builder columns(List<ColumnInformation> columns) {
            // The list is kept by reference, so changes made to it before or after build stay
            // visible through the built table's read-only view.
            this.columns = columns;
            return this;
        }

        /**
         * 设置主键信息
         *
         * @param primaryKey 主键信息
         * @return Builder
         */
        public Builder primaryKey(PrimaryKeyInformation primaryKey) {
            this.primaryKey = primaryKey;
            return this;
        }

        /**
         * 设置索引信息
         *
         * @param indexes 索引信息
         * @return Builder
         */
        public Builder indexes(List<IndexInformation> indexes) {
            this.indexes = indexes;
            return this;
        }

        /**
         * 构造表信息
         *
         * @return 表信息
         */
        public TableInformation build() {
            // Each call makes a new instance from the builder's current fields, so one builder can
            // produce several tables: for example, build, then name("t2"), then build again.
            return new TableInformation(name, comment,
                    columns, primaryKey, indexes);
        }
    }
}
