package org.ralmemex.db.datasource.configure;

import org.ralmemex.db.datasource.druid.DruidDataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.context.annotation.Import;

/**
 * 数据源相关配置
 */
@AutoConfiguration(before = org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration.class)
@Import(value = {BasicDataSourceAutoConfiguration.class, DruidDataSourceAutoConfiguration.class})
public class DataSourceAutoConfiguration {

}
