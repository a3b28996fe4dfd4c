package org.ralmemex.utils.auxiliary;

import java.nio.charset.StandardCharsets;

import org.springframework.util.DigestUtils;

/**
 * Stand-in for the maker's utils module: commons-lang3's string helpers plus hashed names.
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {

    /**
     * Length of a hashed name, so that "IDX_" or "PK_" plus it fits Oracle's 30-character names.
     */
    private static final int HASH_NAME_LENGTH = 24;

    /**
     * 获取名称的哈希值（大写，确定性）
     */
    public static String getHashName(String name) {
        return DigestUtils.md5DigestAsHex(name.getBytes(StandardCharsets.UTF_8))
                .substring(0, HASH_NAME_LENGTH).toUpperCase();
    }
}
