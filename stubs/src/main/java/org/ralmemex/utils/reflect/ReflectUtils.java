package org.ralmemex.utils.reflect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.ralmemex.exception.CommonException;

/**
 * Stand-in for the maker's utils module: reflective method calls.
 */
public class ReflectUtils {

    /**
     * 调用对象方法。目标方法抛出的异常原样到达调用者（例如驱动的SQLException），
     * 只有反射本身的失败才成为CommonException。
     */
    public static Object invokeObjectMethod(Method method, Object target, Object[] args) throws CommonException {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw ReflectUtils.<RuntimeException>sneakyThrow(e.getTargetException());
        } catch (IllegalAccessException | IllegalArgumentException e) {
            throw new CommonException(e.getMessage(), e);
        }
    }

    /**
     * 获取公共方法，不存在时返回null
     */
    public static Method getMethod(Class<?> clazz, String name, Class<?>[] parameterTypes) {
        try {
            return clazz.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneakyThrow(Throwable e) throws T {
        throw (T) e;
    }
}
