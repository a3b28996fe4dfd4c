/*
 * Oracle dialect: it maps JDBC type codes to Oracle column DDL, turns column metadata read back
 * from the database into JDBC descriptors, and supplies SQL snippets that change with the server
 * version. The constructor probes the connection once for extended string sizes, and that flag
 * sets the varchar and varbinary limits. contributeTypes registers extra descriptors depending on
 * a configuration bean and on whether Oracle driver classes load. Every version check goes through
 * getVersion(), and a null version is treated like a release before 23.
 */
package org.ralmemex.db.dialect;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ClassUtils;
import org.ralmemex.db.DbProperties;
import org.ralmemex.db.dialect.spi.DatabaseVersion;
import org.ralmemex.db.dialect.spi.TimeZoneSupport;
import org.ralmemex.db.engine.spi.DialectResolutionInfo;
import org.ralmemex.db.information.OracleInformationQuerySupport;
import org.ralmemex.db.information.spi.InformationQuerySupport;
import org.ralmemex.db.sequence.OracleSequenceSupport;
import org.ralmemex.db.sequence.spi.SequenceSupport;
import org.ralmemex.db.type.descriptor.jdbc.BaseBlobJdbcType;
import org.ralmemex.db.type.descriptor.jdbc.JdbcType;
import org.ralmemex.db.type.descriptor.jdbc.NullJdbcType;
import org.ralmemex.db.type.descriptor.jdbc.ObjectNullAsNullTypeJdbcType;
import org.ralmemex.db.type.descriptor.jdbc.specific.OracleTimestampWithTimeZoneJdbcType;
import org.ralmemex.db.type.descriptor.jdbc.spi.JdbcTypeRegistry;
import org.ralmemex.db.type.spi.TypeConfiguration;
import org.ralmemex.db.utils.ConfigurationUtils;
import org.ralmemex.utils.auxiliary.StringUtils;
import org.ralmemex.utils.reflect.ReflectUtils;
import org.springframework.beans.factory.ListableBeanFactory;

/**
 * Oracle Dialect
 */
class OracleDialect extends BaseDialect<OracleDialect> {

    /**
     * Returned by getMinimumSupportedVersion.
     */
    private static final DatabaseVersion MINIMUM_VERSION = DatabaseVersion.make(19);

    /**
     * Major version from which native booleans are used and single-value selects drop "from dual".
     */
    private static final int VERSION_23 = 23;

    /**
     * Vendor type code that driver metadata can report for time-zone timestamps;
     * resolveSqlTypeDescriptor maps it to the standard code only when the column type name also
     * matches the string below.
     */
    private static final int TIMESTAMP_WITH_TIME_ZONE_JDBC_TYPE_CODE = -101;
    private static final String TIMESTAMP_WITH_TIME_ZONE_JDBC_TYPE = "TIMESTAMP WITH TIME ZONE";

    /**
     * Precision bounds for resolveSqlTypeDescriptor: a NUMERIC with scale -127 and precision in
     * (8, 24] reads as FLOAT, and one in (24, 53] reads as DOUBLE. A DECIMAL with scale 0 reads as
     * INTEGER up to precision 10 and as BIGINT up to 19.
     */
    private static final int FLOAT_MIN_LENGTH = 8;
    private static final int REAL_MAX_LENGTH = 24;
    private static final int DOUBLE_MAX_LENGTH = 53;
    private static final int INTEGER_MAX_LENGTH = 10;
    private static final int BIGINT_MAX_LENGTH = 19;
    private static final int FLOAT_SCALE = -127;

    /**
     * Set once in the constructor; true selects the 32767 limits instead of 4000 for varchar or
     * 2000 for varbinary.
     */
    private final boolean extended;
    /**
     * Created once during field initialization and bound to this dialect instance.
     */
    private final InformationQuerySupport informationQuerySupport = new OracleInformationQuerySupport(this);

