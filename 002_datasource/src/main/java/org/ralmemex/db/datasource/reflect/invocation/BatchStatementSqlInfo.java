/*
 * Holds the SQL and the formatted parameter list captured by one addBatch call; both are set only
 * in the constructor and read when executeBatch logs the batch.
 */
package org.ralmemex.db.datasource.reflect.invocation;

/**
 * 批量的Statement的SQL语句信息类
 */
class BatchStatementSqlInfo {

    private String sql;
    private String parametersInfo;

    /**
     * 构造函数
     *
     * @param sql            SQL语句
     * @param parametersInfo 参数信息
     */
    BatchStatementSqlInfo(String sql, String parametersInfo) {
        this.sql = sql;
        this.parametersInfo = parametersInfo;
    }

    public String getSql() {
        return sql;
    }

    public String getParametersInfo() {
        return parametersInfo;
    }
}
