/*
 * Abstract base for dialects, providing generic defaults that concrete dialects override one at a
 * time. The constructor records the version from the resolution info and fills a case-insensitive
 * keyword set from the driver's comma-separated list plus a default list. It warns when the
 * version is below getMinimumSupportedVersion. afterPropertiesSet calls contributeTypes, which
 * fills the shared TypeConfiguration with a JdbcType and a DdlType (named by columnType) for each
 * standard code, so a subclass's columnType override decides the DDL names. getSizeStrategy
 * exposes resolveSize for missing sizes; the remaining methods return SQL fragments and capability
 * flags.
 */
package org.ralmemex.db.dialect;

import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.ralmemex.db.definition.ColumnDefinitionInformation;
import org.ralmemex.db.dialect.spi.DatabaseVersion;
import org.ralmemex.db.dialect.spi.Dialect;
import org.ralmemex.db.dialect.spi.TimeZoneSupport;
import org.ralmemex.db.engine.Size;
import org.ralmemex.db.engine.spi.DialectResolutionInfo;
import org.ralmemex.db.information.NoInformationQuerySupport;
import org.ralmemex.db.information.spi.ColumnInformation;
import org.ralmemex.db.information.spi.InformationQuerySupport;
import org.ralmemex.db.sequence.spi.SequenceSupport;
import org.ralmemex.db.type.descriptor.java.JavaType;
import org.ralmemex.db.type.descriptor.jdbc.JdbcType;
import org.ralmemex.db.type.descriptor.jdbc.NullJdbcType;
import org.ralmemex.db.type.descriptor.jdbc.ObjectNullAsNullTypeJdbcType;
import org.ralmemex.db.type.descriptor.jdbc.StandardJdbcType;
import org.ralmemex.db.type.descriptor.jdbc.spi.JdbcTypeRegistry;
import org.ralmemex.db.type.descriptor.sql.DdlType;
import org.ralmemex.db.type.descriptor.sql.spi.DdlTypeRegistry;
import org.ralmemex.db.type.spi.TypeConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ListableBeanFactory;

/**
 * 数据库方言基类，提供通用的默认实现
 *
 * @param <T> 方言类型
 */
public abstract class BaseDialect<T extends BaseDialect<T>> implements Dialect {

    private static final Logger logger = LoggerFactory.getLogger(BaseDialect.class);

    /**
     * 标准类型码及其Java类
     */
    private static final Map<Integer, Class<?>> STANDARD_TYPES = Map.ofEntries(
            Map.entry(Types.BIT, Boolean.class),
            Map.entry(Types.BOOLEAN, Boolean.class),
            Map.entry(Types.TINYINT, Integer.class),
            Map.entry(Types.SMALLINT, Integer.class),
            Map.entry(Types.INTEGER, Integer.class),
            Map.entry(Types.BIGINT, Long.class),
            Map.entry(Types.FLOAT, Double.class),
            Map.entry(Types.REAL, Float.class),
            Map.entry(Types.DOUBLE, Double.class),
            Map.entry(Types.NUMERIC, BigDecimal.class),
            Map.entry(Types.DECIMAL, BigDecimal.class),
            Map.entry(Types.CHAR, String.class),
            Map.entry(Types.VARCHAR, String.class),
            Map.entry(Types.LONGVARCHAR, String.class),
            Map.entry(Types.NCHAR, String.class),
            Map.entry(Types.NVARCHAR, String.class),
            Map.entry(Types.LONGNVARCHAR, String.class),
            Map.entry(Types.CLOB, String.class),
            Map.entry(Types.NCLOB, String.class),
            Map.entry(Types.DATE, java.sql.Date.class),
            Map.entry(Types.TIME, Time.class),
            Map.entry(Types.TIMESTAMP, Timestamp.class),
            Map.entry(Types.TIME_WITH_TIMEZONE, OffsetTime.class),
            Map.entry(Types.TIMESTAMP_WITH_TIMEZONE, OffsetDateTime.class),
            Map.entry(Types.BINARY, byte[].class),
            Map.entry(Types.VARBINARY, byte[].class),
            Map.entry(Types.LONGVARBINARY, byte[].class),
            Map.entry(Types.BLOB, byte[].class)
    );

    /**
     * 未给出时的默认大小
     */
    private static final int DEFAULT_LENGTH = 255;
    /**
     * With neither precision nor scale given, a decimal column resolves to precision 19 and scale
     * 2.
     */
    private static final int DEFAULT_DECIMAL_PRECISION = 19;
    private static final int DEFAULT_DECIMAL_SCALE = 2;
    /**
     * Default fractional-second digits for time types, so an unsized timestamp resolves to
     * precision 6.
     */
    private static final int DEFAULT_TIMESTAMP_PRECISION = 6;

