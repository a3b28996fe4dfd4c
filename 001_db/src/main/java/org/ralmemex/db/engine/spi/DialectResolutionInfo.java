/*
 * Wraps a JDBC DatabaseMetaData so dialect selection can read product, version, driver and keyword
 * information without handling SQLException. Each getter queries the metadata on every call, and
 * any SQLException is rethrown through DbExceptionHelper. Major and minor versions, for both the
 * database and the driver, pass through interpretVersion so negative values collapse to one
 * sentinel.
 */
package org.ralmemex.db.engine.spi;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import org.ralmemex.db.dialect.spi.DatabaseVersion;
import org.ralmemex.db.exception.DbExceptionHelper;

/**
 * 方言解决信息
 * 获取数据库元数据的封装类
 * @see DatabaseMetaData
 *
 */
public class DialectResolutionInfo implements DatabaseVersion {
	private final DatabaseMetaData databaseMetaData;

	public DialectResolutionInfo(DatabaseMetaData databaseMetaData) {
		this.databaseMetaData = databaseMetaData;
	}

	public String getDriverName() {
		try {
			return databaseMetaData.getDriverName();
		}
		catch (SQLException e) {
			throw DbExceptionHelper.processException(e);
		}
	}

	/**
	 * No try here: these DatabaseMetaData methods declare no SQLException.
	 */
	public int getDriverMajorVersion() {
		return interpretVersion(databaseMetaData.getDriverMajorVersion());
	}

	public int getDriverMinorVersion() {
		return interpretVersion(databaseMetaData.getDriverMinorVersion());
	}

	// 负数版本号统一为 -888
	private static int interpretVersion(int result) {
		// For example -1 becomes -888, while 0 and 12 pass through unchanged.
		return result < 0 ? -888 : result;
	}

	@Override
	public String toString(){
		// Database major 8 and minor 0 give "8.0"; negative versions read "-888.-888".
		return getMajor() + "." + getMinor();
	}

	public DatabaseMetaData getDatabaseMetaData() {
		return databaseMetaData;
	}

	@Override
	public int getMajor() {
		try {
			return interpretVersion(databaseMetaData.getDatabaseMajorVersion());
		}
		catch (SQLException e) {
			throw DbExceptionHelper.processException(e);
		}
	}

	@Override
	public int getMinor() {
		try {
			return interpretVersion(databaseMetaData.getDatabaseMinorVersion());
		}
		catch (SQLException e) {
			throw DbExceptionHelper.processException(e);
		}
	}

	public String getProductName(){
		try {
			return databaseMetaData.getDatabaseProductName();
		}
		catch (SQLException e) {
			throw DbExceptionHelper.processException(e);
		}
	}

	public String getVersion(){
		try {
			return databaseMetaData.getDatabaseProductVersion();
		}
		catch (SQLException e) {
			throw DbExceptionHelper.processException(e);
		}
	}

	public int getJdbcMajorVersion() {
		try {
			// Unlike the other version getters, this value is returned as reported, negatives
			// included.
			return databaseMetaData.getJDBCMajorVersion();
		}
		catch (SQLException e) {
			throw DbExceptionHelper.processException(e);
		}
	}

	public String getSqlKeywords() {
		try {
			return databaseMetaData.getSQLKeywords();
		}
		catch (SQLException e) {
			throw DbExceptionHelper.processException(e);
		}
	}
}
