/*
 * Shared helpers for the database tests. They provide a Spring Boot context runner wired with the
 * library's and Spring Boot's data source auto-configurations plus the MariaDB properties. Plain
 * JDBC helpers reach the same database with the same credentials, so tests can set up or inspect
 * state outside the library. A mocked connection can report any product name and version, and an
 * Oracle dialect is built on top of it. Each plain helper opens and closes its own connection.
 */
package org.ralmemex.db;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.ralmemex.db.dialect.Database;
import org.ralmemex.db.dialect.spi.Dialect;
import org.ralmemex.db.engine.spi.DialectResolutionInfo;
import org.ralmemex.db.type.spi.TypeConfiguration;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

/**
 * Both parts against the MariaDB of scripts/mariadb.sh, joined as Spring Boot joins them.
 */
public final class DbTestSupport {

    /**
     * Must name the same database and credentials as PROPERTIES, or the plain helpers would check
     * a different schema from the one the library writes.
     */
    public static final String URL = "jdbc:mariadb://localhost:3306/backend";

    public static final String[] PROPERTIES = {
            "cattle.db.driver-class-name=org.mariadb.jdbc.Driver",
            "cattle.db.data-source.jdbc-url=" + URL,
            "cattle.db.data-source.username=backend",
            "cattle.db.data-source.password=backend",
    };

    private DbTestSupport() {
    }

    /**
     * Both DataSourceAutoConfiguration classes are given together, so the runner resolves them the
     * way an application start would.
     */
    public static ApplicationContextRunner runner() {
        return new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(
                        org.ralmemex.db.datasource.DataSourceAutoConfiguration.class,
                        org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration.class,
                        DbAutoConfiguration.class))
                .withPropertyValues(PROPERTIES);
    }

    public static Connection connect() throws SQLException {
        return DriverManager.getConnection(URL, "backend", "backend");
    }

    /**
     * Runs statements on a plain connection, behind the library's back.
     */
    public static void sql(String... statements) throws SQLException {
        // One statement runs every SQL text in order, and the first failure throws, so the
        // statements after it never run.
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    /**
     * The first column of each row of a query on a plain connection.
     */
    public static List<String> strings(String sql, Object... params) throws SQLException {
        List<String> values = new ArrayList<>();
        try (Connection connection = connect(); PreparedStatement ps = connection.prepareStatement(sql)) {
            // JDBC parameters are numbered from 1, so params[0] binds to the first placeholder.
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    values.add(rs.getString(1));
                }
            }
        }
        return values;
    }

    /**
     * Metadata of a database with the given product name and version, on a connection that
     * answers no statement.
     */
    public static Connection fakeConnection(String productName, int major) throws SQLException {
        // Only the metadata calls a dialect makes during creation are stubbed. The keyword list is
        // empty, and createStatement throws, so any code that tries to run SQL on this connection
        // fails with "no database".
        DatabaseMetaData metaData = mock(DatabaseMetaData.class);
        when(metaData.getDatabaseProductName()).thenReturn(productName);
        when(metaData.getDatabaseMajorVersion()).thenReturn(major);
        when(metaData.getSQLKeywords()).thenReturn("");
        Connection connection = mock(Connection.class);
        when(connection.getMetaData()).thenReturn(metaData);
        when(connection.createStatement()).thenThrow(new SQLException("no database"));
        return connection;
    }

    /**
     * An Oracle dialect of the given major version, its types contributed.
     */
    public static Dialect oracleDialect(int major, DbProperties dbProperties, TypeConfiguration typeConfiguration)
            throws Exception {
        // The bean factory holds only the given DbProperties, which is the one bean this setup
        // supplies to the dialect.
        DefaultListableBeanFactory beanFactory = new DefaultListableBeanFactory();
        beanFactory.registerSingleton("dbProperties", dbProperties);
        Connection connection = fakeConnection("Oracle", major);
        Dialect dialect = Database.Oracle.createDialect(beanFactory, typeConfiguration, connection,
                new DialectResolutionInfo(connection.getMetaData()));
        // No container manages this dialect, so afterPropertiesSet is called by hand before the
        // dialect and its TypeConfiguration are handed back to the test.
        dialect.afterPropertiesSet();
        return dialect;
    }

    /**
     * Drops every table of the schema.
     */
    public static void dropAllTables() throws SQLException {
        List<String> tables = new ArrayList<>();
        // The names are collected and the query closed before any drop, since each drop runs on a
        // fresh connection through sql. Backticks quote each name in MariaDB syntax.
        try (Connection connection = connect(); Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("select TABLE_NAME from INFORMATION_SCHEMA.TABLES where TABLE_SCHEMA=database()")) {
            while (rs.next()) {
                tables.add(rs.getString(1));
            }
        }
        for (String table : tables) {
            sql("drop table `" + table + "`");
        }
    }
}
