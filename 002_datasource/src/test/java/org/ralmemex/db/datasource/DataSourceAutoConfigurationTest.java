/*
 * Runs against a live MariaDB on localhost:3306 using the settings in MARIADB. runner loads this
 * package's DataSourceAutoConfiguration together with Spring Boot's own. Through it the tests
 * check the single Druid DataSource, startup failures on missing settings, a password callback
 * bean and the SQL-logging proxy's output. handlerRunner loads
 * configure.DataSourceAutoConfiguration, which yields a "cattleDataSource" bean. One test checks
 * that four proxy styles all pass CallableStatement through.
 */
package org.ralmemex.db.datasource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.Duration;
import java.util.List;

import javax.security.auth.callback.PasswordCallback;
import javax.sql.DataSource;

import com.alibaba.druid.pool.DruidDataSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.ralmemex.db.datasource.invocation.DataSourceInvocationHandler;
import org.ralmemex.db.datasource.proxy.DataSourceProxy;
import org.ralmemex.db.datasource.reflect.DataProxy;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/**
 * J1 to J3 against the MariaDB of scripts/mariadb.sh.
 */
@ExtendWith(OutputCaptureExtension.class)
class DataSourceAutoConfigurationTest {

    /**
     * Shared base settings. Later withPropertyValues calls override single keys such as the
     * password, because later values win.
     */
    static final String[] MARIADB = {
            "cattle.db.driver-class-name=org.mariadb.jdbc.Driver",
            "cattle.db.data-source.jdbc-url=jdbc:mariadb://localhost:3306/backend",
            "cattle.db.data-source.username=backend",
            "cattle.db.data-source.password=backend",
    };

