/*
 * Holds a column's length, precision and scale as nullable Integers, so a part that was not given
 * stays null rather than 0; values cannot change after construction.
 */
package org.ralmemex.db.engine;

/**
 * 字段大小：长度、精度、小数位数
 */
public class Size {

    private final Integer length;

    private final Integer precision;

    private final Integer scale;

    public Size(Integer length, Integer precision, Integer scale) {
        this.length = length;
        this.precision = precision;
        this.scale = scale;
    }

    public Integer getLength() {
        return length;
    }

    public Integer getPrecision() {
        return precision;
    }

    public Integer getScale() {
        return scale;
    }
}
