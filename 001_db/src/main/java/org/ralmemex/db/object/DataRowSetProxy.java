package org.ralmemex.db.object;

import org.springframework.cglib.proxy.Enhancer;
import org.springframework.cglib.proxy.MethodInterceptor;

public interface DataRowSetProxy {
    /**
     * 获取DataRowSet 子类 代理
     *
     * @param columnValues      字段值
     * @param methodInterceptor 拦截方法
     * @return 代理 DataRowSet
     */
    static DataRowSet getRowSet(Object[] columnValues,
                                MethodInterceptor methodInterceptor) {
        Enhancer enhancer = new Enhancer();
        enhancer.setSuperclass(DataRowSet.class);
        // No extra interfaces are added; every non-final method goes through methodInterceptor.
        enhancer.setCallback(methodInterceptor);
        // Selects DataRowSet(Object[]), so the row starts as Init with a snapshot of columnValues;
        // the array is wrapped so it passes as a single argument.
        return (DataRowSet) enhancer.create(new Class[]{Object[].class}, new Object[]{columnValues});
    }

    /**
     * 获取DataRowSet 子类 代理
     *
     * @param columnSize        字段数量
     * @param methodInterceptor 拦截方法
     * @return 代理 DataRowSet
     */
    static DataRowSet getRowSet(int columnSize, MethodInterceptor methodInterceptor) {
        Enhancer enhancer = new Enhancer();
        enhancer.setSuperclass(DataRowSet.class);
        enhancer.setCallback(methodInterceptor);
        // Selects DataRowSet(int), so the row starts as Add with every value null.
        return (DataRowSet) enhancer.create(new Class[]{int.class}, new Object[]{columnSize});
    }
}
