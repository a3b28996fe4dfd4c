/*
 * Holds the settings bound from cattle.db properties; both flags are primitives that default to
 * false, so structure synchronization and LONG RAW binding are off unless explicitly enabled.
 */
package org.ralmemex.db;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 数据库配置
 */
@ConfigurationProperties(prefix = "cattle.db")
public class DbProperties {

    /**
     * 启动时是否同步数据表结构
     */
    private boolean generate;

    /**
     * Oracle的BLOB是否以字节数组（LONG RAW方式）绑定
     */
    private boolean preferLongRaw;

    public boolean isGenerate() {
        return generate;
    }

    public void setGenerate(boolean generate) {
        this.generate = generate;
    }

    public boolean isPreferLongRaw() {
        return preferLongRaw;
    }

    public void setPreferLongRaw(boolean preferLongRaw) {
        this.preferLongRaw = preferLongRaw;
    }
}
