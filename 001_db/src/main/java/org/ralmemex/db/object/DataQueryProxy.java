package org.ralmemex.db.object;

import org.ralmemex.db.object.spi.DataQuery;
import org.springframework.cglib.proxy.Enhancer;
import org.springframework.cglib.proxy.MethodInterceptor;

public interface DataQueryProxy {
    /**
     * 获取DataQuery 子类 代理
     *
     * @param superclass        子类
     * @param interfaceClass    接口类
     * @param argumentTypes     方法参数类型
     * @param arguments         方法参数值
     * @param methodInterceptor 拦截方法
     * @return 代理 DataQuery
     */
    static DataQuery getDataQuery(Class<? extends DataQuery> superclass,
                                  Class<? extends DataQuery> interfaceClass,
                                  Class[] argumentTypes,
                                  Object[] arguments,
                                  MethodInterceptor methodInterceptor) {
        // Builds a CGLIB subclass of superclass that also implements interfaceClass; every
        // non-final method call goes through methodInterceptor.
        Enhancer enhancer = new Enhancer();
        enhancer.setSuperclass(superclass);
        enhancer.setInterfaces(new Class[]{interfaceClass});
        enhancer.setCallback(methodInterceptor);
        // argumentTypes and arguments must match one of the superclass constructors, such as
        // DataQueryImpl(String[], ColumnType[], List).
        return (DataQuery) enhancer.create(argumentTypes, arguments);
    }
}