    /**
     * Kept only for subclasses, which reach it through getBeanFactory.
     */
    private final ListableBeanFactory beanFactory;

    /**
     * Shared with the other beans; contributeTypes writes into its registries.
     */
    private final TypeConfiguration typeConfiguration;

    /**
     * 构造时读取的版本副本，关键字构造器时为null
     */
    private final DatabaseVersion version;

    /**
     * The CASE_INSENSITIVE_ORDER comparator makes "SELECT" and "select" one entry, so duplicates
     * from the driver list and the default list collapse and isReserve matches any case.
     */
    private final Set<String> keywords = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

    /**
     * Created once per instance, so getSizeStrategy returns the same object on every call; it
     * delegates to the private resolveSize.
     */
    private final SizeStrategy sizeStrategy = this::resolveSize;

    protected BaseDialect(ListableBeanFactory beanFactory, TypeConfiguration typeConfiguration,
                          DialectResolutionInfo info) {
        this.beanFactory = beanFactory;
        this.typeConfiguration = typeConfiguration;
        // Only major and minor are taken from the driver's reported version.
        this.version = DatabaseVersion.make(info.getMajor(), info.getMinor());
        // Runs inside the constructor, so an overridden registerDefaultKeywords or registerKeyword
        // executes before the subclass's own fields are initialized and must not depend on them.
        registerKeywords(info.getSqlKeywords());
        DatabaseVersion minimumVersion = getMinimumSupportedVersion();
        // Compares major first and minor only when the majors are equal: 5.6 against a minimum of
        // 5.7 warns, 8.0 does not. Only a warning is logged and construction continues.
        if (version.getMajor() < minimumVersion.getMajor()
                || (version.getMajor() == minimumVersion.getMajor() && version.getMinor() < minimumVersion.getMinor())) {
            logger.warn("数据库版本{}低于方言支持的最低版本{}", version, minimumVersion);
        }
    }

    /**
     * For use without resolution info: version stays null, no minimum check runs, and only
     * keywords are registered.
     */
    protected BaseDialect(ListableBeanFactory beanFactory, TypeConfiguration typeConfiguration,
                          String sqlKeywordsStr) {
        this.beanFactory = beanFactory;
        this.typeConfiguration = typeConfiguration;
        this.version = null;
        registerKeywords(sqlKeywordsStr);
    }

    private void registerKeywords(String sqlKeywordsStr) {
        if (StringUtils.isNotBlank(sqlKeywordsStr)) {
            // Example: " key , ,rank" splits into " key ", " " and "rank"; after trimming, the
            // empty entry is filtered out, leaving key and rank.
            Arrays.stream(sqlKeywordsStr.split(",")).map(String::trim).filter(StringUtils::isNotEmpty)
                    .forEach(this::registerKeyword);
        }
        // The defaults are added even when the driver list is null or blank.
        registerDefaultKeywords();
    }

    /**
     * 注册默认的SQL关键字
     */
    protected void registerDefaultKeywords() {
        Arrays.asList("add", "all", "alter", "and", "as", "asc", "between", "by", "case", "check", "column",
                "constraint", "create", "current_date", "current_time", "current_timestamp", "default",
                "delete", "desc", "distinct", "drop", "else", "end", "exists", "from", "grant", "group",
                "having", "in", "index", "insert", "into", "is", "join", "like", "not", "null", "on", "or",
                "order", "primary", "references", "select", "set", "table", "then", "to", "union", "unique",
                "update", "user", "values", "when", "where").forEach(this::registerKeyword);
    }

    /**
     * Single entry point for every keyword from both lists, so a subclass can override it to
     * filter or adjust them.
     */
    protected void registerKeyword(String word) {
        keywords.add(word);
    }

    @Override
    public boolean isReserve(String name) {
        // Case-insensitive through the set's comparator, for example isReserve("ORDER") is true.
        return keywords.contains(name);
    }

    protected ListableBeanFactory getBeanFactory() {
        return beanFactory;
    }

    protected TypeConfiguration getTypeConfiguration() {
        return typeConfiguration;
    }

    @Override
    public DatabaseVersion getVersion() {
        return version;
    }

    /**
     * 方言支持的最低版本
     */
    protected DatabaseVersion getMinimumSupportedVersion() {
        // A minimum of major version 0 means the constructor's check does not warn in the base
        // class; subclasses raise it.
        return DatabaseVersion.make(0);
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Runs after construction rather than inside the constructor, so columnType overrides see
        // a fully initialized subclass.
        contributeTypes(typeConfiguration);
    }

