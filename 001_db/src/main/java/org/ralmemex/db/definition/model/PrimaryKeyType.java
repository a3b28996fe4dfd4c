/*
 * How a table's primary key is generated; file definitions default to UUID.
 */
package org.ralmemex.db.definition.model;

/**
 * 主键类型
 *
 */
public enum PrimaryKeyType {

    UUID,

    AutoIncrement
}
