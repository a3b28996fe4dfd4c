package org.ralmemex.db.context;

import org.ralmemex.db.object.spi.DataQuery;

/**
 * 数据库访问上下文，值都以参数绑定
 *
 */
public interface AccessContext {

    /**
     * 查询
     *
     * @param sql    SQL语句
     * @param params 参数
     * @return 数据查询结果
     */
    DataQuery query(String sql, Object... params);

    /**
     * 查询单个值：第一行第一个字段，没有数据行时为null
     *
     * @param type   值的类型
     * @param sql    SQL语句
     * @param params 参数
     * @return 值
     */
    <T> T querySingleValue(Class<T> type, String sql, Object... params);

    /**
     * 执行
     *
     * @param sql    SQL语句
     * @param params 参数
     * @return 处理的数据行数
     */
    int execute(String sql, Object... params);
}
