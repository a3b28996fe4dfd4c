/*
 * Describes BLOB columns whose Java value is byte[], with two shared variants that differ only in
 * how bytes move through JDBC: DEFAULT goes through java.sql.Blob objects, PRIMITIVE_ARRAY_BINDING
 * through setBytes and getBytes. Both report Types.BLOB and recommend the byte[] JavaType whatever
 * the length and scale. Bound values pass through BYTES_JAVA_TYPE.wrap, so a value that is not
 * already byte[] is converted by Spring's conversion service before it reaches the driver. Each
 * getBinder or getExtractor call creates a new anonymous object.
 */
package org.ralmemex.db.type.descriptor.jdbc;

import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.ralmemex.db.type.descriptor.java.JavaType;
import org.ralmemex.db.type.spi.TypeConfiguration;
import org.springframework.beans.factory.ListableBeanFactory;

/**
 * {@link Types#BLOB} 类型描述，值为byte[]
 */
public abstract class BaseBlobJdbcType implements JdbcType {

    /**
     * One shared byte[] type serves both as the recommended Java type and as the converter for
     * bound values.
     */
    private static final JavaType BYTES_JAVA_TYPE = new JavaType(byte[].class);

    /**
     * 通过 {@link Blob} 绑定和读取
     */
    public static final BaseBlobJdbcType DEFAULT = new BaseBlobJdbcType() {
        @Override
        public BaseValueBinder<Object> getBinder() {
            return new BaseValueBinder<>(this) {
                @Override
                protected void doBind(PreparedStatement ps, Object value, int index) throws SQLException {
                    // A Blob value is bound as it is; anything else is copied into a new Blob
                    // created on the statement's own connection.
                    ps.setBlob(index, toBlob(ps, value));
                }

                @Override
                protected void doBind(CallableStatement cs, Object value, String name) throws SQLException {
                    cs.setBlob(name, toBlob(cs, value));
                }
            };
        }

        @Override
        public BaseValueExtractor<Object> getExtractor() {
            return new BaseValueExtractor<>() {
                @Override
                protected Object doExtract(ResultSet rs, int index) throws SQLException {
                    // toBytes maps a null Blob to null and otherwise reads its whole content into
                    // one array.
                    return toBytes(rs.getBlob(index));
                }

                @Override
                protected Object doExtract(CallableStatement cs, int index) throws SQLException {
                    return toBytes(cs.getBlob(index));
                }

                @Override
                protected Object doExtract(CallableStatement cs, String paramName) throws SQLException {
                    return toBytes(cs.getBlob(paramName));
                }
            };
        }
    };

    /**
     * 通过 setBytes / getBytes 绑定和读取
     */
    public static final BaseBlobJdbcType PRIMITIVE_ARRAY_BINDING = new BaseBlobJdbcType() {
        @Override
        public BaseValueBinder<Object> getBinder() {
            return new BaseValueBinder<>(this) {
                @Override
                protected void doBind(PreparedStatement ps, Object value, int index) throws SQLException {
                    // wrap returns a byte[] unchanged; any other value must be convertible to
                    // byte[], or the conversion fails before binding.
                    ps.setBytes(index, (byte[]) BYTES_JAVA_TYPE.wrap(value));
                }

                @Override
                protected void doBind(CallableStatement cs, Object value, String name) throws SQLException {
                    cs.setBytes(name, (byte[]) BYTES_JAVA_TYPE.wrap(value));
                }
            };
        }

        @Override
        public BaseValueExtractor<Object> getExtractor() {
            return new BaseValueExtractor<>() {
                @Override
                protected Object doExtract(ResultSet rs, int index) throws SQLException {
                    // Reads the column straight into an array without going through a Blob object.
                    return rs.getBytes(index);
                }

                @Override
                protected Object doExtract(CallableStatement cs, int index) throws SQLException {
                    return cs.getBytes(index);
                }

                @Override
                protected Object doExtract(CallableStatement cs, String paramName) throws SQLException {
                    return cs.getBytes(paramName);
                }
            };
        }
    };

    @Override
    public int getJdbcTypeCode() {
        return Types.BLOB;
    }

    @Override
    public JavaType getRecommendedJavaType(ListableBeanFactory beanFactory, TypeConfiguration typeConfiguration,
                                           Integer length, Integer scale) {
        return BYTES_JAVA_TYPE;
    }

    private static Blob toBlob(java.sql.Statement statement, Object value) throws SQLException {
        if (value instanceof Blob blob) {
            return blob;
        }
        // The new Blob comes from the statement's connection, and JDBC Blob positions start at 1,
        // so setBytes(1, ...) writes from the first byte.
        Blob blob = statement.getConnection().createBlob();
        blob.setBytes(1, (byte[]) BYTES_JAVA_TYPE.wrap(value));
        return blob;
    }

    private static byte[] toBytes(Blob blob) throws SQLException {
        // getBytes takes an int count, so the long length is cast; for a 10-byte Blob this reads
        // getBytes(1, 10), the whole content.
        return blob != null ? blob.getBytes(1, (int) blob.length()) : null;
    }
}
