/*
 * Immutable description of a primary key: a name plus its columns in the order they were added. It
 * is built with withName, one column call per key column, and then build.
 */
package org.ralmemex.db.information.spi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 主键信息
 *
 */
public class PrimaryKeyInformation {
    private final String name;
    private final List<ColumnInformation> columns;

    private PrimaryKeyInformation(String name, List<ColumnInformation> columns) {
        this.name = name;
        // Read-only view over the builder's list rather than a copy, so getColumns callers cannot
        // change it, but later builder additions show through.
        this.columns = Collections.unmodifiableList(columns);
    }

    /**
     * 获取主键名
     *
     * @return 主键名
     */
    public String getName() {
        return name;
    }

    /**
     * 获取主键字段
     *
     * @return 主键字段
     */
    public List<ColumnInformation> getColumns() {
        return columns;
    }

    public static Builder withName(String name) {
        return new Builder(name);
    }

    public static class Builder {
        private String name;
        private List<ColumnInformation> columns = new ArrayList<>();

        public Builder(String name) {
            this.name = name;
        }

        /**
         * 构造器
         *
         * @param name 主键名
         * @return Builder
         */
        public Builder name(String name) {
            this.name = name;
            return this;
        }

        /**
         * 构造器
         *
         * @param column 主键字段信息
         * @return Builder
         */
        public Builder column(ColumnInformation column) {
            // The order of calls sets the key column order; nulls and repeats are stored as given.
            this.columns.add(column);
            return this;
        }

        public PrimaryKeyInformation build() {
            return new PrimaryKeyInformation(name, columns);
        }
    }
}