    /**
     * Constructs an Oracle dialect and checks whether extended string sizes are available.
     *
     * @param beanFactory       beanFactory
     * @param typeConfiguration type configuration
     * @param info              dialect resolution info
     * @param con               connection used for the extended string size check
     */
    public OracleDialect(ListableBeanFactory beanFactory,
                         TypeConfiguration typeConfiguration,
                         DialectResolutionInfo info,
                         Connection con) {
        super(beanFactory, typeConfiguration, info);
        // The probe runs after the super constructor on the caller's connection, which it does not
        // close; only its own statement and result set are closed.
        this.extended = isExtend(con);
    }

    /**
     * Constructs an Oracle dialect and checks whether extended string sizes are available.
     *
     * @param beanFactory       beanFactory
     * @param typeConfiguration type configuration
     * @param sqlKeywordsStr    sql keywords string
     * @param con               connection used for the extended string size check
     */
    public OracleDialect(ListableBeanFactory beanFactory,
                         TypeConfiguration typeConfiguration,
                         String sqlKeywordsStr,
                         Connection con) {
        super(beanFactory, typeConfiguration, sqlKeywordsStr);
        this.extended = isExtend(con);
    }

    /**
     * Casting a literal to varchar2(32000) only succeeds where the database allows lengths beyond
     * the standard limit. Any SQLException, including a lost connection, yields false, and the
     * one-row result from dual yields true.
     */
    private boolean isExtend(Connection con) {
        try (Statement s = con.createStatement();
             ResultSet rs = s.executeQuery("select cast('string' as varchar2(32000)) from dual")) {
            return rs.next();
        } catch (SQLException e) {
            // ignore
        }
        return false;
    }

    @Override
    public Database getType() {
        return Database.Oracle;
    }

    @Override
    protected DatabaseVersion getMinimumSupportedVersion() {
        return MINIMUM_VERSION;
    }

    @Override
    protected void contributeTypes(TypeConfiguration typeConfiguration) {
        super.contributeTypes(typeConfiguration);
        JdbcTypeRegistry jdbcTypeRegistry = typeConfiguration.getJdbcTypeRegistry();

        // The configuration flag picks the blob binding: PRIMITIVE_ARRAY_BINDING when set, DEFAULT
        // otherwise.
        boolean preferLongRaw = ConfigurationUtils.isPreferLongRaw(getBeanFactory().getBean(DbProperties.class));
        BaseBlobJdbcType blobJdbcType = preferLongRaw
                ? BaseBlobJdbcType.PRIMITIVE_ARRAY_BINDING
                : BaseBlobJdbcType.DEFAULT;
        jdbcTypeRegistry.addDescriptor(blobJdbcType);

        jdbcTypeRegistry.addDescriptor(NullJdbcType.INSTANCE);
        jdbcTypeRegistry.addDescriptor(ObjectNullAsNullTypeJdbcType.INSTANCE);

        // The time-zone timestamp descriptor is added only when a version is known and both driver
        // classes load; a missing class is swallowed, leaving whatever the base class registered.
        if (getVersion() != null) {
            Class<?> oracleConnectionClass = null;
            try {
                oracleConnectionClass = ClassUtils.getClass("oracle.jdbc.OracleConnection");
            } catch (ClassNotFoundException e) {
                // ignore
            }
            if (oracleConnectionClass != null) {
                Class<?> timestampTzClass = null;
                try {
                    timestampTzClass = ClassUtils.getClass("oracle.sql.TIMESTAMPTZ");
                } catch (ClassNotFoundException e) {
                    // ignore
                }
                if (timestampTzClass != null) {
                    // The driver class and its offsetDateTimeValue(Connection) method are found
                    // reflectively at run time and handed to the descriptor.
                    Method offsetDateTimeValueMethod = ReflectUtils.getMethod(
                            timestampTzClass, "offsetDateTimeValue", new Class[]{Connection.class});
                    jdbcTypeRegistry.addDescriptor(new OracleTimestampWithTimeZoneJdbcType(oracleConnectionClass, offsetDateTimeValueMethod));
                }
            }
        }
    }

