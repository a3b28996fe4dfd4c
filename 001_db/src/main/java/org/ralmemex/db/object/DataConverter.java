/*
 * Conversion hooks mixed into the row and query classes. Both defaults throw CattleException, so a
 * working conversion must come from an override or an interceptor.
 */
package org.ralmemex.db.object;

import org.ralmemex.db.type.descriptor.java.JavaType;
import org.ralmemex.exception.CattleException;

interface DataConverter {
    default <T> T convert(JavaType javaType, Object value, Class<T> targetType) {
        throw new CattleException("此方法禁止直接访问");
    }

    default Object convert(JavaType javaType, Object value) {
        throw new CattleException("此方法禁止直接访问");
    }
}
