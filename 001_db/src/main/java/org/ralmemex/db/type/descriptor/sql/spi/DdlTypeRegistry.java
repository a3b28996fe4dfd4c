/*
 * Stores DDL types in a concurrent map keyed by SQL type code, and a later type for the same code
 * replaces the earlier one. Unlike the JDBC registry there is no fallback, so an unregistered code
 * yields null.
 */
package org.ralmemex.db.type.descriptor.sql.spi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.ralmemex.db.type.descriptor.sql.DdlType;

/**
 * DDL类型注册表，按类型码保存
 */
public class DdlTypeRegistry {

    private final Map<Integer, DdlType> descriptors = new ConcurrentHashMap<>();

    public void addDescriptor(DdlType ddlType) {
        descriptors.put(ddlType.getSqlTypeCode(), ddlType);
    }

    public DdlType getDescriptor(int sqlTypeCode) {
        return descriptors.get(sqlTypeCode);
    }
}
