/*
 * Lists the supported database kinds. Each constant pairs a test on the driver's reported product
 * name with a factory for its own dialect. Matching and creation are separate methods, and only
 * the Oracle factory passes the connection on to its dialect.
 */
package org.ralmemex.db.dialect;

import java.sql.Connection;

import org.apache.commons.lang3.StringUtils;
import org.ralmemex.db.dialect.spi.Dialect;
import org.ralmemex.db.engine.spi.DialectResolutionInfo;
import org.ralmemex.db.type.spi.TypeConfiguration;
import org.springframework.beans.factory.ListableBeanFactory;

/**
 * 支持的数据库
 */
public enum Database {

    /**
     * MySQL，及MariaDB
     */
    MySQL {
        @Override
        public boolean matchesResolutionInfo(DialectResolutionInfo info) {
            String productName = info.getProductName();
            // A case-insensitive substring test, so "MariaDB" and "MySQL Community Server" both
            // select the MySQL dialect; a null product name matches nothing, because StringUtils
            // returns false.
            return StringUtils.containsIgnoreCase(productName, "MySQL")
                    || StringUtils.containsIgnoreCase(productName, "MariaDB");
        }

        @Override
        public Dialect createDialect(ListableBeanFactory beanFactory, TypeConfiguration typeConfiguration,
                                     Connection con, DialectResolutionInfo info) {
            // The connection is not passed on; MySQLDialect is built from the resolution info
            // alone.
            return new MySQLDialect(beanFactory, typeConfiguration, info);
        }
    },

    /**
     * Oracle
     */
    Oracle {
        @Override
        public boolean matchesResolutionInfo(DialectResolutionInfo info) {
            // A case-insensitive prefix test: the product name must start with Oracle, and a name
            // that only contains it later does not match.
            return StringUtils.startsWithIgnoreCase(info.getProductName(), "Oracle");
        }

        @Override
        public Dialect createDialect(ListableBeanFactory beanFactory, TypeConfiguration typeConfiguration,
                                     Connection con, DialectResolutionInfo info) {
            // Unlike the MySQL constant, this passes the open connection to the dialect's
            // constructor as well.
            return new OracleDialect(beanFactory, typeConfiguration, info, con);
        }
    };

    /**
     * 数据库元数据是否属于本数据库
     *
     * @param info 方言解决信息
     * @return 是否匹配
     */
    public abstract boolean matchesResolutionInfo(DialectResolutionInfo info);

    /**
     * 创建数据库方言
     *
     * @param beanFactory       beanFactory
     * @param typeConfiguration 类型配置
     * @param con               数据库连接
     * @param info              方言解决信息
     * @return 数据库方言
     */
    public abstract Dialect createDialect(ListableBeanFactory beanFactory, TypeConfiguration typeConfiguration,
                                          Connection con, DialectResolutionInfo info);
}
