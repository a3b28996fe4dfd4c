/*
 * Loads every table definition once, in the constructor, by letting FileTableDefinitionParser fill
 * the tables map using the environment, a wrapped resource loader and the dialect. Lookups
 * lowercase the requested name before reading the map, so case does not matter, while
 * getTableNames returns the names as each definition holds them, in parsing order. Static column
 * definitions describe the built-in columns, and the primary key column is picked by key type.
 */
package org.ralmemex.db.services;

import java.util.LinkedHashMap;
import java.util.Map;

import org.ralmemex.aop.resource.ResourceLoaderEnhancer;
import org.ralmemex.db.definition.model.ColumnDefinition;
import org.ralmemex.db.definition.model.PrimaryKeyType;
import org.ralmemex.db.definition.model.TableDefinition;
import org.ralmemex.db.definition.parser.file.FileTableDefinitionParser;
import org.ralmemex.db.dialect.spi.Dialect;
import org.ralmemex.db.type.UserDataTypes;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ResourceLoader;

/**
 * 数据定义服务：启动时一次读取全部数据表定义文件，并给出框架内置的字段定义
 *
 */
public class DefinitionService {

    /**
     * CONFIG_NAME and SEQUENCE_NAME are the not-null 128-character key columns, while value, time
     * and version columns allow null; DateTime, Integer and Long columns pass a null length, so no
     * size is given in the definition.
     */
    public static final ColumnDefinition CONFIG_NAME_COLUMN = column("CONFIG_NAME", UserDataTypes.String, 128, false, "配置名称");
    public static final ColumnDefinition CONFIG_VALUE_COLUMN = column("CONFIG_VALUE", UserDataTypes.String, 2000, true, "配置值");
    public static final ColumnDefinition CREATE_TIME_COLUMN = column("CREATE_TIME", UserDataTypes.DateTime, null, true, "创建时间");
    public static final ColumnDefinition UPDATE_TIME_COLUMN = column("UPDATE_TIME", UserDataTypes.DateTime, null, true, "更新时间");
    public static final ColumnDefinition VERSION_COLUMN = column("VERSION", UserDataTypes.Integer, null, true, "版本");
    public static final ColumnDefinition SEQUENCE_NAME_COLUMN = column("SEQUENCE_NAME", UserDataTypes.String, 128, false, "序列名称");
    public static final ColumnDefinition SEQUENCE_VALUE_COLUMN = column("SEQUENCE_VALUE", UserDataTypes.Long, null, true, "序列值");

    private static final ColumnDefinition UUID_PRIMARY_KEY_COLUMN = column("ID", UserDataTypes.String, 36, false, "主键");
    private static final ColumnDefinition AUTO_INCREMENT_PRIMARY_KEY_COLUMN = column("ID", UserDataTypes.Long, null, false, "主键");

    /**
     * 数据表定义，键为小写的表名
     */
    private final Map<String, TableDefinition> tables = new LinkedHashMap<>();

    public DefinitionService(Environment environment, ResourceLoader resourceLoader, Dialect dialect) {
        // The parser writes straight into the tables field, so the map is full before any lookup
        // method can be called on this instance.
        new FileTableDefinitionParser().parser(environment, new ResourceLoaderEnhancer(resourceLoader), dialect, tables);
    }

    /**
     * 获取全部表名
     */
    public String[] getTableNames() {
        return tables.values().stream().map(TableDefinition::getName).toArray(String[]::new);
    }

    /**
     * 表定义是否存在（忽略大小写）
     */
    public boolean existTable(String tableName) {
        // The name must not be null, since toLowerCase is called on it directly.
        return tables.containsKey(tableName.toLowerCase());
    }

    /**
     * 获取表定义（忽略大小写），不存在时为null
     */
    public TableDefinition getTable(String tableName) {
        return tables.get(tableName.toLowerCase());
    }

    /**
     * 获取主键字段ID的定义：UUID为36位字符串，AutoIncrement为长整数
     */
    public ColumnDefinition getPrimaryKeyColumn(PrimaryKeyType primaryKeyType) {
        // Any type other than AutoIncrement, including null, gets the 36-character string key;
        // both shared definitions are named ID and do not allow null.
        return primaryKeyType == PrimaryKeyType.AutoIncrement ? AUTO_INCREMENT_PRIMARY_KEY_COLUMN : UUID_PRIMARY_KEY_COLUMN;
    }

    /**
     * Sets only name, type, length, nullability and comment; every other ColumnDefinition property
     * keeps its default value.
     */
    private static ColumnDefinition column(String name, UserDataTypes type, Integer length, boolean allowNull,
                                           String comment) {
        ColumnDefinition column = new ColumnDefinition();
        column.setName(name);
        column.setType(type);
        column.setLength(length);
        column.setAllowNull(allowNull);
        column.setComment(comment);
        return column;
    }
}
