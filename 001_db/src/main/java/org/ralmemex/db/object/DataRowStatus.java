package org.ralmemex.db.object;

/** 数据行状态 */
public enum DataRowStatus {
    /** 初始化 */
    Init,
    /** 增加 */
    Add,
    /** 修改 */
    Modify
}
