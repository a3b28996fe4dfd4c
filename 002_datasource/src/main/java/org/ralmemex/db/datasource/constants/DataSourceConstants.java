/*
 * Shared constants: the DataSource bean name, plus the Object and JDBC Wrapper method names that
 * every proxy handler answers itself.
 */
package org.ralmemex.db.datasource.constants;

/**
 * 数据源相关常量
 */
public class DataSourceConstants {

    /**
     * 数据源bean名称
     */
    public static final String DATA_SOURCE_NAME = "cattleDataSource";

    public static final String METHOD_NAME_EQUALS = "equals";

    public static final String METHOD_NAME_HASH_CODE = "hashCode";

    public static final String METHOD_NAME_UNWRAP = "unwrap";

    public static final String METHOD_NAME_IS_WRAPPER_FOR = "isWrapperFor";

}
