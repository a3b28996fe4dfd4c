/*
 * Brings database tables in line with the expected structures, creating what is missing and
 * queuing DDL for what differs. The expected structures are the built-in config table, a sequence
 * table when the dialect has no native sequences, and every table that DefinitionService names.
 * checkTable is the hub. It reads TableInformation through the dialect in one transaction, then
 * either builds create-table, primary-key and index commands or runs four check methods that
 * append to a shared sqlCommands list. The list is then executed in a second transaction. Column
 * SQL text for both paths comes from getColumnDefinitionInformation, so a table created here
 * compares as equal on the next run.
 */
package org.ralmemex.db.services;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.ralmemex.db.DbProperties;
import org.ralmemex.db.definition.ColumnDefinitionInformation;
import org.ralmemex.db.definition.model.ColumnDefinition;
import org.ralmemex.db.definition.model.IndexColumnDefinition;
import org.ralmemex.db.definition.model.IndexDefinition;
import org.ralmemex.db.definition.model.TableDefinition;
import org.ralmemex.db.dialect.spi.Dialect;
import org.ralmemex.db.engine.Size;
import org.ralmemex.db.information.spi.ColumnInformation;
import org.ralmemex.db.information.spi.IndexColumnInformation;
import org.ralmemex.db.information.spi.IndexInformation;
import org.ralmemex.db.information.spi.PrimaryKeyInformation;
import org.ralmemex.db.information.spi.TableInformation;
import org.ralmemex.db.type.descriptor.java.JavaType;
import org.ralmemex.db.type.descriptor.jdbc.JdbcType;
import org.ralmemex.db.type.descriptor.sql.DdlType;
import org.ralmemex.db.type.spi.TypeConfiguration;
import org.ralmemex.exception.CattleException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.ListableBeanFactory;

/**
 * Spring calls afterPropertiesSet once the constructor-injected collaborators are in place, which
 * is the only entry point here besides calling checkTables directly.
 */
public class StructureService implements InitializingBean {
    private static final Logger logger = LoggerFactory.getLogger(StructureService.class);
    private final ListableBeanFactory beanFactory;
    private final Dialect dialect;
    private final TypeConfiguration typeConfiguration;
    private final TransactionService transactionService;
    private final DefinitionService definitionService;
    private final DbProperties dbProperties;

    private static final String CONFIG_TABLE_COMMENT = "系统配置";
    private static final String SEQUENCE_TABLE_COMMENT = "数据序列";
    /**
     * Generated index names carry this prefix. The cleanup loop in checkTableIndexes only drops
     * stored indexes that start with it.
     */
    private static final String INDEX_PREFIX = "IDX_";
    /**
     * Used only when the dialect names primary key constraints. The name is this prefix plus
     * getHashName of the table name, built the same way on create and on check.
     */
    private static final String PRIMARY_KEY_PREFIX = "PK_";

    public StructureService(ListableBeanFactory beanFactory, Dialect dialect,
                            TypeConfiguration typeConfiguration, TransactionService transactionService,
                            DefinitionService definitionService, DbProperties dbProperties) {
        this.beanFactory = beanFactory;
        this.dialect = dialect;
        this.typeConfiguration = typeConfiguration;
        this.transactionService = transactionService;
        this.definitionService = definitionService;
        this.dbProperties = dbProperties;
    }