    /**
     * 注册每个标准类型码的JDBC类型描述，以及由 {@link #columnType(int)} 得到的DDL类型
     */
    protected void contributeTypes(TypeConfiguration typeConfiguration) {
        JdbcTypeRegistry jdbcTypeRegistry = typeConfiguration.getJdbcTypeRegistry();
        DdlTypeRegistry ddlTypeRegistry = typeConfiguration.getDdlTypeRegistry();
        // Each code gets its JdbcType and its DdlType under the same code; every code in
        // STANDARD_TYPES has a case in the base columnType, so the base class registers no DdlType
        // with a null name.
        STANDARD_TYPES.forEach((code, javaTypeClass) -> {
            jdbcTypeRegistry.addDescriptor(new StandardJdbcType(code, javaTypeClass));
            ddlTypeRegistry.addDescriptor(new DdlType(code, columnType(code)));
        });
        jdbcTypeRegistry.addDescriptor(NullJdbcType.INSTANCE);
        jdbcTypeRegistry.addDescriptor(ObjectNullAsNullTypeJdbcType.INSTANCE);
    }

    /**
     * 类型码对应的字段类型，$l为长度（数值和小数秒为精度），$s为小数位数
     */
    protected String columnType(int sqlTypeCode) {
        // $l and $s stay in the returned text as placeholders; with default sizes, decimal($l,$s)
        // corresponds to decimal(19,2).
        return switch (sqlTypeCode) {
            case Types.BIT -> "bit";
            case Types.BOOLEAN -> "boolean";
            case Types.TINYINT -> "tinyint";
            case Types.SMALLINT -> "smallint";
            case Types.INTEGER -> "integer";
            case Types.BIGINT -> "bigint";
            case Types.FLOAT -> "float";
            case Types.REAL -> "real";
            case Types.DOUBLE -> "double precision";
            case Types.NUMERIC -> "numeric($l,$s)";
            case Types.DECIMAL -> "decimal($l,$s)";
            case Types.CHAR -> "char($l)";
            case Types.NCHAR -> "nchar($l)";
            // LONGVARCHAR shares the bounded varchar($l) form with VARCHAR here; MySQLDialect maps
            // it to longtext instead.
            case Types.VARCHAR, Types.LONGVARCHAR -> "varchar($l)";
            case Types.NVARCHAR, Types.LONGNVARCHAR -> "nvarchar($l)";
            case Types.CLOB -> "clob";
            case Types.NCLOB -> "nclob";
            case Types.DATE -> "date";
            case Types.TIME -> "time";
            case Types.TIMESTAMP -> "timestamp($l)";
            case Types.TIME_WITH_TIMEZONE -> "time with time zone";
            case Types.TIMESTAMP_WITH_TIMEZONE -> "timestamp($l) with time zone";
            case Types.BINARY -> "binary($l)";
            case Types.VARBINARY, Types.LONGVARBINARY -> "varbinary($l)";
            case Types.BLOB -> "blob";
            // Subclass switches end by delegating here, so a code that neither handles yields
            // null.
            default -> null;
        };
    }

    protected TimeZoneSupport getTimeZoneSupport() {
        return TimeZoneSupport.NONE;
    }

    public int getPreferredSqlTypeCodeForBoolean() {
        return Types.BOOLEAN;
    }

    @Override
    public JdbcType resolveSqlTypeDescriptor(String columnTypeName, int jdbcTypeCode, int length, int scale) {
        // Only the type code is used; the type name, length and scale are ignored, so two columns
        // with the same code resolve to the same descriptor. Subclasses may use the extra
        // arguments.
        return typeConfiguration.getJdbcTypeRegistry().getDescriptor(jdbcTypeCode);
    }

    @Override
    public SizeStrategy getSizeStrategy() {
        return sizeStrategy;
    }

