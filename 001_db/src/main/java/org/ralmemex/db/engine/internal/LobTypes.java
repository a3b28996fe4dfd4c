package org.ralmemex.db.engine.internal;

/**
 * LOB(large object) 类型
 *
 */
public enum LobTypes {
	/**
	 * The three large-object kinds: binary, character and national character.
	 */
	BLOB,
	CLOB,
	NCLOB,
}
