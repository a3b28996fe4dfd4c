package org.ralmemex.db.definition;

/**
 * 字段定义信息
 *
 * @param jdbcTypeCode   数据库类型码
 * @param dataType       数据类型
 * @param attributes     附加属性
 * @param fullAttributes 完整附加属性
 */
public record ColumnDefinitionInformation(
        int jdbcTypeCode,
        String dataType,
        String attributes,
        String fullAttributes
) {
}
