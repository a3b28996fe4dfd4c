/*
 * Holds one dialect column type pattern for an SQL type code and fills in its placeholders from a
 * Size to build DDL type text.
 */
package org.ralmemex.db.type.descriptor.sql;

import org.ralmemex.db.engine.Size;

/**
 * DDL类型：方言的字段类型文本，$l为长度（数值和小数秒为精度），$s为小数位数
 */
public class DdlType {

    private final int sqlTypeCode;

    private final String typeNamePattern;

    public DdlType(int sqlTypeCode, String typeNamePattern) {
        this.sqlTypeCode = sqlTypeCode;
        this.typeNamePattern = typeNamePattern;
    }

    public int getSqlTypeCode() {
        return sqlTypeCode;
    }

    /**
     * 获取填入大小后的类型名称，例如 decimal($l,$s) 得到 decimal(10,2)
     */
    public String getTypeName(Size size) {
        // Length takes priority, and precision is used only when length is null. With length null,
        // precision 10 and scale 2, "number($l,$s)" becomes "number(10,2)". A pattern that has no
        // placeholder passes through unchanged.
        Integer length = size.getLength() != null ? size.getLength() : size.getPrecision();
        return typeNamePattern
                .replace("$l", String.valueOf(length))
                .replace("$s", String.valueOf(size.getScale()));
    }
}