    /**
     * Returns without doing anything when the dialect cannot read table metadata. Built-in tables
     * are checked before defined ones. Each checkTable executes its own commands, so a later
     * failure does not undo tables already changed.
     */
    public void checkTables() {
        if (!dialect.getInformationQuerySupport().supports()) {
            return;
        }

        logger.info("检查内置数据表开始");
        //检查系统内置数据表
        checkTable("S_CONFIG", CONFIG_TABLE_COMMENT, List.of(
                DefinitionService.CONFIG_NAME_COLUMN,
                DefinitionService.CONFIG_VALUE_COLUMN,
                DefinitionService.CREATE_TIME_COLUMN,
                DefinitionService.UPDATE_TIME_COLUMN,
                DefinitionService.VERSION_COLUMN
        ), "CONFIG_NAME", null);
        //检查默认序列表
        if (!dialect.getSequenceSupport().supports()) {
            // When the dialect has native sequences the sequence table is not checked at all; an
            // existing one is left alone.
            checkTable("S_SEQUENCE", SEQUENCE_TABLE_COMMENT, List.of(
                    DefinitionService.SEQUENCE_NAME_COLUMN,
                    DefinitionService.SEQUENCE_VALUE_COLUMN
            ), "SEQUENCE_NAME", null);
        }
        logger.info("检查内置数据表结束");

        logger.info("检查数据表开始");
        String[] tableNames = definitionService.getTableNames();
        Arrays.stream(tableNames).forEach(tableName -> {
            // A name without a definition throws CattleException, which stops the forEach. The
            // remaining tables are skipped, while those already processed keep their changes.
            if (!definitionService.existTable(tableName)) {
                throw new CattleException(String.format("表'%s'的数据定义不存在", tableName));
            }

            TableDefinition table = definitionService.getTable(tableName);

            // This order becomes the column order of CREATE TABLE: the key column first, then the
            // defined columns, then the three reserved columns. For existing tables the order only
            // decides the order of ADD COLUMN commands.
            List<ColumnDefinition> columns = new ArrayList<>();
            //添加主键ID
            columns.add(definitionService.getPrimaryKeyColumn(table.getPrimaryKeyType()));
            //添加定义的字段
            columns.addAll(table.getColumns());
            //添加预留的字段
            columns.addAll(List.of(
                    DefinitionService.CREATE_TIME_COLUMN,
                    DefinitionService.UPDATE_TIME_COLUMN,
                    DefinitionService.VERSION_COLUMN
            ));
            checkTable(table.getName(), table.getComment(), columns, "ID", table.getIndexes());
        });
        logger.info("检查数据表结束");
    }

    /**
     * Diffs one table and applies the result. primaryKeyColumn may be blank, and then
     * checkTablePrimaryKey does nothing; indexes may be null or empty.
     */
    private void checkTable(String tableName, String tableComment,
                            List<ColumnDefinition> columns, String primaryKeyColumn, List<IndexDefinition> indexes) {
        logger.info("检查数据表:" + tableName + (StringUtils.isNotBlank(tableComment) ? ("(" + tableComment + ")") : ""));
        List<String> sqlCommands = new ArrayList<>();
        // Metadata is read in one transaction call and the queued commands run in a separate one.
        // Nothing runs when no difference was found. The table is looked up under the upper-case
        // name that the DDL below creates it with.
        TableInformation table = transactionService.execute(context ->
                dialect.getInformationQuerySupport().getTable(context, tableName.toUpperCase()));
        // A null result means the table was not found. The create statement comes first because
        // the primary key and index commands that follow refer to the new table.
        if (table == null) {
            sqlCommands.addAll(getSqlCreateTableCommands(tableName, tableComment, columns));
            sqlCommands.add(getSqlCreatePrimaryKeyCommand(tableName, primaryKeyColumn));
            sqlCommands.addAll(getSqlCreateIndexCommands(tableName, indexes));
        } else {
            // The checks queue commands in this order. New columns are therefore added before any
            // primary key or index command that may reference them runs.
            checkTableComment(tableName, table.getComment(), tableComment, sqlCommands);
            checkTableColumns(tableName, table.getColumns(), columns, sqlCommands);
            checkTablePrimaryKey(tableName, table.getPrimaryKey(), primaryKeyColumn, sqlCommands);
            checkTableIndexes(tableName, table.getIndexes(), indexes, sqlCommands);
        }
        if (CollectionUtils.isNotEmpty(sqlCommands)) {
            transactionService.executeWithoutResult(context -> sqlCommands.forEach(context::execute));
        }
    }

