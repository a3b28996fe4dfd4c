/*
 * Scans every classpath location for XML files under /meta/data and turns each one whose root is a
 * Table element and that passes TableDefinitionUtils.allowTable into a FileTableDefinition. Each
 * result goes into the caller's map, keyed by lowercased table name. The map is shared with the
 * caller, so entries it already holds also count as duplicates.
 */
package org.ralmemex.db.definition.parser.file;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.ralmemex.aop.resource.ResourceEnhancer;
import org.ralmemex.aop.resource.ResourceLoaderEnhancer;
import org.ralmemex.db.definition.model.TableDefinition;
import org.ralmemex.db.definition.parser.TableDefinitionParser;
import org.ralmemex.db.definition.parser.TableDefinitionUtils;
import org.ralmemex.db.dialect.spi.Dialect;
import org.ralmemex.exception.CattleException;
import org.ralmemex.exception.ExceptionWrapUtils;
import org.ralmemex.utils.auxiliary.Dom4jUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;

/**
 * 文件表定义解析器
 *
 */
public class FileTableDefinitionParser implements TableDefinitionParser {

    private static final Logger logger = LoggerFactory.getLogger(FileTableDefinitionParser.class);

    /**
     * 系统固定存放数据表定义文档的路径
     */
    private static final String DATA_DEFINITION_PATH = "/meta/data/*.xml";

    private static final String TABLE_TAG = "Table";

    @Override
    public void parser(Environment environment, ResourceLoaderEnhancer resourceLoader, Dialect dialect, Map<String, TableDefinition> tables) {
        // The classpath*: prefix asks the loader for matches from all classpath roots, not only
        // the first.
        Set<ResourceEnhancer> resources = resourceLoader.getResources("classpath*:" + DATA_DEFINITION_PATH);
        if (CollectionUtils.isNotEmpty(resources)) {
            resources.forEach(resource -> {
                final String resourceDescription = resource.getDescription();
                try (final InputStream is = resource.getInputStream()) {
                    Document document = Dom4jUtils.getDocument(is);
                    Element rootElement = document.getRootElement();
                    // Files with another root element, or refused by allowTable for this
                    // environment, are skipped without error.
                    if (TABLE_TAG.equals(rootElement.getName()) && TableDefinitionUtils.allowTable(environment, rootElement)) {
                        FileTableDefinition fileTable = new FileTableDefinition();
                        fileTable.from(dialect, resourceDescription, rootElement);
                        // Keys are lowercased, so "User" and "user" in two files collide and the
                        // whole parse stops with an exception.
                        if (tables.containsKey(fileTable.getName().toLowerCase())) {
                            throw new CattleException(String.format("处理数据定义文件'%s'的数据表名'%s'有重复", resourceDescription, fileTable.getName()));
                        }
                        logger.debug("加载表'{}'的数据定义", fileTable.getName());
                        tables.put(fileTable.getName().toLowerCase(), fileTable);
                    }
                } catch (IOException e) {
                    // Wrapped because the forEach lambda cannot throw a checked exception; like
                    // the other failures here it ends the loop, so later files are not read.
                    throw ExceptionWrapUtils.wrap(e);
                }
            });
        }
    }
}
