/*
 * Immutable description of one index: its name, a unique flag and its ordered columns. Callers
 * start with withName, optionally set unique, call column once per indexed column in index order,
 * and then call build.
 */
package org.ralmemex.db.information.spi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 索引信息
 *
 */
public class IndexInformation {
    private final String name;
    private final boolean unique;
    private final List<IndexColumnInformation> columns;

    private IndexInformation(String name, boolean unique, List<IndexColumnInformation> columns) {
        this.name = name;
        this.unique = unique;
        // Collections.unmodifiableList gives a read-only view backed by the list passed in, not a
        // copy, so it reflects later additions to the builder's list.
        this.columns = Collections.unmodifiableList(columns);
    }

    /**
     * 获取索引名
     *
     * @return 索引名
     */
    public String getName() {
        return name;
    }

    /**
     * 是否是唯一索引
     *
     * @return 是否是唯一索引
     */
    public boolean isUnique() {
        return unique;
    }

    /**
     * 获取索引字段信息
     *
     * @return 索引字段信息
     */
    public List<IndexColumnInformation> getColumns() {
        return columns;
    }

    public static Builder withName(String name) {
        return new Builder(name);
    }

    public static class Builder {
        private String name;
        /**
         * Defaults to false, so an index is non-unique unless unique(true) is called.
         */
        private boolean unique;
        private List<IndexColumnInformation> columns = new ArrayList<>();

        public Builder(String name) {
            this.name = name;
        }

        /**
         * 构造器
         *
         * @param name 索引名
         * @return Builder
         */
        public Builder name(String name) {
            this.name = name;
            return this;
        }

        /**
         * 构造器
         *
         * @param unique 是否是唯一索引
         * @return Builder
         */
        public Builder unique(boolean unique) {
            this.unique = unique;
            return this;
        }

        /**
         * 构造器
         *
         * @param column 索引字段信息
         * @return Builder
         */
        public Builder column(IndexColumnInformation column) {
            // Appends without checking for null or duplicates, and list order follows the order of
            // the calls.
            this.columns.add(column);
            return this;
        }

        public IndexInformation build() {
            return new IndexInformation(name, unique, columns);
        }
    }
}
