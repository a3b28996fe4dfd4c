/*
 * Builds the application's single DataSource bean when the property
 * cattle.db.shardingsphere.enabled is false or absent. A DataSourceHandler implementation is found
 * by reflection and instantiated. It then builds the pool from DataSourceProperties. When SQL
 * output is enabled, the result is wrapped by DataSourceProxy so that statement execution is
 * logged.
 */
package org.ralmemex.db.datasource.configure;

import static org.ralmemex.db.datasource.constants.DataSourceConstants.DATA_SOURCE_NAME;

import javax.sql.DataSource;

import org.ralmemex.aop.utils.ReflectionsFactory;
import org.ralmemex.aop.utils.SimpleReflectUtils;
import org.ralmemex.db.datasource.DataSourceProperties;
import org.ralmemex.db.datasource.handler.DataSourceHandler;
import org.ralmemex.db.datasource.proxy.DataSourceProxy;
import org.ralmemex.exception.CommonRuntimeException;
import org.ralmemex.exception.ExceptionWrapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;

/**
 * 数据源配置
 */
@ConditionalOnProperty(prefix = "cattle.db.shardingsphere",
        name = "enabled",
        havingValue = "false",
        matchIfMissing = true
)
@EnableConfigurationProperties(DataSourceProperties.class)
public class BasicDataSourceAutoConfiguration {

    private static final Logger logger = LoggerFactory.getLogger(DataSourceAutoConfiguration.class);

    @Bean(name = DATA_SOURCE_NAME)
    public DataSource dataSource(DataSourceProperties dataSourceProperties) {
        // The handler class is resolved when the bean is created. Without one, startup fails
        // before the try block, so that failure is not logged here.
        Class<? extends DataSourceHandler> dataSourceHandlerClass = ReflectionsFactory
                .getSubTypesOfByLoadLevel(DataSourceHandler.class);
        if (dataSourceHandlerClass == null) {
            throw new CommonRuntimeException("数据源处理类为空");
        }
        try {
            DataSourceHandler dataSourceHandler = SimpleReflectUtils.instance(dataSourceHandlerClass);
            DataSource dataSource = dataSourceHandler.getDataSource(dataSourceProperties);
            if (dataSource == null) {
                throw new CommonRuntimeException("数据源为空");
            }
            // With outputSql off, the raw pool is returned and no statement logging proxies are
            // ever created.
            if (!dataSourceProperties.isOutputSql()) {
                return dataSource;
            }
            return DataSourceProxy.getDataSource(dataSource);
        } catch (Throwable e) {
            logger.error(e.getMessage(), e);
            throw ExceptionWrapUtils.wrapRuntime(e);
        }
    }
}
