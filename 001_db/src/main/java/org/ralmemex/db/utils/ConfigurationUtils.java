/*
 * Returns the preferLongRaw flag of the given DbProperties unchanged, and a null argument throws
 * NullPointerException.
 */
package org.ralmemex.db.utils;

import org.ralmemex.db.DbProperties;

/**
 * 配置工具类
 */
public class ConfigurationUtils {

    /**
     * 是否以字节数组绑定BLOB
     */
    public static boolean isPreferLongRaw(DbProperties dbProperties) {
        return dbProperties.isPreferLongRaw();
    }
}
