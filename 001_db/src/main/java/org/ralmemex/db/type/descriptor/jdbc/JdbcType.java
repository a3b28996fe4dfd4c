package org.ralmemex.db.type.descriptor.jdbc;

import org.ralmemex.db.type.descriptor.java.JavaType;
import org.ralmemex.db.type.spi.TypeConfiguration;
import org.springframework.beans.factory.ListableBeanFactory;

/**
 * JDBC类型描述：类型码、推荐的Java类型，以及值的绑定器和读取器
 */
public interface JdbcType {

    /**
     * 获取JDBC类型码
     *
     * @return {@link java.sql.Types} 类型码
     */
    int getJdbcTypeCode();

    /**
     * 获取DDL类型码，默认同JDBC类型码
     *
     * @return DDL类型码
     */
    default int getDdlTypeCode() {
        return getJdbcTypeCode();
    }

    /**
     * 获取推荐的Java类型
     *
     * @param beanFactory       beanFactory
     * @param typeConfiguration 类型配置
     * @param length            长度
     * @param scale             小数位数
     * @return Java类型
     */
    JavaType getRecommendedJavaType(ListableBeanFactory beanFactory, TypeConfiguration typeConfiguration,
                                    Integer length, Integer scale);

    /**
     * 获取值绑定器
     *
     * @return 绑定器
     */
    BaseValueBinder<Object> getBinder();

    /**
     * 获取值读取器
     *
     * @return 读取器
     */
    BaseValueExtractor<Object> getExtractor();
}
