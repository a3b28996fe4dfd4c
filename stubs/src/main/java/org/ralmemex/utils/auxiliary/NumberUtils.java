package org.ralmemex.utils.auxiliary;

import org.apache.commons.lang3.StringUtils;

/**
 * Stand-in for the maker's utils module: number parsing.
 */
public class NumberUtils {

    /**
     * 转换为整数，null或空白时返回null
     */
    public static Integer toInteger(String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        return Integer.valueOf(value.trim());
    }
}
