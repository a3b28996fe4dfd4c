package org.ralmemex.db.datasource.handler;

import javax.sql.DataSource;

import org.ralmemex.db.datasource.DataSourceProperties;

/**
 * 数据源处理
 */
public interface DataSourceHandler {

    /**
     * 获取数据源
     *
     * @param dataSourceProperties 数据源配置
     * @return DataSource数据源
     */
    DataSource getDataSource(DataSourceProperties dataSourceProperties);
}
