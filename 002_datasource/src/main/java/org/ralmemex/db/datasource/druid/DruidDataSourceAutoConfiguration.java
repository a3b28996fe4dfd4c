package org.ralmemex.db.datasource.druid;

import org.springframework.context.annotation.Configuration;

/**
 * 整合 druid
 * <p>
 * Druid is integrated through the pool that DataSourceUtils builds; this configuration declares no
 * beans and reads no property of its own.
 */
@Configuration(proxyBeanMethods = false)
public class DruidDataSourceAutoConfiguration {

}
