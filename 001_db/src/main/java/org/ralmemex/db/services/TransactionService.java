/*
 * Runs a caller's function inside one JDBC transaction on a connection taken from the DataSource,
 * handing it an AccessContextImpl built from that connection, the dialect, the bean factory and
 * the type configuration. The result is committed on normal return and rolled back on a
 * RuntimeException or Error, which is then rethrown. executeWithoutResult adapts a Consumer to the
 * same path.
 */
package org.ralmemex.db.services;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.sql.DataSource;

import org.ralmemex.db.context.AccessContext;
import org.ralmemex.db.context.AccessContextImpl;
import org.ralmemex.db.dialect.spi.Dialect;
import org.ralmemex.db.exception.DbExceptionHelper;
import org.ralmemex.db.type.spi.TypeConfiguration;
import org.springframework.beans.factory.ListableBeanFactory;

/**
 * 事务服务：每次执行取一个连接并关闭自动提交，函数返回时提交，抛出异常时回滚，异常到达调用者
 *
 */
public class TransactionService {

    private final ListableBeanFactory beanFactory;

    private final DataSource dataSource;

    private final Dialect dialect;

    private final TypeConfiguration typeConfiguration;

    public TransactionService(ListableBeanFactory beanFactory, DataSource dataSource, Dialect dialect,
                              TypeConfiguration typeConfiguration) {
        this.beanFactory = beanFactory;
        this.dataSource = dataSource;
        this.dialect = dialect;
        this.typeConfiguration = typeConfiguration;
    }

    /**
     * 在事务中执行
     *
     * @param function 使用数据库访问上下文的函数
     * @return 函数的结果
     */
    public <T> T execute(Function<AccessContext, T> function) {
        try (Connection connection = dataSource.getConnection()) {
            // The original auto-commit setting is saved so the finally block can restore it before
            // try-with-resources closes the connection, leaving it in the mode it came in.
            boolean autoCommit = connection.getAutoCommit();
            connection.setAutoCommit(false);
            try {
                T result = function.apply(new AccessContextImpl(beanFactory, connection, dialect, typeConfiguration));
                connection.commit();
                return result;
            } catch (RuntimeException | Error e) {
                connection.rollback();
                throw e;
            } finally {
                connection.setAutoCommit(autoCommit);
            }
        } catch (SQLException e) {
            // Also covers failures from getConnection, setAutoCommit, rollback and close; each is
            // turned into the exception DbExceptionHelper returns, which is then thrown.
            throw DbExceptionHelper.processException(e);
        }
    }

    /**
     * 在事务中执行，无结果
     *
     * @param consumer 使用数据库访问上下文的操作
     */
    public void executeWithoutResult(Consumer<AccessContext> consumer) {
        // Returning null lets a Consumer reuse the same commit and rollback handling.
        execute(context -> {
            consumer.accept(context);
            return null;
        });
    }
}
