package org.ralmemex.db.type;

import java.sql.Types;

/**
 * 用户数据类型（数据定义文件中字段的type）
 */
public enum UserDataTypes {
    /** 字符串 */
    String(Types.VARCHAR),
    /** 长文本 */
    LongText(Types.CLOB),
    /** 整数 */
    Integer(Types.INTEGER),
    /** 长整数 */
    Long(Types.BIGINT),
    /** 定点小数 */
    Decimal(Types.DECIMAL),
    /** 双精度浮点数 */
    Double(Types.DOUBLE),
    /** 布尔 */
    Boolean(Types.BOOLEAN),
    /** 日期 */
    Date(Types.DATE),
    /** 时间 */
    Time(Types.TIME),
    /** 日期时间 */
    DateTime(Types.TIMESTAMP),
    /** 二进制 */
    Binary(Types.BLOB);

    private final int jdbcTypeCode;

    UserDataTypes(int jdbcTypeCode) {
        this.jdbcTypeCode = jdbcTypeCode;
    }

    /**
     * 获取数据库类型码
     *
     * @return {@link Types} 类型码
     */
    public int getJdbcTypeCode() {
        return jdbcTypeCode;
    }
}
