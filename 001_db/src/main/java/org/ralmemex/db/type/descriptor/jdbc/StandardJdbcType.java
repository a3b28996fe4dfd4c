/*
 * Generic descriptor pairing a java.sql.Types code with one Java class: values bind through
 * setObject without a type code and are read back through getObject, asking the driver for that
 * class unless it is Object. The JavaType is created once in the constructor and returned for
 * every length and scale. The subclasses shown override the binder or the extractor where a type
 * needs different JDBC calls.
 */
package org.ralmemex.db.type.descriptor.jdbc;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.ralmemex.db.type.descriptor.java.JavaType;
import org.ralmemex.db.type.spi.TypeConfiguration;
import org.springframework.beans.factory.ListableBeanFactory;

/**
 * 标准JDBC类型描述：以setObject绑定，以getObject读取为该类型的Java类
 */
public class StandardJdbcType implements JdbcType {

    private final int jdbcTypeCode;

    private final JavaType javaType;

    public StandardJdbcType(int jdbcTypeCode, Class<?> javaTypeClass) {
        this.jdbcTypeCode = jdbcTypeCode;
        this.javaType = new JavaType(javaTypeClass);
    }

    @Override
    public int getJdbcTypeCode() {
        return jdbcTypeCode;
    }

    @Override
    public JavaType getRecommendedJavaType(ListableBeanFactory beanFactory, TypeConfiguration typeConfiguration,
                                           Integer length, Integer scale) {
        // The bean factory, type configuration, length and scale are ignored, so a descriptor
        // built with BigDecimal gives BigDecimal for both (10, 2) and (38, 0).
        return javaType;
    }

    @Override
    public BaseValueBinder<Object> getBinder() {
        return new BaseValueBinder<>(this) {
            @Override
            protected void doBind(PreparedStatement ps, Object value, int index) throws SQLException {
                // Without a target SQL type, the driver picks the mapping from the value's Java
                // class.
                ps.setObject(index, value);
            }

            @Override
            protected void doBind(CallableStatement cs, Object value, String name) throws SQLException {
                cs.setObject(name, value);
            }
        };
    }

    @Override
    public BaseValueExtractor<Object> getExtractor() {
        final Class<?> javaTypeClass = javaType.getJavaTypeClass();
        // Decided once per extractor: for Object the untyped getObject returns whatever class the
        // driver chooses, while any other class uses getObject(index, Class), which throws
        // SQLException when the driver cannot supply that class.
        final boolean anyObject = javaTypeClass == Object.class;
        return new BaseValueExtractor<>() {
            @Override
            protected Object doExtract(ResultSet rs, int index) throws SQLException {
                return anyObject ? rs.getObject(index) : rs.getObject(index, javaTypeClass);
            }

            @Override
            protected Object doExtract(CallableStatement cs, int index) throws SQLException {
                return anyObject ? cs.getObject(index) : cs.getObject(index, javaTypeClass);
            }

            @Override
            protected Object doExtract(CallableStatement cs, String paramName) throws SQLException {
                return anyObject ? cs.getObject(paramName) : cs.getObject(paramName, javaTypeClass);
            }
        };
    }
}
