/*
 * Chooses the database dialect for a live connection. buildDialect reads the connection's
 * metadata, wraps it in DialectResolutionInfo and logs product and driver versions at debug level.
 * determineDialect then picks the first Database constant that matches and asks it to build the
 * Dialect. An unrecognised product and a null dialect each end in a CattleException naming the
 * product.
 */
package org.ralmemex.db.engine.spi;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Arrays;

import org.ralmemex.db.dialect.Database;
import org.ralmemex.db.dialect.spi.Dialect;
import org.ralmemex.db.exception.DbExceptionHelper;
import org.ralmemex.db.type.spi.TypeConfiguration;
import org.ralmemex.exception.CattleException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ListableBeanFactory;

/**
 * 数据库方言工厂
 *
 */
public class DialectFactory {
	private static final Logger logger = LoggerFactory.getLogger(DialectFactory.class);

	/**
	 * 构建数据库方言
	 * @param beanFactory spring beanFactory
	 * @param con         数据库连接
	 * @return 返回数据库方言
	 */
	public static Dialect buildDialect(ListableBeanFactory beanFactory, TypeConfiguration typeConfiguration, Connection con) {
		DatabaseMetaData metaData;
		try {
			metaData = con.getMetaData();
		}
		catch (SQLException e) {
			// processException throws by itself; the throw keyword only makes this branch end, so
			// the compiler sees metaData as assigned below.
			throw DbExceptionHelper.processException(e);
		}

		DialectResolutionInfo info = new DialectResolutionInfo(metaData);
		logger.debug("RDBMS:{},version:{}", info.getProductName(), info.getVersion());
		logger.debug("JDBC driver:{},version:{}.{}", info.getDriverName(), info.getDriverMajorVersion(), info.getDriverMinorVersion());

		return determineDialect(beanFactory, typeConfiguration, con, info);
	}

	private static Dialect determineDialect(ListableBeanFactory beanFactory, TypeConfiguration typeConfiguration,
			Connection con, DialectResolutionInfo info) {
		// Declaration order of Database.values() decides the winner when more than one constant
		// matches.
		Database database = Arrays.stream(Database.values())
				.filter(item -> item.matchesResolutionInfo(info))
				.findFirst()
				.orElse(null);
		if (database == null) {
			throw new CattleException(String.format("不支持未知的数据库'%s'", info.getProductName()));
		}

		Dialect dialect = database.createDialect(beanFactory, typeConfiguration, con, info);
		// A matching constant can still return null, which is reported apart from an unknown
		// product.
		if (dialect == null) {
			throw new CattleException(String.format("未找到数据库'%s'的相应数据库方言", info.getProductName()));
		}

		return dialect;
	}
}
