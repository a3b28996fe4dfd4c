/*
 * Builds a DataSource from configuration. It first checks that a driver class name and a data
 * source info block are present, failing with a CattleException if either is missing. It then
 * passes the info's JDBC URL, username, password, security handler class and extra props, with a
 * null first argument, to DataSourceUtils.getDataSource.
 */
package org.ralmemex.db.datasource.handler.internal;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.ralmemex.db.datasource.DataSourceProperties;
import org.ralmemex.db.datasource.handler.DataSourceHandler;
import org.ralmemex.db.datasource.utils.DataSourceUtils;
import org.ralmemex.exception.CattleException;

/**
 * Cattle默认数据源处理
 */
public class DefaultDataSourceHandler implements DataSourceHandler {


    @Override
    public DataSource getDataSource(DataSourceProperties dataSourceProperties) {

        String driverClassName = dataSourceProperties.getDriverClassName();
        // isBlank rejects null, empty and whitespace-only names alike, so " " fails here rather
        // than later at driver loading.
        if (StringUtils.isBlank(driverClassName)) {
            throw new CattleException("数据源驱动程序类名为空");
        }

        DataSourceProperties.DataSourceInfo dataSourceInfo = dataSourceProperties.getDataSource();
        if (dataSourceInfo == null) {
            throw new CattleException("数据源信息为空");
        }

        return DataSourceUtils.getDataSource(null, driverClassName,
                dataSourceInfo.getJdbcUrl(), dataSourceInfo.getUsername(),
                dataSourceInfo.getPassword(), dataSourceInfo.getSecurityHandlerClass(),
                dataSourceInfo.getProps());
    }
}