    /**
     * Spring Boot's DataSourceAutoConfiguration is also loaded, so hasSingleBean shows that only
     * one DataSource bean results.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(DataSourceAutoConfiguration.class,
                    org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration.class));

    private final ApplicationContextRunner handlerRunner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(
                    org.ralmemex.db.datasource.configure.DataSourceAutoConfiguration.class));

    @Test
    void dataSourceIsDruidPool() {
        runner.withPropertyValues(MARIADB).run(context -> {
            assertThat(context).hasSingleBean(DataSource.class);
            // The bean is expected under the name "dataSource".
            DataSource dataSource = context.getBean("dataSource", DataSource.class);
            assertThat(dataSource).isInstanceOf(DruidDataSource.class);
            assertThat(selectOne(dataSource)).isEqualTo(1);
        });
    }

    @Test
    void startStopsWithoutDriverOrDataSourceSection() {
        // A driver name of a single space counts as empty. The second run has a driver but no
        // data-source section, and fails with a different message.
        runner.withPropertyValues("cattle.db.driver-class-name= ",
                "cattle.db.data-source.jdbc-url=jdbc:mariadb://localhost:3306/backend").run(context ->
                assertThat(context).getFailure().rootCause()
                        .isInstanceOf(IllegalArgumentException.class).hasMessage("数据源驱动程序类名为空"));
        runner.withPropertyValues("cattle.db.driver-class-name=org.mariadb.jdbc.Driver").run(context ->
                assertThat(context).getFailure().rootCause()
                        .isInstanceOf(IllegalArgumentException.class).hasMessage("数据源信息为空"));
    }

    @Test
    void passwordCallbackBeanGivesPassword() {
        // The configured password is "wrong" while the callback bean holds "backend", so "select
        // 1" only succeeds if the bean's password is used.
        runner.withPropertyValues(MARIADB)
                .withPropertyValues("cattle.db.data-source.password=wrong",
                        "cattle.db.data-source.security-handler-class=" + TestPasswordCallback.class.getName())
                .withBean(TestPasswordCallback.class, () -> new TestPasswordCallback("backend"))
                .run(context -> assertTimeoutPreemptively(Duration.ofSeconds(20), () ->
                        assertThat(selectOne(context.getBean(DataSource.class))).isEqualTo(1)));
    }

    @Test
    void outputSqlLogsStatementsAndKeepsDriverErrors(CapturedOutput output) {
        runner.withPropertyValues(MARIADB).withPropertyValues("cattle.db.output-sql=true").run(context -> {
            DataSource dataSource = context.getBean(DataSource.class);
            // output-sql turns the bean into the logging proxy instead of the bare pool.
            assertThat(dataSource).isInstanceOf(DataSourceProxy.class);
            try (Connection connection = dataSource.getConnection()) {
                try (PreparedStatement ps = connection.prepareStatement("select ? + ?")) {
                    // The bound values show up in the log as "[#1:2,#2:3]".
                    ps.setInt(1, 2);
                    ps.setLong(2, 3L);
                    try (ResultSet rs = ps.executeQuery()) {
                        rs.next();
                        assertThat(rs.getInt(1)).isEqualTo(5);
                    }
                }
                try (Statement statement = connection.createStatement()) {
                    // A temporary table exists only on this connection, so every statement below
                    // must use it.
                    statement.executeUpdate("create temporary table T_LOG (NAME varchar(10))");
                }
                try (PreparedStatement ps = connection.prepareStatement("insert into T_LOG (NAME) values (?)")) {
                    ps.setString(1, "a");
                    // A single update is logged with its processed-row count of 1.
                    assertThat(ps.executeUpdate()).isEqualTo(1);
                    ps.setString(1, "b");
                    ps.addBatch();
                    ps.setString(1, "c");
                    ps.addBatch();
                    // The b and c batch is logged as numbered statements between the batch start
                    // and end lines.
                    ps.executeBatch();
                    // A failed batch is reset by the driver; the next, smaller one runs on its own.
                    ps.setString(1, "d");
                    ps.addBatch();
                    // Longer than varchar(10), so this batch fails.
                    ps.setString(1, "too long for the column");
                    ps.addBatch();
                    assertThatThrownBy(ps::executeBatch).isInstanceOf(SQLException.class);
                    ps.setString(1, "e");
                    ps.addBatch();
                    // A result of exactly one row shows nothing from the failed batch was carried
                    // over into this one.
                    assertThat(ps.executeBatch()).containsExactly(1);
                }
                // Through the proxy, a driver error still surfaces as a plain SQLException.
                assertThatThrownBy(() -> {
                    try (Statement statement = connection.createStatement()) {
                        statement.executeQuery("select * from T_NO_SUCH_TABLE");
                    }
                }).isInstanceOf(SQLException.class);
            }
            // Only the lines of the successful statements are asserted.
            assertThat(output).contains("执行SQL语句:select ? + ?,参数:[#1:2,#2:3],执行时间:")
                    .contains("执行SQL语句:insert into T_LOG (NAME) values (?),参数:[#1:a],成功处理:1条数据")
                    .contains("开始执行批处理SQL语句")
                    .contains("执行第1条SQL语句:insert into T_LOG (NAME) values (?),参数:[#1:b]")
                    .contains("执行第2条SQL语句:insert into T_LOG (NAME) values (?),参数:[#1:c]")
                    .contains("结束执行批处理SQL语句,总共执行2条SQL语句")
                    .contains("执行SQL语句:insert into T_LOG (NAME) values (?),参数:[#1:e],成功处理:1条数据");
        });
    }

    @Test
    void everyLoggingProxyHandsOutCallableStatements() {
        runner.withPropertyValues(MARIADB).run(context -> {
            DataSource target = context.getBean(DataSource.class);
            try (Connection connection = target.getConnection(); Statement statement = connection.createStatement()) {
                // Created through the unwrapped pool. "create or replace" lets the test rerun.
                statement.execute("create or replace procedure P_ADD(in a int, in b int, out c int) set c = a + b");
            }
            // The four proxy styles are DataSourceProxy, reflect.DataSourceProxy, DataProxy, and a
            // JDK proxy over DataSourceInvocationHandler. Each must hand back a working
            // CallableStatement with an OUT parameter.
            for (DataSource dataSource : List.of(DataSourceProxy.getDataSource(target),
                    org.ralmemex.db.datasource.reflect.DataSourceProxy.getDataSourceProxy(target),
                    DataProxy.getDataSource(target),
                    (DataSource) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{DataSource.class},
                            new DataSourceInvocationHandler(target)))) {
                try (Connection connection = dataSource.getConnection();
                     CallableStatement call = connection.prepareCall("{call P_ADD(?,?,?)}")) {
                    call.setInt(1, 2);
                    call.setInt(2, 3);
                    call.registerOutParameter(3, Types.INTEGER);
                    call.execute();
                    // P_ADD sets c = a + b, so 2 and 3 give 5.
                    assertThat(call.getInt(3)).isEqualTo(5);
                }
            }
        });
    }

    @Test
    void handlerPathGivesCattleDataSource(CapturedOutput output) {
        handlerRunner.withPropertyValues(MARIADB).run(context -> {
            // Without output-sql, "cattleDataSource" is the Druid pool itself; the next run
            // expects the proxy.
            DataSource dataSource = context.getBean("cattleDataSource", DataSource.class);
            assertThat(dataSource).isInstanceOf(DruidDataSource.class);
            assertThat(selectOne(dataSource)).isEqualTo(1);
        });
        handlerRunner.withPropertyValues(MARIADB).withPropertyValues("cattle.db.output-sql=true").run(context -> {
            DataSource dataSource = context.getBean("cattleDataSource", DataSource.class);
            assertThat(dataSource).isInstanceOf(DataSourceProxy.class);
            assertThat(selectOne(dataSource)).isEqualTo(1);
            // A statement with no parameters is logged without a parameter part.
            assertThat(output).contains("执行SQL语句:select 1,执行时间:");
        });
        // The handler path also fails startup when the data-source section is missing.
        handlerRunner.withPropertyValues("cattle.db.driver-class-name=org.mariadb.jdbc.Driver").run(context ->
                assertThat(context).getFailure().rootCause().hasMessage("数据源信息为空"));
    }

    /**
     * Opens and closes a connection, statement and result set per call. next() is not checked
     * because "select 1" always returns one row.
     */
    private static int selectOne(DataSource dataSource) throws SQLException {
        try (Connection connection = dataSource.getConnection();
             Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("select 1")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    /**
     * The application's own password callback class.
     */
    public static class TestPasswordCallback extends PasswordCallback {

        /**
         * Public no-arg constructor, so the class can be instantiated from its name alone.
         */
        public TestPasswordCallback() {
            super("password", false);
        }

        /**
         * Used by the test bean to carry a known password.
         */
        TestPasswordCallback(String password) {
            this();
            setPassword(password.toCharArray());
        }
    }
}
