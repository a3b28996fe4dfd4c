/*
 * Registers the database layer's beans once the data source auto-configuration has run, and binds
 * DbProperties from the cattle.db prefix. A single TypeConfiguration is created first and handed
 * to the dialect, the transaction service and the structure service, so all three read and write
 * the same type registries. The dialect comes from one connection's metadata. Spring builds the
 * remaining beans from it in dependency order: transaction and definition services, then the
 * structure service that needs both, and the started event that needs the transaction service.
 */
package org.ralmemex.db;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.ralmemex.db.dialect.spi.Dialect;
import org.ralmemex.db.engine.spi.DialectFactory;
import org.ralmemex.db.event.internal.DbStartedEvent;
import org.ralmemex.db.exception.DbExceptionHelper;
import org.ralmemex.db.services.DefinitionService;
import org.ralmemex.db.services.StructureService;
import org.ralmemex.db.services.TransactionService;
import org.ralmemex.db.type.spi.TypeConfiguration;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ResourceLoader;

/**
 * 数据库自动配置：方言、事务、数据定义、表结构同步和启动事件
 */
@AutoConfiguration(after = DataSourceAutoConfiguration.class)
@EnableConfigurationProperties(DbProperties.class)
public class DbAutoConfiguration {

    /**
     * One shared instance; BaseDialect fills its JDBC and DDL type registries in
     * afterPropertiesSet, and AccessContextImpl reads binders and descriptors from it.
     */
    @Bean
    public TypeConfiguration typeConfiguration() {
        return new TypeConfiguration();
    }

    /**
     * 方言由数据源的一个连接的元数据决定，连接随后关闭
     */
    @Bean
    public Dialect dialect(ListableBeanFactory beanFactory, TypeConfiguration typeConfiguration, DataSource dataSource) {
        // Try-with-resources closes the connection as soon as buildDialect returns, so whatever
        // the dialect needs from the connection must be read during that call.
        try (Connection connection = dataSource.getConnection()) {
            return DialectFactory.buildDialect(beanFactory, typeConfiguration, connection);
        } catch (SQLException e) {
            // A failure to open the connection or read its metadata is turned into an unchecked
            // exception, so this bean and every bean that depends on it fail to create.
            throw DbExceptionHelper.processException(e);
        }
    }

    @Bean
    public TransactionService transactionService(ListableBeanFactory beanFactory, DataSource dataSource,
                                                 Dialect dialect, TypeConfiguration typeConfiguration) {
        // Gets the same bean factory, dialect and type configuration that AccessContextImpl's
        // constructor takes, plus the data source to obtain connections from.
        return new TransactionService(beanFactory, dataSource, dialect, typeConfiguration);
    }

    @Bean
    public DefinitionService definitionService(Environment environment, ResourceLoader resourceLoader, Dialect dialect) {
        return new DefinitionService(environment, resourceLoader, dialect);
    }

    @Bean
    public StructureService structureService(ListableBeanFactory beanFactory, Dialect dialect,
                                             TypeConfiguration typeConfiguration, TransactionService transactionService,
                                             DefinitionService definitionService, DbProperties dbProperties) {
        // Combines the dialect, type registries, transaction and definition services with
        // DbProperties, whose generate flag says whether table structures are synchronized at
        // startup.
        return new StructureService(beanFactory, dialect, typeConfiguration, transactionService,
                definitionService, dbProperties);
    }

    @Bean
    public DbStartedEvent dbStartedEvent(ListableBeanFactory beanFactory, TransactionService transactionService) {
        // Built after the transaction service, which it receives together with the bean factory.
        return new DbStartedEvent(beanFactory, transactionService);
    }
}