    /**
     * Creates, recreates or drops indexes so stored IDX_ indexes match the definitions. For table
     * T_USER with columns name asc and age desc, columnBuffer is "NAME asc,AGE desc" and the key
     * is "name_age". The name is IDX_ plus getHashName("T_USER_name_age"). Sort order and
     * uniqueness are not part of the name. A change in either keeps the same name and is found by
     * the comparison below.
     */
    private void checkTableIndexes(String tableName, List<IndexInformation> indexes,
                                   List<IndexDefinition> definitionIndexes, List<String> sqlCommands) {
        List<String> indexNames = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(definitionIndexes)) {
            boolean supportsDescIndex = dialect.supportsDescIndex();
            for (IndexDefinition definitionIndex : definitionIndexes) {
                boolean supportsIndex = true;
                // Indexes with a desc column are skipped on dialects without descending indexes.
                // Their names are not added to indexNames either, so a stored IDX_ index with that
                // name is dropped by the cleanup loop.
                if (!supportsDescIndex) {
                    if (definitionIndex.getColumns().stream()
                            .anyMatch(column -> "desc".equalsIgnoreCase(column.getOrder()))) {
                        supportsIndex = false;
                    }
                }

                if (supportsIndex) {
                    StringBuilder columnKeyBuffer = new StringBuilder();
                    StringBuilder columnBuffer = new StringBuilder();
                    for (IndexColumnDefinition indexColumn : definitionIndex.getColumns()) {
                        if (!columnBuffer.isEmpty()) {
                            columnBuffer.append(',');
                            columnKeyBuffer.append("_");
                        }
                        columnBuffer
                                .append(indexColumn.getColumnName().toUpperCase())
                                .append(' ')
                                .append(indexColumn.getOrder());
                        columnKeyBuffer.append(indexColumn.getColumnName().toLowerCase());
                    }

                    String indexName = INDEX_PREFIX + org.ralmemex.utils.auxiliary.StringUtils
                            .getHashName(tableName + "_" + columnKeyBuffer);
                    boolean add = false, drop = false;
                    // Looks up the stored index by the derived name, ignoring case, so a name the
                    // database reports in another case still matches.
                    IndexInformation index = CollectionUtils.isNotEmpty(indexes)
                            ? indexes.stream().filter(item -> item.getName().equalsIgnoreCase(indexName))
                            .findFirst().orElse(null) : null;
                    if (index != null) {
                        // Stored columns are rebuilt into the same "COLUMN order" text and
                        // compared ignoring case. Column order matters: a,b against b,a counts as
                        // different.
                        if (definitionIndex.isUnique() == index.isUnique()) {
                            StringBuilder storageColumnBuffer = new StringBuilder();
                            for (IndexColumnInformation indexColumn : index.getColumns()) {
                                if (!storageColumnBuffer.isEmpty()) {
                                    storageColumnBuffer.append(',');
                                }
                                storageColumnBuffer.append(indexColumn.getName().toUpperCase())
                                        .append(' ')
                                        .append(indexColumn.getAscOrDesc());
                            }
                            if (!org.ralmemex.utils.auxiliary.StringUtils.equalsIgnoreCase(
                                    storageColumnBuffer.toString(), columnBuffer.toString())) {
                                drop = true;
                            }
                        } else {
                            drop = true;
                        }

                        // A changed index cannot be altered in place. Drop is always paired with
                        // add, and the drop command is queued before the create.
                        if (drop) {
                            add = true;
                        }
                    } else {
                        add = true;
                    }

                    if (drop) {
                        sqlCommands.add(dialect.getDropIndexCommand(tableName.toUpperCase(), indexName));
                    }

                    if (add) {
                        sqlCommands.add("create " +
                                (definitionIndex.isUnique() ? "unique " : "") +
                                "index " + indexName +
                                " on " + tableName.toUpperCase() +
                                " (" + columnBuffer + ")");
                    }

                    // Recorded even when nothing changed, so the cleanup loop below keeps this
                    // index.
                    indexNames.add(indexName);
                }
            }
        }

