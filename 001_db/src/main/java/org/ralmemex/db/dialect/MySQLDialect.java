/*
 * Replaces the base DDL names where MySQL differs, writes comments inline, uses unnamed primary
 * keys and MySQL's drop-index syntax, and supports changing a column in place. Information queries
 * go through a MySqlInformationQuerySupport created with this dialect. equalsColumn and
 * getAlterColumnCommands both compare a column's reported type and attributes with its definition,
 * ignoring case; equalsColumn also removes a reported character set.
 */
package org.ralmemex.db.dialect;

import java.sql.Types;
import java.util.List;

import org.ralmemex.db.definition.ColumnDefinitionInformation;
import org.ralmemex.db.engine.spi.DialectResolutionInfo;
import org.ralmemex.db.information.MySqlInformationQuerySupport;
import org.ralmemex.db.information.spi.ColumnInformation;
import org.ralmemex.db.information.spi.InformationQuerySupport;
import org.ralmemex.db.type.spi.TypeConfiguration;
import org.ralmemex.utils.auxiliary.StringUtils;
import org.springframework.beans.factory.ListableBeanFactory;

/**
 * MySQL Dialect (MySQL and MariaDB)
 * <p>
 * Column types are the ones INFORMATION_SCHEMA reports back, and comments stand inline in the
 * column and table definitions.
 */
class MySQLDialect extends BaseDialect<MySQLDialect> {

    /**
     * The character set INFORMATION_SCHEMA adds to a text column's data type.
     */
    private static final String CHARACTER_SET_PATTERN = "(?i)\\s+character set \\w+";

    /**
     * Field initializers run after BaseDialect's constructor returns, so this object does not yet
     * exist while the base constructor registers keywords.
     */
    private final InformationQuerySupport informationQuerySupport = new MySqlInformationQuerySupport(this);

    public MySQLDialect(ListableBeanFactory beanFactory,
                        TypeConfiguration typeConfiguration,
                        DialectResolutionInfo info) {
        super(beanFactory, typeConfiguration, info);
    }

    @Override
    public Database getType() {
        return Database.MySQL;
    }

    @Override
    protected String columnType(int sqlTypeCode) {
        return switch (sqlTypeCode) {
            // Booleans are declared as bit.
            case Types.BOOLEAN -> "bit";
            case Types.DOUBLE -> "double";
            case Types.NUMERIC, Types.DECIMAL -> "decimal($l,$s)";
            // All long and large-object text types become longtext rather than the base
            // varchar($l) or clob.
            case Types.LONGVARCHAR, Types.LONGNVARCHAR, Types.CLOB, Types.NCLOB -> "longtext";
            case Types.LONGVARBINARY, Types.BLOB -> "longblob";
            case Types.TIME -> "time($l)";
            // Timestamps become datetime with fractional digits, for example datetime(6) with the
            // default precision.
            case Types.TIMESTAMP -> "datetime($l)";
            default -> super.columnType(sqlTypeCode);
        };
    }

    @Override
    public InformationQuerySupport getInformationQuerySupport() {
        return informationQuerySupport;
    }

    @Override
    public String getTableComment(String comment) {
        // Single quotes are doubled, so the comment it's becomes comment='it''s'.
        return " comment='" + comment.replace("'", "''") + "'";
    }

    @Override
    public String getColumnComment(String comment) {
        // Same quoting for columns, but in the form comment '...' without an equals sign.
        return " comment '" + comment.replace("'", "''") + "'";
    }

    @Override
    public boolean usePrimaryKeyConstraintName() {
        // MySQL's primary key clauses carry no name, so constraintName is ignored in both the add
        // and drop strings.
        return false;
    }

    @Override
    public String getAddPrimaryKeyConstraintString(String constraintName) {
        return " add primary key ";
    }

    @Override
    public String getDropPrimaryKeyConstraintString(String constraintName) {
        return " drop primary key";
    }

    @Override
    public String getDropIndexCommand(String tableName, String indexName) {
        // The index is named together with its table, for example "drop index idx_a on t".
        return "drop index " + indexName + " on " + tableName;
    }

    @Override
    public boolean supportsAlterColumnType() {
        return true;
    }

    @Override
    public List<String> getAlterColumnCommands(String tableName, String columnName, String columnDataType, String columnAttributes, String columnDataTypeDefinition, String columnAttributesDefinition) {
        // One "modify column" statement carries the type, nullability and comment together.
        if (StringUtils.equalsIgnoreCase(columnDataType, columnDataTypeDefinition)
                && StringUtils.equalsIgnoreCase(columnAttributes, columnAttributesDefinition)) {
            // No statement when both type and attributes already match, ignoring case, for example
            // INT against int.
            return List.of();
        }
        // Example: table t, column c, target varchar(50) with not null gives "alter table t modify
        // column c varchar(50) not null".
        return List.of(getAlterTableString(tableName) + " modify column " + columnName + " "
                + columnDataTypeDefinition + " " + columnAttributesDefinition);
    }

    /**
     * Equal when only the character set that MariaDB and MySQL report for text columns differs.
     */
    @Override
    public boolean equalsColumn(ColumnInformation information, ColumnDefinitionInformation definitionInformation) {
        // The character set is stripped only from the reported type: "varchar(50) character set
        // utf8mb4" becomes "varchar(50)". Type and attributes are then joined with a space on both
        // sides and compared ignoring case.
        return StringUtils.equalsIgnoreCase(
                information.getDataType().replaceAll(CHARACTER_SET_PATTERN, "") + " " + information.getAttributes(),
                definitionInformation.dataType() + " " + definitionInformation.attributes());
    }
}
