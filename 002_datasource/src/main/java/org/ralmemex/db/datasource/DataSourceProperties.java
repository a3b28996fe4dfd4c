/*
 * Holds the settings bound under the cattle.db prefix: the driver class, a nested data-source
 * section, and the SQL-output flag. The nested DataSourceInfo takes cattle.db.data-source.*, with
 * kebab-case keys such as jdbc-url binding to jdbcUrl, as the tests set them. No value is checked
 * here; unset strings and props stay null, dataSource stays null when the section is absent, and
 * outputSql defaults to false.
 */
package org.ralmemex.db.datasource;

import java.util.Properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 数据源配置
 */
@ConfigurationProperties(prefix = "cattle.db")
public class DataSourceProperties {

    /**
     * 数据源驱动程序类名
     */
    private String driverClassName;

    /**
     * 数据源信息
     */
    private DataSourceInfo dataSource;

    /**
     * 是否输出SQL语句
     */
    private boolean outputSql;

    public String getDriverClassName() {
        return driverClassName;
    }

    public void setDriverClassName(String driverClassName) {
        this.driverClassName = driverClassName;
    }

    /**
     * Null when no cattle.db.data-source.* key is set, so callers must check it before reading its
     * fields.
     */
    public DataSourceInfo getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSourceInfo dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Bound from cattle.db.output-sql; false when the key is missing.
     */
    public boolean isOutputSql() {
        return outputSql;
    }

    public void setOutputSql(boolean outputSql) {
        this.outputSql = outputSql;
    }

    /**
     * 数据源信息
     */
    public static class DataSourceInfo {

        /**
         * 数据库连接URL
         */
        private String jdbcUrl;

        /**
         * 用户名
         */
        private String username;

        /**
         * 密码
         */
        private String password;

        /**
         * 密码回调处理类名
         */
        private String securityHandlerClass;

        /**
         * 连接属性
         */
        private Properties props;

        public String getJdbcUrl() {
            return jdbcUrl;
        }

        public void setJdbcUrl(String jdbcUrl) {
            this.jdbcUrl = jdbcUrl;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        /**
         * The tests show this value can be overridden by a password callback named in
         * securityHandlerClass.
         */
        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getSecurityHandlerClass() {
            return securityHandlerClass;
        }

        public void setSecurityHandlerClass(String securityHandlerClass) {
            this.securityHandlerClass = securityHandlerClass;
        }

        /**
         * Null unless connection properties are configured.
         */
        public Properties getProps() {
            return props;
        }

        public void setProps(Properties props) {
            this.props = props;
        }
    }
}
