/*
 * Fills a column definition from one XML Column element, checking its type against UserDataTypes
 * and throwing with the file and table names on bad input.
 */
package org.ralmemex.db.definition.parser.file;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.ralmemex.db.definition.model.ColumnDefinition;
import org.ralmemex.db.type.UserDataTypes;
import org.ralmemex.exception.CattleException;
import org.ralmemex.utils.auxiliary.NumberUtils;
import org.dom4j.Element;

/**
 * 文件字段定义
 *
 */
public class FileColumnDefinition extends ColumnDefinition {

    /**
     * The name comes from the caller, which has already checked it for blank and reserved values;
     * the element's own attributes give the rest.
     */
    public void from(String resourceDescription, String tableName, String name, Element columnElement) {
        setName(name);

        String strType = columnElement.attributeValue("type");
        if (StringUtils.isBlank(strType)) {
            throw new CattleException(String.format("数据定义文件'%s',数据表名称'%s'中字段'%s'的数据类型为空", resourceDescription, tableName, name));
        }
        // Matching is by exact, case-sensitive enum constant name.
        if (!EnumUtils.isValidEnum(UserDataTypes.class, strType)) {
            throw new CattleException(String.format("数据定义文件'%s',数据表名称'%s'中字段'%s'的数据类型'%s'无效", resourceDescription, tableName, name, strType));
        }
        setType(EnumUtils.getEnum(UserDataTypes.class, strType));
        setComment(columnElement.attributeValue("comment", ""));
        setLength(NumberUtils.toInteger(columnElement.attributeValue("length")));
        setScale(NumberUtils.toInteger(columnElement.attributeValue("scale")));
        String strAllowNull = columnElement.attributeValue("allowNull");
        // A missing or blank allowNull means nullable; otherwise only values that BooleanUtils
        // treats as true, such as "true" or "yes", make the column nullable, so "no" or a typo
        // gives false.
        setAllowNull(StringUtils.isNotBlank(strAllowNull) ? BooleanUtils.toBoolean(strAllowNull) : true);
    }
}
