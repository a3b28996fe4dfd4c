/*
 * Mutable bean for one column of a table definition: name, user data type, comment, optional size
 * and nullability. length and scale are Integer so that null can mean "not given". BaseDialect's
 * size strategy checks for that case, turning a missing varchar length into 255 and a missing
 * decimal size into 19 and 2. allowNull is a primitive, so it is false unless set.
 */
package org.ralmemex.db.definition.model;

import org.ralmemex.db.type.UserDataTypes;

/**
 * 字段定义
 *
 */
public class ColumnDefinition {

    /**
     * 字段名
     */
    private String name;

    /**
     * 数据类型
     */
    private UserDataTypes type;

    /**
     * 注释
     */
    private String comment;

    /**
     * 长度（数值为精度，时间为小数秒位数）
     */
    private Integer length;

    /**
     * 小数位数
     */
    private Integer scale;

    /**
     * 允许为空
     */
    private boolean allowNull;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public UserDataTypes getType() {
        return type;
    }

    public void setType(UserDataTypes type) {
        this.type = type;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Integer getLength() {
        return length;
    }

    public void setLength(Integer length) {
        this.length = length;
    }

    public Integer getScale() {
        return scale;
    }

    public void setScale(Integer scale) {
        this.scale = scale;
    }

    public boolean isAllowNull() {
        return allowNull;
    }

    public void setAllowNull(boolean allowNull) {
        this.allowNull = allowNull;
    }
}
