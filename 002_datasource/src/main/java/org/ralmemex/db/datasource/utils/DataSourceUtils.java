/*
 * Builds a Druid connection pool from plain connection settings and can wrap it in
 * DataSourceProxy, which logs SQL. The short overload delegates to the full one with outputSql
 * false. If a password callback class name is given, the full overload first looks for a bean of
 * that class. It uses that bean when one is found, and otherwise hands Druid the class name to
 * create the callback itself.
 */
package org.ralmemex.db.datasource.utils;

import java.util.Properties;

import javax.security.auth.callback.PasswordCallback;
import javax.sql.DataSource;

import com.alibaba.druid.pool.DruidDataSource;

import org.apache.commons.lang3.StringUtils;
import org.ralmemex.db.datasource.proxy.DataSourceProxy;
import org.ralmemex.exception.ExceptionWrapUtils;
import org.springframework.beans.factory.ListableBeanFactory;

/**
 * 数据源工具类
 */
public class DataSourceUtils {

    /**
     * 获取数据源（不输出SQL语句）
     *
     * @param beanFactory          beanFactory，可为null
     * @param driverClassName      数据源驱动程序类名
     * @param jdbcUrl              数据库连接URL
     * @param username             用户名
     * @param password             密码
     * @param securityHandlerClass 密码回调处理类名
     * @param props                连接属性
     * @return DataSource数据源
     */
    public static DataSource getDataSource(ListableBeanFactory beanFactory, String driverClassName,
                                           String jdbcUrl, String username, String password,
                                           String securityHandlerClass, Properties props) {
        // Always returns the bare DruidDataSource, never the logging proxy.
        return getDataSource(beanFactory, driverClassName, jdbcUrl, username, password,
                securityHandlerClass, props, false);
    }

    /**
     * 获取数据源，输出SQL语句时返回SQL日志代理
     *
     * @param beanFactory          beanFactory，可为null
     * @param driverClassName      数据源驱动程序类名
     * @param jdbcUrl              数据库连接URL
     * @param username             用户名
     * @param password             密码
     * @param securityHandlerClass 密码回调处理类名（应用自己的类），beanFactory中有该类的Bean时使用该Bean
     * @param props                连接属性
     * @param outputSql            是否输出SQL语句
     * @return DataSource数据源
     */
    public static DataSource getDataSource(ListableBeanFactory beanFactory, String driverClassName,
                                           String jdbcUrl, String username, String password,
                                           String securityHandlerClass, Properties props,
                                           boolean outputSql) {
        DruidDataSource dataSource = new DruidDataSource();
        dataSource.setDriverClassName(driverClassName);
        dataSource.setUrl(jdbcUrl);
        dataSource.setUsername(username);
        dataSource.setPassword(password);
        // With null props, Druid's own connect properties are left untouched.
        if (props != null) {
            dataSource.setConnectProperties(props);
        }
        // A blank name skips callback setup entirely, leaving the password set above in force.
        if (StringUtils.isNotBlank(securityHandlerClass)) {
            try {
                PasswordCallback passwordCallback = null;
                if (beanFactory != null) {
                    // Loaded through the context class loader, with static initialisation, so an
                    // application class can be found. A ClassNotFoundException falls to the catch
                    // below.
                    Class<?> callbackClass = Class.forName(securityHandlerClass, true,
                            Thread.currentThread().getContextClassLoader());
                    // getIfAvailable gives null when no bean of that class exists. A class that is
                    // not a PasswordCallback fails the cast and is wrapped below.
                    passwordCallback = (PasswordCallback) beanFactory.getBeanProvider(callbackClass).getIfAvailable();
                }
                // With no bean factory or no bean, only the class name is passed on, and Druid
                // builds the callback from it.
                if (passwordCallback != null) {
                    dataSource.setPasswordCallback(passwordCallback);
                } else {
                    dataSource.setPasswordCallbackClassName(securityHandlerClass);
                }
            } catch (Exception e) {
                // Every failure in callback setup, checked or not, is rethrown through
                // ExceptionWrapUtils.wrap.
                throw ExceptionWrapUtils.wrap(e);
            }
        }
        // With outputSql the caller gets a DataSourceProxy, not a DruidDataSource, so code casting
        // to the pool type must allow for that.
        return outputSql ? DataSourceProxy.getDataSource(dataSource) : dataSource;
    }
}
