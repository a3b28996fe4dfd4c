package org.ralmemex.db.definition.model;

/**
 * Primary key generation strategy (Key generator types).
 */
public enum IdType {
    /**
     * UUID
     */
    UUID,
    /**
     * Represents type with the ability to populate a unique ID, such as an number that increments sequentially, for each entry.
     */
    AutoIncrement
}
