/*
 * Builds a table definition from the root Table element of a data definition file: name, comment
 * and primary key type from attributes, then columns from Columns/Column, then indexes from
 * Indexes/Index. Columns are read first because addIndex checks each index column against them.
 * Any invalid content throws a CattleException naming the file and table.
 */
package org.ralmemex.db.definition.parser.file;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.ralmemex.db.definition.model.PrimaryKeyType;
import org.ralmemex.db.definition.model.TableDefinition;
import org.ralmemex.db.definition.parser.TableDefinitionUtils;
import org.ralmemex.db.dialect.spi.Dialect;
import org.ralmemex.exception.CattleException;
import org.dom4j.Element;

/**
 * 文件表定义
 *
 */
public class FileTableDefinition extends TableDefinition {

    public void from(Dialect dialect, String resourceDescription, Element tableElement) {
        setName(tableElement.attributeValue("name"));
        if (StringUtils.isBlank(getName())) {
            throw new CattleException(String.format("数据定义文件'%s'的表名为空", resourceDescription));
        }
        setComment(tableElement.attributeValue("comment", ""));
        // A missing or unknown primaryKeyType, matched by exact constant name, falls back to UUID.
        setPrimaryKeyType(EnumUtils.getEnum(PrimaryKeyType.class, tableElement.attributeValue("primaryKeyType"), PrimaryKeyType.UUID));

        Element columnsElement = tableElement.element("Columns");
        if (columnsElement != null) {
            List<Element> columnElements = columnsElement.elements("Column");
            for (Element columnElement : columnElements) {
                String columnName = columnElement.attributeValue("name");
                // Column elements without a name are skipped silently rather than rejected.
                if (StringUtils.isBlank(columnName)) {
                    continue;
                }
                // Names reserved by the framework and names reserved by the database dialect are
                // both refused before the column is parsed.
                if (TableDefinitionUtils.isReserve(columnName)) {
                    throw new CattleException(String.format("数据定义文件'%s',数据表名称'%s'中字段名不能使用保留名'%s'", resourceDescription, getName(), columnName));
                }
                if (dialect.isReserve(columnName)) {
                    throw new CattleException(String.format("数据定义文件'%s',数据表名称'%s'中字段名不能使用数据库保留名'%s'", resourceDescription, getName(), columnName));
                }
                FileColumnDefinition column = new FileColumnDefinition();
                column.from(resourceDescription, getName(), columnName, columnElement);
                addColumn(column);
            }
        }
        // Also throws when the Columns element is absent or every column in it was skipped.
        if (CollectionUtils.isEmpty(getColumns())) {
            throw new CattleException(String.format("数据定义文件'%s',数据表名称'%s'中没有字段", resourceDescription, getName()));
        }

        Element indexesElement = tableElement.element("Indexes");
        if (indexesElement != null) {
            List<Element> indexElements = indexesElement.elements("Index");
            for (Element indexElement : indexElements) {
                String strColumns = indexElement.attributeValue("columns");
                // An index without a columns attribute is ignored.
                if (StringUtils.isBlank(strColumns)) {
                    continue;
                }
                FileIndexDefinition index = new FileIndexDefinition();
                index.from(resourceDescription, getName(), strColumns, indexElement);
                // Throws on unknown columns or when another index covers the same column sequence.
                addIndex(index);
            }
        }
    }
}
