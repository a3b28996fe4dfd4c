/*
 * Exercises TransactionService against the DbTestSupport database. It checks that values written
 * through ctx.execute come back through DataQuery's typed getters. It checks that an exception
 * thrown inside a callback undoes the work and reaches the caller unchanged, while SQL failures
 * arrive wrapped. The last test checks that the JDBC type descriptors bind a null with a type code
 * and turn a SQL NULL read into Java null.
 */
package org.ralmemex.db;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.junit.jupiter.api.Test;
import org.ralmemex.db.object.spi.DataQuery;
import org.ralmemex.db.services.TransactionService;
import org.ralmemex.db.type.descriptor.jdbc.spi.JdbcTypeRegistry;
import org.ralmemex.db.type.spi.TypeConfiguration;
import org.ralmemex.exception.CattleException;

/**
 * J8: data access through TransactionService; J12: JDBC binding of nulls.
 */
class TransactionServiceTest {

    /**
     * Seven placeholders in column order; the rollback test passes null for the last five.
     */
    private static final String INSERT = "insert into T_USER (ID,NAME,CODE,AGE,AMOUNT,ACTIVE,LOGIN_TIME) values (?,?,?,?,?,?,?)";

    @Test
    void valuesGoInAndComeBackAsParameters() {
        // Truncated to microseconds because the test expects this exact instant back from
        // LOGIN_TIME.
        Instant loginTime = Instant.now().truncatedTo(ChronoUnit.MICROS);
        DbTestSupport.runner().withPropertyValues("cattle.db.generate=true").run(context -> {
            TransactionService transactionService = context.getBean(TransactionService.class);
            transactionService.executeWithoutResult(ctx -> {
                // Deleting first lets the test rerun without a key clash on "u1". The insert must
                // report exactly one row.
                ctx.execute("delete from T_USER where ID=?", "u1");
                // "c'1" holds a quote, so it only comes back intact if it is bound as a parameter.
                assertThat(ctx.execute(INSERT, "u1", "张三", "c'1", 30, new BigDecimal("12.50"), true,
                        Timestamp.from(loginTime))).isEqualTo(1);
            });
            // The DataQuery is read after execute has returned, and its size is known before
            // iteration.
            DataQuery dq = transactionService.execute(ctx -> ctx.query("select * from T_USER where ID=?", "u1"));
            assertThat(dq.size()).isEqualTo(1);
            assertThat(dq.next()).isTrue();
            assertThat(dq.getString("NAME")).isEqualTo("张三");
            // Lower-case "code" reads the CODE column, so getters ignore case.
            assertThat(dq.getString("code")).isEqualTo("c'1");
            assertThat(dq.getInt("AGE")).isEqualTo(30);
            assertThat(dq.getLong("AGE")).isEqualTo(30L);
            // isEqualByComparingTo ignores scale, so "12.50" stored matches "12.5".
            assertThat(dq.getBigDecimal("AMOUNT")).isEqualByComparingTo("12.5");
            assertThat(dq.getBoolean("ACTIVE")).isTrue();
            assertThat(dq.getInstant("LOGIN_TIME")).isEqualTo(loginTime);
            assertThat(dq.getDate("LOGIN_TIME")).hasSameTimeAs(java.util.Date.from(loginTime));
            // NOTE was not in the insert, so it reads as null.
            assertThat(dq.getObject("NOTE")).isNull();
            assertThat(dq.next()).isFalse();

            // querySingleValue converts to the requested class; the next query matches no row and
            // must yield null.
            assertThat(transactionService.<Integer>execute(ctx ->
                    ctx.querySingleValue(Integer.class, "select cast(? as unsigned)", 50))).isEqualTo(50);
            assertThat(transactionService.<String>execute(ctx ->
                    ctx.querySingleValue(String.class, "select NAME from T_USER where ID=?", "none"))).isNull();
        });
    }

    @Test
    void exceptionRollsBackAndReachesCaller() {
        DbTestSupport.runner().withPropertyValues("cattle.db.generate=true").run(context -> {
            TransactionService transactionService = context.getBean(TransactionService.class);
            IllegalStateException failure = new IllegalStateException("失败");
            // isSameAs shows the application's exception is passed through unwrapped.
            assertThatThrownBy(() -> transactionService.executeWithoutResult(ctx -> {
                ctx.execute("delete from T_USER where ID=?", "u2");
                ctx.execute(INSERT, "u2", "李四", null, null, null, null, null);
                throw failure;
            })).isSameAs(failure);
            // A zero count shows the insert of "u2" did not survive the exception.
            assertThat(transactionService.<Long>execute(ctx ->
                    ctx.querySingleValue(Long.class, "select count(*) from T_USER where ID=?", "u2"))).isZero();

            // Unlike application exceptions, a SQL failure arrives as a CattleException with the
            // SQLException as cause.
            assertThatThrownBy(() -> transactionService.execute(ctx -> ctx.query("select * from T_NO_SUCH_TABLE")))
                    .isInstanceOf(CattleException.class).hasCauseInstanceOf(SQLException.class);
        });
    }

    @Test
    void nullBoundWithTypeCodeAndReadAsNull() {
        DbTestSupport.runner().run(context -> {
            JdbcTypeRegistry registry = context.getBean(TypeConfiguration.class).getJdbcTypeRegistry();
            PreparedStatement ps = mock(PreparedStatement.class);
            // A null bound through the VARCHAR descriptor uses Types.VARCHAR, while JAVA_OBJECT
            // falls back to Types.NULL, as verified below.
            registry.getDescriptor(Types.VARCHAR).getBinder().bind(ps, null, 1);
            registry.getDescriptor(Types.JAVA_OBJECT).getBinder().bind(ps, null, 2);
            verify(ps).setNull(1, Types.VARCHAR);
            verify(ps).setNull(2, Types.NULL);

            ResultSet rs = mock(ResultSet.class);
            // The driver returns 0 but wasNull is true, so the extractor must check wasNull and
            // give null rather than 0.
            when(rs.getObject(1, Integer.class)).thenReturn(0);
            when(rs.wasNull()).thenReturn(true);
            assertThat(registry.getDescriptor(Types.INTEGER).getExtractor().extract(rs, 1)).isNull();

            // The (Object) cast passes one null parameter instead of a null varargs array.
            DataQuery dq = context.getBean(TransactionService.class).execute(ctx ->
                    ctx.query("select ? as N, cast(null as signed) as M", (Object) null));
            assertThat(dq.first()).isTrue();
            assertThat(dq.getObject("N")).isNull();
            // getInt yields null for a SQL NULL, so it returns a boxed Integer.
            assertThat(dq.getInt("M")).isNull();
        });
    }
}
