/*
 * Describes a database version as a major and a minor number, with factory methods that build an
 * immutable record; only the major number takes part in isSameOrAfter.
 */
package org.ralmemex.db.dialect.spi;

/**
 * 数据库版本
 */
public interface DatabaseVersion {

    int getMajor();

    int getMinor();

    /**
     * 是否等于或晚于主版本号
     */
    default boolean isSameOrAfter(int major) {
        // The minor number is ignored here, so version 12.2 counts as same-or-after 12 and also
        // 11, but not 13.
        return getMajor() >= major;
    }

    static DatabaseVersion make(int major) {
        return make(major, 0);
    }

    static DatabaseVersion make(int major, int minor) {
        return new SimpleDatabaseVersion(major, minor);
    }

    /**
     * 固定的版本号
     */
    record SimpleDatabaseVersion(int major, int minor) implements DatabaseVersion {

        @Override
        public int getMajor() {
            return major;
        }

        @Override
        public int getMinor() {
            return minor;
        }

        @Override
        public String toString() {
            return major + "." + minor;
        }
    }
}
