/*
 * Builds a DataSource from DataSourceProperties: it checks that a driver class name and a
 * DataSourceInfo are present, throwing CattleException otherwise, then hands the driver name and
 * the info's URL, credentials, security handler class and props to DataSourceUtils.getDataSource.
 */
package org.ralmemex.db.datasource.impl;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.ralmemex.db.datasource.DataSourceProperties;
import org.ralmemex.db.datasource.handler.DataSourceHandler;
import org.ralmemex.db.datasource.utils.DataSourceUtils;
import org.ralmemex.exception.CattleException;

/**
 * 默认的DataSource处理器实现类
 */
public class DefaultDataSourceHandler implements DataSourceHandler {
    @Override
    public DataSource getDataSource(DataSourceProperties dataSourceProperties) {
        String driverClassName = dataSourceProperties.getDriverClassName();
        // isBlank rejects null, empty and whitespace-only names alike, so this check runs before
        // any connection settings are read.
        if (StringUtils.isBlank(driverClassName)) {
            throw new CattleException("数据源驱动程序类名为空");
        }
        DataSourceProperties.DataSourceInfo dataSourceInfo = dataSourceProperties.getDataSource();
        if (dataSourceInfo == null) {
            throw new CattleException("数据源信息为空");
        }
        return DataSourceUtils.getDataSource(
                null,
                driverClassName,
                dataSourceInfo.getJdbcUrl(),
                dataSourceInfo.getUsername(),
                dataSourceInfo.getPassword(),
                dataSourceInfo.getSecurityHandlerClass(),
                dataSourceInfo.getProps()
        );
    }
}
