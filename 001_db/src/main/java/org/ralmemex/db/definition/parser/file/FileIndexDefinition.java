/*
 * Parses an index element's columns attribute, a comma list of name or name:order entries, into
 * index columns; for example, "code:desc, name" gives code descending, then name ascending.
 */
package org.ralmemex.db.definition.parser.file;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.ralmemex.db.definition.model.IndexColumnDefinition;
import org.ralmemex.db.definition.model.IndexDefinition;
import org.ralmemex.exception.CattleException;
import org.dom4j.Element;

/**
 * 文件索引定义
 *
 */
public class FileIndexDefinition extends IndexDefinition {

    public void from(String resourceDescription, String tableName, String strColumns, Element indexElement) {

        String strUnique = indexElement.attributeValue("unique");
        // A missing unique attribute gives false.
        setUnique(BooleanUtils.toBoolean(strUnique));
        String[] columnsArray = strColumns.split(",");
        for (int i = 0; i < columnsArray.length; i++) {
            // Empty entries, such as those left by a trailing comma, are skipped.
            if (StringUtils.isBlank(columnsArray[i])) {
                continue;
            }
            String[] columnArray = columnsArray[i].split(":");
            // An entry such as ":desc" splits into an empty first part and throws here.
            if (ArrayUtils.isEmpty(columnArray) || StringUtils.isBlank(columnArray[0])) {
                throw new CattleException(String.format("数据定义文件'%s',数据表名称'%s'的索引字段为空", resourceDescription, tableName));
            }
            String column = columnArray[0].trim();
            String order = "asc";
            // Order defaults to asc; it is set only when the entry splits into exactly two parts
            // with a nonblank second part, and only asc or desc in any case is accepted, stored
            // lowercased.
            if (columnArray.length == 2 && StringUtils.isNotBlank(columnArray[1])) {
                String ascOrDesc = columnArray[1].trim();
                if (!("asc".equalsIgnoreCase(ascOrDesc) || "desc".equalsIgnoreCase(ascOrDesc))) {
                    throw new CattleException(String.format("数据定义文件'%s',数据表名称'%s'的索引字段升降序关键字'%s'无效", resourceDescription, tableName, ascOrDesc));
                }
                order = ascOrDesc.toLowerCase();
            }
            // A name repeated in the list throws inside addIndexColumn.
            addIndexColumn(new IndexColumnDefinition(column, order));
        }
    }
}
