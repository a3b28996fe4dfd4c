package org.ralmemex.aop.utils;

import org.ralmemex.exception.ExceptionWrapUtils;

/**
 * Stand-in for the maker's aop module: creates instances reflectively.
 */
public class SimpleReflectUtils {

    /**
     * 通过无参构造器创建实例
     */
    public static <T> T instance(Class<T> clazz) {
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw ExceptionWrapUtils.wrap(e);
        }
    }
}
