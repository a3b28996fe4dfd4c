/*
 * Tells whether a database has sequences: implementations answer true by default, and
 * NO_SEQUENCE_SUPPORT is the shared instance answering false.
 */
package org.ralmemex.db.sequence.spi;

/**
 * 数据库序列支持
 */
public interface SequenceSupport {

    /**
     * 不支持序列
     */
    SequenceSupport NO_SEQUENCE_SUPPORT = new SequenceSupport() {
        @Override
        public boolean supports() {
            return false;
        }
    };

    /** 是否支持序列 */
    default boolean supports() {
        return true;
    }
}
