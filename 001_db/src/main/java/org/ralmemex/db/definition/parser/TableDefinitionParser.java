package org.ralmemex.db.definition.parser;

import java.util.Map;

import org.ralmemex.aop.resource.ResourceLoaderEnhancer;
import org.ralmemex.db.definition.model.TableDefinition;
import org.ralmemex.db.dialect.spi.Dialect;
import org.springframework.core.env.Environment;

/**
 * 数据表定义解析器
 *
 */
public interface TableDefinitionParser {

    /**
     * 解析表数据定义
     *
     * @param environment 配置选项接口
     * @param loader 资源加载器
     * @param dialect 数据库方言
     * @param tables 数据表集合
     */
    void parser(Environment environment, ResourceLoaderEnhancer loader, Dialect dialect, Map<String, TableDefinition> tables);

}