    @Override
    protected String columnType(int sqlTypeCode) {
        // Returns DDL templates with $l for length and $s for scale. The integer precisions match
        // the bounds used when reading metadata back: number(10,0) returns as a scale-0 DECIMAL of
        // precision 10 and resolves to INTEGER again.
        switch (sqlTypeCode) {
            case Types.BOOLEAN:
                DatabaseVersion version = getVersion();
                if (version != null && version.isSameOrAfter(VERSION_23)) {
                    // 23 or later
                    return super.columnType(sqlTypeCode);
                }
                // Before 23, or with an unknown version, booleans are stored as a one-digit
                // number, matching the BIT code from getPreferredSqlTypeCodeForBoolean.
                return "number(1,0)";
            case Types.TINYINT:
                return "number(3,0)";
            case Types.SMALLINT:
                return "number(5,0)";
            case Types.INTEGER:
                return "number(10,0)";
            case Types.BIGINT:
                return "number(19,0)";
            case Types.REAL:
                return "float(24)";
            case Types.DOUBLE:
                return "float(53)";
            case Types.VARCHAR:
                // "char" makes the length count characters rather than bytes.
                return "varchar2($l char)";
            case Types.NVARCHAR:
                return "nvarchar2($l)";
            case Types.BINARY:
            case Types.VARBINARY:
                return "raw($l)";
            case Types.DATE:
                return "date";
            // Oracle has no time-only column type, so TIME is stored as a timestamp.
            case Types.TIME:
                return "timestamp($l)";
            case Types.TIME_WITH_TIMEZONE:
                return "timestamp($l) with time zone";
            case Types.NUMERIC:
            case Types.DECIMAL:
                return "number($l,$s)";
            default:
                return super.columnType(sqlTypeCode);
        }
    }

    @Override
    protected TimeZoneSupport getTimeZoneSupport() {
        return TimeZoneSupport.NATIVE;
    }

    @Override
    public int getPreferredSqlTypeCodeForBoolean() {
        DatabaseVersion version = getVersion();
        // Must agree with columnType: BIT before 23 pairs with number(1,0).
        if (version != null && version.isSameOrAfter(VERSION_23)) {
            return super.getPreferredSqlTypeCodeForBoolean();
        }
        return Types.BIT;
    }

    @Override
    public boolean supportsCommentOn() {
        return true;
    }

    @Override
    public JdbcType resolveSqlTypeDescriptor(String columnTypeName, int jdbcTypeCode, int length, int scale) {
        // The vendor code is rewritten to TIMESTAMP_WITH_TIMEZONE only for the exact type name,
        // then resolved by the base class; the same code with any other name goes to the base
        // class unchanged.
        if (jdbcTypeCode == TIMESTAMP_WITH_TIME_ZONE_JDBC_TYPE_CODE) {
            if (TIMESTAMP_WITH_TIME_ZONE_JDBC_TYPE.equals(columnTypeName)) {
                jdbcTypeCode = Types.TIMESTAMP_WITH_TIMEZONE;
            }
        } else if (jdbcTypeCode == Types.NUMERIC) {
            // Example: float(24) is reported as NUMERIC, precision 24, scale -127, and resolves to
            // FLOAT; float(53) resolves to DOUBLE. Precision 8 or below, or above 53, falls
            // through to the base class.
            if (length > FLOAT_MIN_LENGTH && scale == FLOAT_SCALE) {
                if (length <= REAL_MAX_LENGTH) {
                    return getTypeConfiguration().getJdbcTypeRegistry().getDescriptor(Types.FLOAT);
                } else if (length <= DOUBLE_MAX_LENGTH) {
                    return getTypeConfiguration().getJdbcTypeRegistry().getDescriptor(Types.DOUBLE);
                }
            }
        } else if (jdbcTypeCode == Types.DECIMAL && scale == 0 && length != 0) {
            if (length <= INTEGER_MAX_LENGTH) {
                return getTypeConfiguration().getJdbcTypeRegistry().getDescriptor(Types.INTEGER);
            }
            if (length <= BIGINT_MAX_LENGTH) {
                return getTypeConfiguration().getJdbcTypeRegistry().getDescriptor(Types.BIGINT);
            }
        }
        return super.resolveSqlTypeDescriptor(columnTypeName, jdbcTypeCode, length, scale);
    }

