/*
 * CGLIB interceptor shared as one stateless instance. Calls to DataConverter.convert are answered
 * by the JavaType passed as the first argument, and every other method runs the proxied class's
 * own implementation through invokeSuper.
 */
package org.ralmemex.db.object;

import java.lang.reflect.Method;

import org.ralmemex.db.type.descriptor.java.JavaType;
import org.springframework.cglib.proxy.MethodInterceptor;
import org.springframework.cglib.proxy.MethodProxy;

/**
 * {@link DataConverter} 的拦截器：convert 通过 {@link JavaType} 转换，其余调用交给原方法
 * （用于 {@link DataQueryProxy} 和 {@link DataRowSetProxy}）
 */
public class DataConverterInterceptor implements MethodInterceptor {

    public static final DataConverterInterceptor INSTANCE = new DataConverterInterceptor();

    private static final String METHOD_NAME_CONVERT = "convert";

    @Override
    public Object intercept(Object obj, Method method, Object[] args, MethodProxy proxy) throws Throwable {
        if (METHOD_NAME_CONVERT.equals(method.getName()) && method.getDeclaringClass() == DataConverter.class) {
            JavaType javaType = (JavaType) args[0];
            // Three arguments mean (javaType, value, targetClass) and go to unwrap; any other
            // count wraps args[1] into the JavaType's own class.
            return args.length == 3 ? javaType.unwrap(args[1], (Class<?>) args[2]) : javaType.wrap(args[1]);
        }
        return proxy.invokeSuper(obj, args);
    }
}
