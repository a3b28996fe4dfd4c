/*
 * Describes one column as it appears inside an index by adding a sort-direction string to the
 * inherited column metadata. Instances come only through from(column), which seeds a builder from
 * an existing column; callers then optionally set ascOrDesc and call build().
 */
package org.ralmemex.db.information.spi;

/**
 * 索引字段信息
 *
 */
public class IndexColumnInformation extends ColumnInformation {
    /**
     * Stored exactly as given to the builder, and null when ascOrDesc is never called.
     */
    private final String ascOrDesc;

    private IndexColumnInformation(String name, int jdbcType, String dataType,
                                   boolean allowNull, String comment, String attributes,
                                   String fullAttributes, String ascOrDesc) {
        super(name, jdbcType, dataType, allowNull, comment, attributes, fullAttributes);

        this.ascOrDesc = ascOrDesc;
    }

    /**
     * 获取字段排序
     *
     * @return 字段排序
     */
    public String getAscOrDesc() {
        return ascOrDesc;
    }

    public static Builder from(ColumnInformation column) {
        return new Builder(column);
    }

    public static final class Builder extends ColumnInformation.Builder {
        private String ascOrDesc;

        public Builder(ColumnInformation column) {
            super(column);
        }

        /**
         * 构造器
         *
         * @param ascOrDesc 字段排序
         * @return Builder
         */
        public Builder ascOrDesc(String ascOrDesc) {
            this.ascOrDesc = ascOrDesc;
            return this;
        }

        @Override
        public IndexColumnInformation build() {
            // The name, type, nullability and attribute fields are the ones the parent builder
            // took from the source column.
            return new IndexColumnInformation(name, jdbcType, dataType, allowNull, comment, attributes, fullAttributes, ascOrDesc);
        }
    }
}
