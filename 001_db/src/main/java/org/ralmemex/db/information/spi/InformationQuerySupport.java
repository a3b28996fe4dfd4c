package org.ralmemex.db.information.spi;

import org.ralmemex.db.context.AccessContext;
import org.ralmemex.exception.CattleException;

/**
 * 数据信息查询接口<br/>
 * 可以根据表名查询表的信息(表的字段名，字段类型……)<br/>
 * 需要具体数据库方言类实现此类<br/>
 *
 */
public interface InformationQuerySupport {
    /** 是否支持数据信息查询 */
    default boolean supports() {
        // True by default; a dialect that does not override getTable still throws from it.
        return true;
    }

    /**
     * 获取表信息
     *
     * @param context          数据库访问上下文
     * @param name             表名
     * @return 表信息 {@link TableInformation}
     */
    default TableInformation getTable(AccessContext context, String name) {
        // Each dialect must override this to return table information.
        throw new CattleException("数据库方言不支持数据信息查询");
    }
}
