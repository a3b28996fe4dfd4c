/*
 * Carries one stored column's metadata as an immutable value: name, java.sql.Types code, type
 * text, nullability, comment and two attribute texts. The constructor is protected, so code
 * outside subclasses builds a value through withName or the copying Builder constructor, chains
 * setters and then calls build. The copying constructor lets a caller start from an existing
 * column, change a few values and build a new instance while the original stays as it was.
 */
package org.ralmemex.db.information.spi;

/**
 * 字段信息
 *
 */
public class ColumnInformation {
    private final String name;
    private final int jdbcType;
    private final String dataType;
    private final boolean allowNull;
    private final String comment;
    /**
     * Both attribute texts include the comment; per the getter docs, attributes uses the dialect's
     * null text while fullAttributes states null or not null.
     */
    private final String attributes;
    private final String fullAttributes;

    protected ColumnInformation(String name, int jdbcType, String dataType,
                                boolean allowNull, String comment, String attributes,
                                String fullAttributes) {
        this.name = name;
        this.jdbcType = jdbcType;
        this.dataType = dataType;
        this.allowNull = allowNull;
        this.comment = comment;
        this.attributes = attributes;
        this.fullAttributes = fullAttributes;
    }

    /**
     * 获取字段名
     *
     * @return 字段名
     */
    public String getName() {
        return name;
    }

    /**
     * 获取数据类型码
     *
     * @return {@link java.sql.Types} 类型码
     */
    public int getJdbcType() {
        return jdbcType;
    }

    /**
     * 获取数据类型，例如 varchar(50)
     *
     * @return 数据类型
     */
    public String getDataType() {
        return dataType;
    }

    /**
     * 是否允许为空
     *
     * @return 是否允许为空
     */
    public boolean isAllowNull() {
        return allowNull;
    }

    /**
     * 获取注释
     *
     * @return 注释
     */
    public String getComment() {
        return comment;
    }

    /**
     * 获取属性（方言的空值文本和注释）
     *
     * @return 属性
     */
    public String getAttributes() {
        return attributes;
    }

    /**
     * 获取完整属性（null或not null，以及注释）
     *
     * @return 完整属性
     */
    public String getFullAttributes() {
        return fullAttributes;
    }

    public static Builder withName(String name) {
        return new Builder(name);
    }

    /**
     * Each setter returns the same builder so calls chain, and build can be called more than once,
     * each time giving a new ColumnInformation from the builder's current values.
     */
    public static class Builder {
        protected String name;
        protected int jdbcType;
        protected String dataType;
        protected boolean allowNull;
        protected String comment;
        protected String attributes;
        protected String fullAttributes;

        /**
         * Only the name is set here, so a column built without calling allowNull comes out not
         * nullable, one built without jdbcType gets code 0, and the text values stay null.
         */
        public Builder(String name) {
            this.name = name;
        }

        /**
         * Copies every value of the given column.
         */
        public Builder(ColumnInformation column) {
            this.name = column.getName();
            this.jdbcType = column.getJdbcType();
            this.dataType = column.getDataType();
            this.allowNull = column.isAllowNull();
            this.comment = column.getComment();
            this.attributes = column.getAttributes();
            this.fullAttributes = column.getFullAttributes();
        }

        public Builder jdbcType(int jdbcType) {
            this.jdbcType = jdbcType;
            return this;
        }

        public Builder dataType(String dataType) {
            this.dataType = dataType;
            return this;
        }

        public Builder allowNull(boolean allowNull) {
            this.allowNull = allowNull;
            return this;
        }

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public Builder attributes(String attributes) {
            this.attributes = attributes;
            return this;
        }

        public Builder fullAttributes(String fullAttributes) {
            this.fullAttributes = fullAttributes;
            return this;
        }

        public ColumnInformation build() {
            return new ColumnInformation(name, jdbcType, dataType, allowNull, comment, attributes, fullAttributes);
        }
    }
}
