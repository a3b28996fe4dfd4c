/*
 * Static helpers for reading table definitions from dom4j XML elements: one tests a column name
 * against the reserved names, the other decides whether a table element applies to the active
 * Spring profiles.
 */
package org.ralmemex.db.definition.parser;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;
import org.springframework.core.env.Environment;
import org.springframework.core.env.Profiles;

/**
 * 数据表定义工具类
 *
 */
public class TableDefinitionUtils {

    /**
     * 框架为每个表添加的字段名
     */
    private static final Set<String> RESERVE_NAMES = Set.of("ID", "CREATE_TIME", "UPDATE_TIME", "VERSION");

    /**
     * 是否框架保留的字段名（忽略大小写）
     */
    public static boolean isReserve(String name) {
        // Uppercasing first makes "id" and "Id" match; a null name returns false.
        return name != null && RESERVE_NAMES.contains(name.toUpperCase());
    }

    /**
     * 是否读取该表：有profile属性时仅在环境接受该profile时读取
     */
    public static boolean allowTable(Environment environment, Element tableElement) {
        String profile = tableElement.attributeValue("profile");
        // A missing or blank profile means the table is always read; otherwise the value goes
        // through Profiles.of, so expressions such as "!prod" also work.
        return StringUtils.isBlank(profile) || environment.acceptsProfiles(Profiles.of(profile));
    }
}