    @Override
    public boolean supportsCurrentTimestampSelection() {
        return true;
    }

    @Override
    public String getCurrentTimestampSelectString() {
        DatabaseVersion version = getVersion();
        // From 23 a select needs no FROM clause, so dual is omitted.
        if (version != null && version.isSameOrAfter(VERSION_23)) {
            return "select systimestamp";
        }
        return "select systimestamp from dual";
    }

    @Override
    public boolean supportsUuidString() {
        return true;
    }

    @Override
    public String getSelectUuidString() {
        DatabaseVersion version = getVersion();
        if (version != null && version.isSameOrAfter(VERSION_23)) {
            return "select rawtohex(sys_guid())";
        }
        return "select rawtohex(sys_guid()) from dual";
    }

    @Override
    protected void registerDefaultKeywords() {
        super.registerDefaultKeywords();
        // Adds systimestamp to the keywords registered by the base class.
        registerKeyword("systimestamp");
    }

    @Override
    public SequenceSupport getSequenceSupport() {
        return OracleSequenceSupport.INSTANCE;
    }

    @Override
    public InformationQuerySupport getInformationQuerySupport() {
        return informationQuerySupport;
    }

    @Override
    public String currentDate() {
        return "current_date";
    }

    @Override
    public String currentTime() {
        // Chains to currentTimestamp and then to current_timestamp, because Oracle has no
        // time-only current value; currentLocalTime likewise ends at localtimestamp.
        return currentTimestamp();
    }

    @Override
    public String currentTimestamp() {
        return currentTimestampWithTimeZone();
    }

    @Override
    public String currentLocalTime() {
        return currentLocalTimestamp();
    }

    @Override
    public String currentLocalTimestamp() {
        return "localtimestamp";
    }

    @Override
    public String currentTimestampWithTimeZone() {
        return "current_timestamp";
    }

    /**
     * Returns 32767 when extended string sizes are available, otherwise 4000.
     *
     * @return The maximum length of a variable character.
     */
    @Override
    public int getMaxVarcharLength() {
        return extended ? 32767 : 4000;
    }

    @Override
    public int getMaxVarbinaryLength() {
        // Without extended sizes raw columns stop at 2000, not the 4000 used for varchar2.
        return extended ? 32767 : 2000;
    }

    @Override
    public String getAddColumnString() {
        return "add";
    }

    @Override
    public boolean supportsAlterColumnType() {
        return true;
    }

    @Override
    public List<String> getAlterColumnCommands(String tableName, String columnName, String columnDataType, String columnAttributes, String columnDataTypeDefinition, String columnAttributesDefinition) {
        // Type and attributes are each compared case-insensitively, and each part that differs
        // becomes its own "modify" statement, so the list holds zero, one or two commands.
        // Example: "number(10,0)" against "NUMBER(10,0)" yields no type command.
        List<String> commands = new ArrayList<>(2);
        if (!StringUtils.equalsIgnoreCase(columnDataType, columnDataTypeDefinition)) {
            commands.add(getAlterTableString(tableName) + " modify " + columnName + " " + columnDataTypeDefinition);
        }
        if (!StringUtils.equalsIgnoreCase(columnAttributes, columnAttributesDefinition)) {
            commands.add(getAlterTableString(tableName) + " modify " + columnName + " " + columnAttributesDefinition);
        }
        return commands;
    }

    @Override
    public String getDropIndexCommand(String tableName, String indexName) {
        // Oracle's drop index takes no table clause, so tableName is not used.
        return "drop index " + indexName;
    }
}
