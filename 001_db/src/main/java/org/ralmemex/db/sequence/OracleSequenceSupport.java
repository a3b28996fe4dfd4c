/*
 * Shared Oracle instance that keeps the default supports() answer of true.
 */
package org.ralmemex.db.sequence;

import org.ralmemex.db.sequence.spi.SequenceSupport;

/**
 * Oracle序列支持
 */
public class OracleSequenceSupport implements SequenceSupport {

    public static final SequenceSupport INSTANCE = new OracleSequenceSupport();
}
