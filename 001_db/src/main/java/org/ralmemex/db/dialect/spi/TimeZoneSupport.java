package org.ralmemex.db.dialect.spi;

/**
 * 时区支持
 */
public enum TimeZoneSupport {
    /** 数据库原生支持带时区的值 */
    NATIVE,
    /** 不支持 */
    NONE
}
