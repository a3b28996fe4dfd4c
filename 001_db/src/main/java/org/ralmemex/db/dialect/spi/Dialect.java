package org.ralmemex.db.dialect.spi;

import java.util.List;

import org.ralmemex.db.definition.ColumnDefinitionInformation;
import org.ralmemex.db.dialect.Database;
import org.ralmemex.db.engine.Size;
import org.ralmemex.db.information.spi.ColumnInformation;
import org.ralmemex.db.information.spi.InformationQuerySupport;
import org.ralmemex.db.sequence.spi.SequenceSupport;
import org.ralmemex.db.type.descriptor.java.JavaType;
import org.ralmemex.db.type.descriptor.jdbc.JdbcType;
import org.springframework.beans.factory.InitializingBean;

/**
 * 数据库方言
 */
public interface Dialect extends InitializingBean {

    /** 数据库类型 */
    Database getType();

    /** 数据库版本，未知时为null */
    DatabaseVersion getVersion();

    /** 是否数据库保留字（忽略大小写） */
    boolean isReserve(String name);

    /** 表信息查询支持 */
    InformationQuerySupport getInformationQuerySupport();

    /** 序列支持 */
    SequenceSupport getSequenceSupport();

    /** 字段大小策略 */
    SizeStrategy getSizeStrategy();

    /**
     * 根据结果集的字段类型获取JDBC类型描述
     *
     * @param columnTypeName 类型名称
     * @param jdbcTypeCode   类型码
     * @param length         长度（精度）
     * @param scale          小数位数
     * @return JDBC类型描述
     */
    JdbcType resolveSqlTypeDescriptor(String columnTypeName, int jdbcTypeCode, int length, int scale);

    /** 建表命令 */
    String getCreateTableCommand();

    /** 建表语句后的表注释子句 */
    String getTableComment(String comment);

    /** 建表语句后的表类型子句 */
    String getTableTypeString();

    /** 允许为空的字段的属性文本 */
    String getNullColumnString(String dataType);

    /** 字段定义中的注释子句 */
    String getColumnComment(String comment);

    /** 是否以 comment on 语句设置注释 */
    boolean supportsCommentOn();

    /** alter table 语句开头 */
    String getAlterTableString(String tableName);

    /** 新增字段关键字 */
    String getAddColumnString();

    /** 是否使用主键约束名 */
    boolean usePrimaryKeyConstraintName();

    /** 新增主键子句，后接 (字段) */
    String getAddPrimaryKeyConstraintString(String constraintName);

    /** 删除主键子句 */
    String getDropPrimaryKeyConstraintString(String constraintName);

    /** 是否支持降序索引 */
    boolean supportsDescIndex();

    /** 删除索引命令 */
    String getDropIndexCommand(String tableName, String indexName);

    /** 是否支持修改字段类型 */
    boolean supportsAlterColumnType();

    /**
     * 修改字段的命令
     *
     * @param tableName                  表名
     * @param columnName                 字段名
     * @param columnDataType             已存储的数据类型
     * @param columnAttributes           已存储的完整属性
     * @param columnDataTypeDefinition   定义的数据类型
     * @param columnAttributesDefinition 定义的完整属性
     * @return 命令，无变化时为空
     */
    List<String> getAlterColumnCommands(String tableName, String columnName,
                                        String columnDataType, String columnAttributes,
                                        String columnDataTypeDefinition, String columnAttributesDefinition);

    /**
     * 文本不同的已存储字段与定义是否仍然相同
     */
    boolean equalsColumn(ColumnInformation information, ColumnDefinitionInformation definitionInformation);

    /**
     * 字段大小策略
     */
    interface SizeStrategy {

        /**
         * 补全定义未给出的大小
         *
         * @param jdbcType JDBC类型
         * @param javaType Java类型
         * @param length   定义的长度（数值为精度，时间为小数秒位数）
         * @param scale    定义的小数位数
         * @return 大小
         */
        Size resolveSize(JdbcType jdbcType, JavaType javaType, Integer length, Integer scale);
    }
}
