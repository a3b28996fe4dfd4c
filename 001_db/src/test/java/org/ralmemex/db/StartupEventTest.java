/*
 * Starts a full Spring Boot application against MariaDB and checks RecordingStartupEvent. The
 * event must run exactly once, read the application's environment and run with autocommit off, and
 * its exception must abort the start. The event records what it sees in static fields, because the
 * instance is created outside the test. @AfterEach clears those fields, so one test's run does not
 * leak into the next.
 */
package org.ralmemex.db;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.ralmemex.db.context.AccessContext;
import org.ralmemex.db.event.StartupEvent;
import org.ralmemex.exception.CattleException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;

/**
 * J9: every StartupEvent on the class path runs after the start, in its own transaction.
 */
class StartupEventTest {

    @AfterEach
    void reset() {
        RecordingStartupEvent.runs.set(0);
        RecordingStartupEvent.fail = false;
    }

    @Test
    void startupEventRunsOnceInATransaction() {
        try (ConfigurableApplicationContext context = start()) {
            assertThat(RecordingStartupEvent.runs).hasValue(1);
            // An autocommit value of 0 inside the event shows it ran within a transaction.
            assertThat(RecordingStartupEvent.autoCommit).isZero();
            assertThat(RecordingStartupEvent.applicationName).isEqualTo("startup-test");
        }
    }

    @Test
    void startupEventFailureStopsTheStart() {
        RecordingStartupEvent.fail = true;
        // The event's CattleException reaches the caller with its message, and the count of 1
        // shows the event was not retried.
        assertThatThrownBy(StartupEventTest::start).isInstanceOf(CattleException.class)
                .hasMessage("启动事件失败");
        assertThat(RecordingStartupEvent.runs).hasValue(1);
    }

    private static ConfigurableApplicationContext start() {
        // WebApplicationType.NONE starts no web server, and the application name set here is what
        // the event reads back.
        return new SpringApplicationBuilder(App.class).web(WebApplicationType.NONE)
                .properties(DbTestSupport.PROPERTIES).properties("spring.application.name=startup-test").run();
    }

    /**
     * EnableAutoConfiguration lets the library's auto-configuration load as it would in a real
     * application.
     */
    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class App {
    }

    /**
     * Records its runs; fails when told to.
     */
    public static class RecordingStartupEvent implements StartupEvent {

        static final AtomicInteger runs = new AtomicInteger();

        static volatile boolean fail;

        static volatile Long autoCommit;

        static volatile String applicationName;

        @Override
        public void execute(ConfigurableListableBeanFactory beanFactory, ConfigurableEnvironment environment,
                            AccessContext ctx) {
            runs.incrementAndGet();
            // MariaDB reports @@autocommit as 1 or 0, which is read here as a Long.
            autoCommit = ctx.querySingleValue(Long.class, "select @@autocommit");
            applicationName = environment.getProperty("spring.application.name");
            if (fail) {
                throw new CattleException("启动事件失败");
            }
        }
    }
}