    /**
     * 补全定义未给出的大小：字符串和二进制的长度，定点数的精度和小数位数，时间的小数秒位数
     */
    private Size resolveSize(JdbcType jdbcType, JavaType javaType,
                             Integer length, Integer scale) {
        // Chooses by the JdbcType's DDL type code; javaType is not used in the base class.
        return switch (jdbcType.getDdlTypeCode()) {
            // Example: a varchar with no length gives Size(255, null, null); a given length of 50
            // is kept.
            case Types.CHAR, Types.NCHAR, Types.VARCHAR, Types.NVARCHAR, Types.LONGVARCHAR, Types.LONGNVARCHAR,
                    Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY ->
                    new Size(length != null ? length : DEFAULT_LENGTH, null, null);
            // For decimals, the length is taken as the precision: length 10 with no scale gives
            // Size(null, 10, 2), and neither value gives Size(null, 19, 2).
            case Types.NUMERIC, Types.DECIMAL -> new Size(null,
                    length != null ? length : DEFAULT_DECIMAL_PRECISION,
                    scale != null ? scale : DEFAULT_DECIMAL_SCALE);
            // Time types put the fractional-second digits in the precision position, which is 6
            // when no length is given.
            case Types.TIME, Types.TIMESTAMP, Types.TIME_WITH_TIMEZONE, Types.TIMESTAMP_WITH_TIMEZONE ->
                    new Size(null, length != null ? length : DEFAULT_TIMESTAMP_PRECISION, null);
            // Other types pass length and scale through unchanged, including nulls, so an unsized
            // integer gives Size(null, null, null).
            default -> new Size(length, null, scale);
        };
    }

    @Override
    public InformationQuerySupport getInformationQuerySupport() {
        // The base class offers no information-schema queries; MySQLDialect supplies its own.
        return NoInformationQuerySupport.INSTANCE;
    }

    @Override
    public SequenceSupport getSequenceSupport() {
        // No sequences unless a subclass overrides this.
        return SequenceSupport.NO_SEQUENCE_SUPPORT;
    }

    public boolean supportsCurrentTimestampSelection() {
        return false;
    }

    public String getCurrentTimestampSelectString() {
        return "select current_timestamp";
    }

    public boolean supportsUuidString() {
        return false;
    }

    public String getSelectUuidString() {
        return null;
    }

    public String currentDate() {
        return "current_date";
    }

    public String currentTime() {
        return "current_time";
    }

    public String currentTimestamp() {
        return "current_timestamp";
    }

    public String currentLocalTime() {
        return "localtime";
    }

    public String currentLocalTimestamp() {
        return "localtimestamp";
    }

    public String currentTimestampWithTimeZone() {
        return "current_timestamp";
    }

    /**
     * Both maximum lengths are 4000 unless a subclass overrides them.
     */
    public int getMaxVarcharLength() {
        return 4000;
    }

    public int getMaxVarbinaryLength() {
        return 4000;
    }

    @Override
    public String getCreateTableCommand() {
        return "create table";
    }

    @Override
    public String getTableComment(String comment) {
        // Empty fragments add nothing when concatenated, so table comments, table type, null
        // markers and column comments are left out unless a subclass returns text.
        return "";
    }

    @Override
    public String getTableTypeString() {
        return "";
    }

    @Override
    public String getNullColumnString(String dataType) {
        return "";
    }

    @Override
    public String getColumnComment(String comment) {
        return "";
    }

    @Override
    public boolean supportsCommentOn() {
        // False here, so the base class declares no separate comment statements.
        return false;
    }

    @Override
    public String getAlterTableString(String tableName) {
        return "alter table " + tableName;
    }

    @Override
    public String getAddColumnString() {
        return "add column";
    }

    @Override
    public boolean usePrimaryKeyConstraintName() {
        // True here: the constraint name is used, and getAddPrimaryKeyConstraintString("pk_user")
        // yields " add constraint pk_user primary key ", with leading and trailing spaces so it
        // can sit between the alter-table prefix and the column list.
        return true;
    }

    @Override
    public String getAddPrimaryKeyConstraintString(String constraintName) {
        return " add constraint " + constraintName + " primary key ";
    }

    @Override
    public String getDropPrimaryKeyConstraintString(String constraintName) {
        return " drop constraint " + constraintName;
    }

    @Override
    public boolean supportsDescIndex() {
        return true;
    }

    @Override
    public String getDropIndexCommand(String tableName, String indexName) {
        // The base form names only the index; tableName is ignored.
        return "drop index " + indexName;
    }

    @Override
    public boolean supportsAlterColumnType() {
        // Without alter-column support, the base class also returns no alter commands.
        return false;
    }

    @Override
    public List<String> getAlterColumnCommands(String tableName, String columnName,
                                               String columnDataType, String columnAttributes,
                                               String columnDataTypeDefinition, String columnAttributesDefinition) {
        return Collections.emptyList();
    }

    @Override
    public boolean equalsColumn(ColumnInformation information, ColumnDefinitionInformation definitionInformation) {
        // Always false, so in the base class every column compares as different.
        return false;
    }
}
