/*
 * Internal row operations: reset must be implemented, while the four-argument setColumnValue
 * default throws CattleException unless overridden.
 */
package org.ralmemex.db.object;

import org.ralmemex.db.type.descriptor.java.JavaType;
import org.ralmemex.exception.CattleException;

interface DataRowSetInternal {
    default void setColumnValue(Object[] columnValues, int columnIndex,
                                JavaType javaType, Object value) {
        throw new CattleException("此方法禁止直接访问");
    }

    void reset();
}
