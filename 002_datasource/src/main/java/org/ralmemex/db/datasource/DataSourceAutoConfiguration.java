package org.ralmemex.db.datasource;

import org.ralmemex.db.datasource.druid.DruidDataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.context.annotation.Import;

/**
 * 数据源自动配置器
 * <p>1）基本
 * <p>2）整合 druid
 */
@AutoConfiguration(before = org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration.class)
@Import(value = {
    BasicDataSourceAutoConfiguration.class,
    DruidDataSourceAutoConfiguration.class,
})
public class DataSourceAutoConfiguration {

}
