/*
 * Checks how the dialect is chosen from connection metadata. A live MariaDB connection yields the
 * MySQL dialect with major version 10 or above and a working information query support. A mocked
 * connection reporting H2 makes DialectFactory throw CattleException with the unsupported-database
 * message naming the product.
 */
package org.ralmemex.db;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;
import org.ralmemex.db.dialect.Database;
import org.ralmemex.db.dialect.spi.Dialect;
import org.ralmemex.db.engine.spi.DialectFactory;
import org.ralmemex.db.type.spi.TypeConfiguration;
import org.ralmemex.exception.CattleException;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

/**
 * J4: the dialect from the connection's metadata.
 */
class DialectFactoryTest {

    @Test
    void mariaDbGivesMySqlDialect() {
        DbTestSupport.runner().run(context -> {
            Dialect dialect = context.getBean(Dialect.class);
            assertThat(dialect.getType()).isEqualTo(Database.MySQL);
            assertThat(dialect.getVersion().getMajor()).isGreaterThanOrEqualTo(10);
            assertThat(dialect.getInformationQuerySupport().supports()).isTrue();
        });
    }

    @Test
    void unknownDatabaseStops() throws Exception {
        // The fake connection answers metadata only, so the failure comes from the product name
        // alone, before any SQL could run.
        assertThatThrownBy(() -> DialectFactory.buildDialect(new DefaultListableBeanFactory(), new TypeConfiguration(),
                DbTestSupport.fakeConnection("H2", 2)))
                .isInstanceOf(CattleException.class).hasMessage("不支持未知的数据库'H2'");
    }
}
