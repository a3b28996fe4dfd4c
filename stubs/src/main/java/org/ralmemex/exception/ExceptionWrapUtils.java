package org.ralmemex.exception;

/**
 * Stand-in for the maker's exception module: wraps any throwable into an unchecked one.
 */
public class ExceptionWrapUtils {

    /**
     * 包装为CattleException，已经是CattleException时原样返回
     */
    public static CattleException wrap(Throwable e) {
        if (e instanceof CattleException cattleException) {
            return cattleException;
        }
        return new CattleException(e.getMessage(), e);
    }

    /**
     * 包装为运行时异常，已经是运行时异常时原样返回
     */
    public static RuntimeException wrapRuntime(Throwable e) {
        if (e instanceof RuntimeException runtimeException) {
            return runtimeException;
        }
        return wrap(e);
    }
}
