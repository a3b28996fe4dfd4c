/*
 * Runs SQL on one connection supplied by the caller, closing only the statements and result sets
 * it opens, never the connection. query and execute both prepare the statement and pass the
 * parameters through bind, which picks a binder from the shared JDBC type registry based on each
 * value's Java class. query reads the result metadata once to resolve a JdbcType, a recommended
 * Java type and an extractor for each column. It then copies every row into memory and returns
 * them wrapped in a DataQuery proxy with the data converter interceptor. querySingleValue is built
 * on query.
 */
package org.ralmemex.db.context;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.ralmemex.db.dialect.spi.Dialect;
import org.ralmemex.db.exception.DbExceptionHelper;
import org.ralmemex.db.object.ColumnType;
import org.ralmemex.db.object.DataConverterInterceptor;
import org.ralmemex.db.object.DataQueryImpl;
import org.ralmemex.db.object.DataQueryProxy;
import org.ralmemex.db.object.DataRow;
import org.ralmemex.db.object.spi.DataQuery;
import org.ralmemex.db.type.descriptor.jdbc.BaseValueExtractor;
import org.ralmemex.db.type.descriptor.jdbc.JdbcType;
import org.ralmemex.db.type.spi.TypeConfiguration;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.jdbc.core.SqlTypeValue;
import org.springframework.jdbc.core.StatementCreatorUtils;

/**
 * 数据库访问上下文实现：在一个连接上执行，值通过类型注册表的描述绑定，
 * 结果的每个字段通过方言解析的描述读取
 *
 */
public class AccessContextImpl implements AccessContext {

    /**
     * Used only when asking each column's JdbcType for its recommended Java type.
     */
    private final ListableBeanFactory beanFactory;

    private final Connection connection;

    private final Dialect dialect;

    private final TypeConfiguration typeConfiguration;

    public AccessContextImpl(ListableBeanFactory beanFactory, Connection connection, Dialect dialect,
                             TypeConfiguration typeConfiguration) {
        this.beanFactory = beanFactory;
        this.connection = connection;
        this.dialect = dialect;
        this.typeConfiguration = typeConfiguration;
    }

    @Override
    public DataQuery query(String sql, Object... params) {
        // The statement is closed by try-with-resources even when binding or execution throws.
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                // Column metadata is resolved before the row loop, so each extractor is looked up
                // once per column rather than once per cell.
                ResultSetMetaData metaData = rs.getMetaData();
                int columnCount = metaData.getColumnCount();
                String[] columnNames = new String[columnCount];
                ColumnType[] columnTypes = new ColumnType[columnCount];
                BaseValueExtractor<?>[] extractors = new BaseValueExtractor<?>[columnCount];
                for (int i = 0; i < columnCount; i++) {
                    // JDBC columns are 1-based while the local arrays are 0-based, hence i + 1
                    // throughout.
                    int precision = metaData.getPrecision(i + 1);
                    int scale = metaData.getScale(i + 1);
                    // The dialect receives type name, type code, precision and scale; the base
                    // dialect uses only the code.
                    JdbcType jdbcType = dialect.resolveSqlTypeDescriptor(metaData.getColumnTypeName(i + 1),
                            metaData.getColumnType(i + 1), precision, scale);
                    // getColumnLabel yields the alias, so "select a as b" produces the column name
                    // b.
                    columnNames[i] = metaData.getColumnLabel(i + 1);
                    columnTypes[i] = new ColumnType(jdbcType,
                            jdbcType.getRecommendedJavaType(beanFactory, typeConfiguration, precision, scale));
                    extractors[i] = jdbcType.getExtractor();
                }
                List<DataRow> rows = new ArrayList<>();
                // All rows are read before the result set closes, so the returned DataQuery
                // remains usable after the statement is gone.
                while (rs.next()) {
                    Object[] values = new Object[columnCount];
                    for (int i = 0; i < columnCount; i++) {
                        values[i] = extractors[i].extract(rs, i + 1);
                    }
                    rows.add(new DataRow(values));
                }
                // The argument types and argument values are parallel arrays for DataQueryImpl's
                // (String[], ColumnType[], List) constructor and must stay in the same order.
                return DataQueryProxy.getDataQuery(DataQueryImpl.class, DataQuery.class,
                        new Class[]{String[].class, ColumnType[].class, List.class},
                        new Object[]{columnNames, columnTypes, rows},
                        DataConverterInterceptor.INSTANCE);
            }
        } catch (SQLException e) {
            // SQL failures leave as the exception produced by DbExceptionHelper, for both
            // preparing and reading.
            throw DbExceptionHelper.processException(e);
        }
    }

    @Override
    public <T> T querySingleValue(Class<T> type, String sql, Object... params) {
        DataQuery dq = query(sql, params);
        // Returns null both when there is no row and when the first column of the first row is
        // null; any further rows and columns are ignored.
        return dq.first() ? dq.getObject(1, type) : null;
    }

    @Override
    public int execute(String sql, Object... params) {
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            bind(ps, params);
            // Returns the driver's count of affected rows.
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw DbExceptionHelper.processException(e);
        }
    }

    /**
     * 按值的Java类选择类型码（空值为 {@link Types#NULL}，未知类为 {@link Types#JAVA_OBJECT}），
     * 通过该类型码的描述绑定
     */
    private void bind(PreparedStatement ps, Object... params) throws SQLException {
        // A null varargs array, as from execute(sql, (Object[]) null), binds nothing; an empty
        // array skips the loop.
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object value = params[i];
            // For example, an Integer maps to Types.INTEGER, a String to Types.VARCHAR, and a null
            // value to Types.NULL without looking at any class.
            int jdbcTypeCode = value == null ? Types.NULL
                    : StatementCreatorUtils.javaTypeToSqlParameterType(value.getClass());
            // Classes Spring does not recognize come back as TYPE_UNKNOWN and are looked up under
            // JAVA_OBJECT instead.
            if (jdbcTypeCode == SqlTypeValue.TYPE_UNKNOWN) {
                jdbcTypeCode = Types.JAVA_OBJECT;
            }
            // Parameter positions are 1-based; the binder comes from the registry that the dialect
            // filled in contributeTypes.
            typeConfiguration.getJdbcTypeRegistry().getDescriptor(jdbcTypeCode).getBinder().bind(ps, value, i + 1);
        }
    }
}
