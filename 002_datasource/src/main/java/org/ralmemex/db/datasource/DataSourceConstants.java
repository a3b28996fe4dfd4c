package org.ralmemex.db.datasource;

/**
 * 数据源常量
 */
public class DataSourceConstants {


    /**
     * 数据源bean名称
     */
    public static final String DATA_SOURCE_BEAN_NAME = "dataSource";
}