        // Any stored index whose name starts with IDX_ and is not among the expected names is
        // dropped. Names are matched ignoring case, as above. Indexes without the prefix are never
        // touched.
        if (CollectionUtils.isNotEmpty(indexes)) {
            for (IndexInformation index : indexes) {
                if (indexNames.stream().noneMatch(index.getName()::equalsIgnoreCase)
                        && index.getName().startsWith(INDEX_PREFIX)) {
                    sqlCommands.add(dialect.getDropIndexCommand(tableName.toUpperCase(), index.getName()));
                }
            }
        }
    }

    /**
     * Checks the primary key against primaryKeyColumn. When the dialect names constraints, a
     * stored key with another name is dropped and re-added under the PK_ name. Otherwise the
     * stored key must have exactly one column equal to primaryKeyColumn, ignoring case. The drop
     * uses the stored constraint name, while the add uses the derived name, or null when the
     * dialect does not use names.
     */
    private void checkTablePrimaryKey(String tableName, PrimaryKeyInformation primaryKey,
                                      String primaryKeyColumn, List<String> sqlCommands) {
        if (StringUtils.isNotBlank(primaryKeyColumn)) {
            boolean drop = false, add = false;
            String primaryKeyName = null;
            if (primaryKey != null) {
                if (dialect.usePrimaryKeyConstraintName()) {
                    primaryKeyName = PRIMARY_KEY_PREFIX
                            + org.ralmemex.utils.auxiliary.StringUtils.getHashName(tableName);
                    if (!org.ralmemex.utils.auxiliary.StringUtils.equalsIgnoreCase(primaryKey.getName(),
                            primaryKeyName)) {
                        drop = true;
                    }
                }

                if (!drop) {
                    // A stored key that reports no columns is left in place. Otherwise it must be
                    // exactly one column equal to primaryKeyColumn, ignoring case.
                    if (CollectionUtils.isNotEmpty(primaryKey.getColumns())) {
                        if (primaryKey.getColumns().size() != 1 ||
                                !org.ralmemex.utils.auxiliary.StringUtils.equalsIgnoreCase(
                                        primaryKey.getColumns().get(0).getName(), primaryKeyColumn)) {
                            drop = true;
                        }
                    }
                }

                if (drop) {
                    add = true;
                }
            } else {
                // No stored key: only an add is queued, using the same name rule as
                // getSqlCreatePrimaryKeyCommand.
                if (dialect.usePrimaryKeyConstraintName()) {
                    primaryKeyName = PRIMARY_KEY_PREFIX
                            + org.ralmemex.utils.auxiliary.StringUtils.getHashName(tableName);
                }
                add = true;
            }

            if (drop) {
                sqlCommands.add(dialect.getAlterTableString(tableName.toUpperCase()) +
                        dialect.getDropPrimaryKeyConstraintString(primaryKey.getName()));
            }

            if (add) {
                sqlCommands.add(dialect.getAlterTableString(tableName.toUpperCase()) +
                        dialect.getAddPrimaryKeyConstraintString(primaryKeyName) + "(" + primaryKeyColumn.toUpperCase() + ")");
            }
        }
    }

    /**
     * Matches each defined column to a stored column by name, ignoring case. Stored columns with
     * no definition are never dropped. A type change is acted on only when two tests both find a
     * difference. The first is a plain text comparison of "dataType attributes", ignoring case.
     * The second is dialect.equalsColumn, which can still treat differing text as equal.
     */
    private void checkTableColumns(String tableName, List<ColumnInformation> columns,
                                   List<ColumnDefinition> definitionColumns, List<String> sqlCommands) {
        for (ColumnDefinition definitionColumn : definitionColumns) {
            final ColumnInformation information = columns.stream().filter(item ->
                    item.getName().equalsIgnoreCase(definitionColumn.getName())).findFirst().orElse(null);
            final ColumnDefinitionInformation definitionInformation = getColumnDefinitionInformation(definitionColumn);
            if (information != null) {
                if (!org.ralmemex.utils.auxiliary.StringUtils.equalsIgnoreCase(
                        (definitionInformation.dataType() + " " + definitionInformation.attributes()),
                        (information.getDataType() + " " + information.getAttributes()))) {
                    if (!dialect.equalsColumn(information, definitionInformation)) {
                        // Without ALTER COLUMN support a changed column only produces a warning
                        // and no command, so the difference is reported again on every run.
                        if (!dialect.supportsAlterColumnType()) {
                            logger.warn("表{}中的列{}定义已经发生变化", tableName, definitionColumn.getName());
                        } else {
                            // Receives both the stored and the defined type with fullAttributes,
                            // so the dialect can build the commands it needs, possibly several or
                            // none.
                            final List<String> alterColumnCommands = dialect.getAlterColumnCommands(tableName.toUpperCase(),
                                    definitionColumn.getName().toUpperCase(),
                                    information.getDataType(), information.getFullAttributes(),
                                    definitionInformation.dataType(), definitionInformation.fullAttributes());
                            if (CollectionUtils.isNotEmpty(alterColumnCommands)) {
                                sqlCommands.addAll(alterColumnCommands);
                            }
                        }
                    }
                }
                // Comment text is compared case-sensitively. The column is re-commented only on
                // dialects with COMMENT ON.
                if (dialect.supportsCommentOn() &&
                        !org.ralmemex.utils.auxiliary.StringUtils.equals(information.getComment(),
                                definitionColumn.getComment())) {
                    sqlCommands.add("comment on column " +
                            tableName.toUpperCase() + "." +
                            definitionColumn.getName().toUpperCase() +
                            " is '" + definitionColumn.getComment() + "'");
                }
            } else {
                // A missing column is added with the same dataType and attributes text that CREATE
                // TABLE would use.
                sqlCommands.add(dialect.getAlterTableString(tableName.toUpperCase()) +
                        " " + dialect.getAddColumnString() + " " + definitionColumn.getName().toUpperCase() +
                        " " + definitionInformation.dataType() +
                        " " + definitionInformation.attributes());
            }
        }
    }

    /**
     * Compares the stored and defined table comments case-sensitively. When they differ, it uses
     * COMMENT ON where supported and otherwise the ALTER TABLE ... comment= form.
     */
    private void checkTableComment(String tableName, String storedTableComment, String tableComment,
                                   List<String> sqlCommands) {
        if (!org.ralmemex.utils.auxiliary.StringUtils.equals(storedTableComment, tableComment)) {
            if (dialect.supportsCommentOn()) {
                sqlCommands.add("comment on table " + tableName.toUpperCase() + " is '" + tableComment + "'");
            } else {
                sqlCommands.add(dialect.getAlterTableString(tableName.toUpperCase()) +
                        " comment='" + tableComment + "'");
            }
        }
    }

    /**
     * Uses the same name rule as checkTablePrimaryKey, so a key created here passes the name check
     * on later runs.
     */
    private String getSqlCreatePrimaryKeyCommand(String tableName, String primaryKeyColumn) {
        final StringBuffer createPrimaryKey = new StringBuffer(dialect.getAlterTableString(tableName.toUpperCase()));
        createPrimaryKey.append(dialect.getAddPrimaryKeyConstraintString(dialect.usePrimaryKeyConstraintName()
                ? (PRIMARY_KEY_PREFIX + org.ralmemex.utils.auxiliary.StringUtils.getHashName(tableName))
                : null));
        createPrimaryKey.append('(').append(primaryKeyColumn.toUpperCase()).append(')');
        return createPrimaryKey.toString();
    }

    /**
     * 获取创建索引sql命令
     *
     * @param tableName         表名称
     * @param definitionIndexes 索引
     * @return SQL命令
     */
    private List<String> getSqlCreateIndexCommands(String tableName, List<IndexDefinition> definitionIndexes) {
        List<String> sqlCommands = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(definitionIndexes)) {
            boolean supportsDescIndex = dialect.supportsDescIndex();
            for (IndexDefinition definitionIndex : definitionIndexes) {
                boolean supportsIndex = true;
                if (!supportsDescIndex) {
                    if (definitionIndex.getColumns().stream()
                            .anyMatch(column -> "desc".equalsIgnoreCase(column.getOrder()))) {
                        supportsIndex = false;
                    }
                }

                if (supportsIndex) {
                    StringBuilder columnKeyBuffer = new StringBuilder();
                    StringBuilder columnBuffer = new StringBuilder();
                    // Builds the name and column list exactly as checkTableIndexes does. On the
                    // next run the derived name and the stored column text then match the
                    // definition, and no drop is queued.
                    for (IndexColumnDefinition indexColumn : definitionIndex.getColumns()) {
                        if (!columnBuffer.isEmpty()) {
                            columnBuffer.append(',');
                            columnKeyBuffer.append("_");
                        }
                        columnBuffer
                                .append(indexColumn.getColumnName().toUpperCase())
                                .append(' ')
                                .append(indexColumn.getOrder());
                        columnKeyBuffer.append(indexColumn.getColumnName().toLowerCase());
                    }
                    final StringBuilder buffer = new StringBuilder();
                    buffer.append("create " + (definitionIndex.isUnique() ? "unique " : ""))
                            .append("index ")
                            .append(INDEX_PREFIX + org.ralmemex.utils.auxiliary.StringUtils
                                    .getHashName(tableName + "_" + columnKeyBuffer));
                    buffer.append(" on ")
                            .append(tableName.toUpperCase())
                            .append(" (")
                            .append(columnBuffer);
                    buffer.append(')');
                    sqlCommands.add(buffer.toString());
                }
            }
        }
        return sqlCommands;
    }

    /**
     * 获取创建表sql命令
     *
     * @param tableName    表名称
     * @param tableComment 表注释
     * @param columns      字段定义
     * @return SQL命令
     */
    private List<String> getSqlCreateTableCommands(String tableName, String tableComment,
                                                   List<ColumnDefinition> columns) {
        // Columns are joined with commas and no spaces. The optional table comment clause and the
        // dialect's table type suffix follow the closing parenthesis, in that order.
        final StringBuffer createTable = new StringBuffer(dialect.getCreateTableCommand())
                .append(' ')
                .append(tableName.toUpperCase())
                .append(" (");
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) {
                createTable.append(",");
            }
            appendColumn(createTable, columns.get(i));
        }
        createTable.append(')');

        if (StringUtils.isNotBlank(tableComment)) {
            createTable.append(dialect.getTableComment(tableComment));
        }
        createTable.append(dialect.getTableTypeString());

        List<String> sqlCommands = new ArrayList<>();
        sqlCommands.add(createTable.toString());
        // The comment statements are queued after CREATE TABLE because they refer to the new
        // table.
        applyComments(tableName, tableComment, columns, sqlCommands);
        return sqlCommands;
    }

    /**
     * 产生注释SQL
     *
     * @param tableName    表名称
     * @param tableComment 表注释
     * @param columns      字段列表
     * @param sqlCommands  SQL命令
     */
    private void applyComments(String tableName, String tableComment,
                               List<ColumnDefinition> columns, List<String> sqlCommands) {
        // On dialects without COMMENT ON nothing is added here. Comments then come only from
        // getTableComment and the getColumnComment text placed into the column attributes.
        if (dialect.supportsCommentOn()) {
            if (StringUtils.isNotBlank(tableComment)) {
                sqlCommands.add("comment on table " +
                        tableName.toUpperCase() + " is '" + tableComment + "'");
            }

            for (ColumnDefinition column : columns) {
                if (StringUtils.isNotBlank(column.getComment())) {
                    sqlCommands.add("comment on column " +
                            tableName.toUpperCase() + "." +
                            column.getName().toUpperCase() +
                            " is '" + column.getComment() + "'");
                }
            }
        }
    }

    /**
     * Writes "NAME dataType attributes" with no separator before or after;
     * getSqlCreateTableCommands supplies the commas.
     */
    private void appendColumn(StringBuffer statement, ColumnDefinition column) {
        ColumnDefinitionInformation definitionInformation = getColumnDefinitionInformation(column);

        statement
                .append(column.getName().toUpperCase())
                .append(' ')
                .append(definitionInformation.dataType())
                .append(' ')
                .append(definitionInformation.attributes());
    }

    /**
     * Turns a column definition into DDL text. The JDBC type code selects a JdbcType, which
     * recommends a JavaType from the length and scale. The dialect's size strategy resolves a Size
     * from those, and the DdlType for the JDBC type's DDL code renders the type name. attributes
     * uses the dialect's null string for nullable columns, while fullAttributes always uses "
     * null". Both get the column comment appended and are trimmed. attributes feeds CREATE TABLE
     * and the text comparison; fullAttributes feeds the alter commands.
     */
    private ColumnDefinitionInformation getColumnDefinitionInformation(ColumnDefinition definition) {
        final int jdbcTypeCode = definition.getType().getJdbcTypeCode();
        final JdbcType jdbcType = typeConfiguration.getJdbcTypeRegistry().getDescriptor(jdbcTypeCode);
        final JavaType javaType = jdbcType.getRecommendedJavaType(beanFactory,
                typeConfiguration, definition.getLength(), definition.getScale());
        final Size size = dialect.getSizeStrategy().resolveSize(jdbcType, javaType, definition.getLength(),
                definition.getScale());

        final DdlType ddlType = typeConfiguration.getDdlTypeRegistry().getDescriptor(jdbcType.getDdlTypeCode());
        final String dataType = ddlType.getTypeName(size);
        String attributes = definition.isAllowNull() ? dialect.getNullColumnString(dataType) : " not null";
        String fullAttributes = definition.isAllowNull() ? " null" : " not null";
        if (StringUtils.isNotBlank(definition.getComment())) {
            final String columnComment = dialect.getColumnComment(definition.getComment());
            attributes = attributes + columnComment;
            fullAttributes = fullAttributes + columnComment;
        }
        // The stored code is the one reported by the resolved JdbcType, not necessarily the
        // definition's own code.
        return new ColumnDefinitionInformation(jdbcType.getJdbcTypeCode(),
                StringUtils.trim(dataType), StringUtils.trim(attributes), StringUtils.trim(fullAttributes));
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Structures are checked at startup only when the generate property is set and the dialect
        // can read metadata; otherwise the database is not touched.
        if (dbProperties.isGenerate()) {
            if (dialect.getInformationQuerySupport().supports()) {
                checkTables();
            }
        }
    }
}
