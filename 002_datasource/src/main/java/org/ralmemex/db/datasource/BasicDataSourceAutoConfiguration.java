/*
 * Builds the application's named DataSource bean from bound DataSourceProperties. It applies only
 * when the shardingsphere switch is false or unset, and only if no bean with that name exists yet.
 * It first checks that a driver class name and a data-source block are present. It then passes
 * every connection setting and the SQL-output flag to DataSourceUtils.getDataSource.
 */
package org.ralmemex.db.datasource;

import static org.ralmemex.db.datasource.DataSourceConstants.DATA_SOURCE_BEAN_NAME;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.ralmemex.db.datasource.utils.DataSourceUtils;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.Assert;

/**
 * 数据源自动配置器
 * <p>
 * 未启用 shardingsphere（或未配置该项）时生效，且仅在尚无名为 dataSource 的 Bean 时创建。
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnProperty(
    prefix = "cattle.db.shardingsphere",
    name = "enabled",
    havingValue = "false",
    matchIfMissing = true
)
@EnableConfigurationProperties({DataSourceProperties.class})
public class BasicDataSourceAutoConfiguration {

  @Bean(name = DATA_SOURCE_BEAN_NAME)
  @ConditionalOnMissingBean(name = DATA_SOURCE_BEAN_NAME)
  public DataSource dataSource(ListableBeanFactory beanFactory, DataSourceProperties dataSourceProperties) {
    final String driverClassName = dataSourceProperties.getDriverClassName();
    if (StringUtils.isBlank(driverClassName)) {
      // A blank or null driver name makes Assert.hasText throw IllegalArgumentException, so
      // context startup fails with this message.
      Assert.hasText(driverClassName, "数据源驱动程序类名为空");
    }
    final DataSourceProperties.DataSourceInfo dataSourceInfo = dataSourceProperties.getDataSource();
    // A missing data-source block also stops startup here, before any null fields reach the
    // utility.
    Assert.notNull(dataSourceInfo, "数据源信息为空");
    // The bean factory and each setting are passed through as read; no defaults are filled in
    // here.
    return DataSourceUtils.getDataSource(beanFactory, driverClassName,
        dataSourceInfo.getJdbcUrl(), dataSourceInfo.getUsername(),
        dataSourceInfo.getPassword(), dataSourceInfo.getSecurityHandlerClass(),
        dataSourceInfo.getProps(), dataSourceProperties.isOutputSql());
  }

}
