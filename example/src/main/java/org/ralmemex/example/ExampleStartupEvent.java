/*
 * On database startup, replaces the single S_CONFIG row named example.last-start with the
 * application name and the current time, then reads it back and logs it. Delete then insert, both
 * through the supplied AccessContext, so a restart leaves one row instead of a duplicate key.
 */
package org.ralmemex.example;

import java.sql.Timestamp;
import java.time.Instant;

import org.ralmemex.db.context.AccessContext;
import org.ralmemex.db.event.StartupEvent;
import org.ralmemex.db.object.spi.DataQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.core.env.ConfigurableEnvironment;

/**
 * 示例启动事件：在S_CONFIG中保存一行（替换上次启动保存的行），再读回并输出日志
 */
public class ExampleStartupEvent implements StartupEvent {

    private static final Logger logger = LoggerFactory.getLogger(ExampleStartupEvent.class);

    private static final String CONFIG_NAME = "example.last-start";

    @Override
    public void execute(ConfigurableListableBeanFactory beanFactory, ConfigurableEnvironment environment,
                        AccessContext ctx) {
        // One timestamp serves as both CREATE_TIME and UPDATE_TIME, and VERSION starts at 1.
        Timestamp now = Timestamp.from(Instant.now());
        ctx.execute("delete from S_CONFIG where CONFIG_NAME=?", CONFIG_NAME);
        // CONFIG_VALUE is null when spring.application.name is unset.
        ctx.execute("insert into S_CONFIG (CONFIG_NAME,CONFIG_VALUE,CREATE_TIME,UPDATE_TIME,VERSION) values (?,?,?,?,?)",
                CONFIG_NAME, environment.getProperty("spring.application.name"), now, now, 1);

        DataQuery dq = ctx.query("select CONFIG_NAME,CONFIG_VALUE,CREATE_TIME from S_CONFIG where CONFIG_NAME=?",
                CONFIG_NAME);
        // Logs only if the row is found again.
        if (dq.first()) {
            logger.info("启动事件读回S_CONFIG: {}={}, 创建时间 {}", dq.getString("CONFIG_NAME"),
                    dq.getString("CONFIG_VALUE"), dq.getInstant("CREATE_TIME"));
        }
    }
}
