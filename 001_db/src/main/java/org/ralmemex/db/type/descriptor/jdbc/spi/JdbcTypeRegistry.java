/*
 * Keeps JDBC type descriptors in a concurrent map keyed by their JDBC type code, so a registry can
 * be filled and read from several threads. Registering a second descriptor for the same code
 * replaces the first.
 */
package org.ralmemex.db.type.descriptor.jdbc.spi;

import java.sql.Types;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.ralmemex.db.type.descriptor.jdbc.JdbcType;

/**
 * JDBC类型注册表，按类型码保存
 */
public class JdbcTypeRegistry {

    private final Map<Integer, JdbcType> descriptors = new ConcurrentHashMap<>();

    /**
     * 注册，同一类型码的旧描述被替换
     */
    public void addDescriptor(JdbcType jdbcType) {
        descriptors.put(jdbcType.getJdbcTypeCode(), jdbcType);
    }

    /**
     * 获取类型码的描述，未注册时为 {@link Types#JAVA_OBJECT} 的描述
     */
    public JdbcType getDescriptor(int jdbcTypeCode) {
        JdbcType jdbcType = descriptors.get(jdbcTypeCode);
        // An unregistered code falls back to the JAVA_OBJECT descriptor, and gives null only when
        // that descriptor is missing too.
        return jdbcType != null ? jdbcType : descriptors.get(Types.JAVA_OBJECT);
    }
}
