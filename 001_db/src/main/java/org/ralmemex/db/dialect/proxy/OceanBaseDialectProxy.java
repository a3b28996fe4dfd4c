/*
 * Wraps an existing dialect in a cglib proxy so it can serve OceanBase. getType, getVersion and
 * supportsDescIndex are answered by the handler, unwrap and isWrapperFor answer with the proxy
 * when the requested class matches it, and every other call is forwarded to the target. When
 * afterPropertiesSet is forwarded to an Oracle dialect, the shared type configuration is changed
 * afterwards: NCLOB is removed from both registries and the OceanBase time-zone timestamp
 * descriptor is added.
 */
package org.ralmemex.db.dialect.proxy;

import java.lang.reflect.Method;
import java.sql.Types;
import java.sql.Wrapper;

import org.ralmemex.db.dialect.Database;
import org.ralmemex.db.dialect.spi.DatabaseVersion;
import org.ralmemex.db.dialect.spi.Dialect;
import org.ralmemex.db.type.descriptor.jdbc.specific.OceanBaseTimestampWithTimeZoneJdbcType;
import org.ralmemex.db.type.descriptor.jdbc.spi.JdbcTypeRegistry;
import org.ralmemex.db.type.descriptor.sql.spi.DdlTypeRegistry;
import org.ralmemex.db.type.spi.TypeConfiguration;
import org.ralmemex.utils.reflect.ReflectUtils;
import org.springframework.cglib.proxy.InvocationHandler;
import org.springframework.cglib.proxy.Proxy;

public interface OceanBaseDialectProxy extends Dialect, Wrapper {

    /**
     * The proxy implements only OceanBaseDialectProxy, so callers reach the target only through
     * Dialect and Wrapper methods.
     */
    static Dialect getDialect(TypeConfiguration typeConfiguration, Dialect target, DatabaseVersion databaseVersion) {
        return (Dialect) Proxy.newProxyInstance(
                OceanBaseDialectProxy.class.getClassLoader(),
                new Class[]{OceanBaseDialectProxy.class},
                new OceanBaseDialectInvocationHandler(target, databaseVersion, typeConfiguration)
        );
    }

    class OceanBaseDialectInvocationHandler implements InvocationHandler {

        private static final String METHOD_NAME_GET_TYPE = "getType";
        private static final String METHOD_NAME_GET_VERSION = "getVersion";
        private static final String METHOD_NAME_SUPPORTS_DESC_INDEX = "supportsDescIndex";

        private static final String METHOD_NAME_AFTER_PROPERTIES_SET = "afterPropertiesSet";

        /**
         * Matched by simple class name because OracleDialect is package-private in another package
         * and cannot be referenced here.
         */
        private static final String DIALECT_CLASS_NAME_ORACLE = "OracleDialect";

        private static final String PROXY_METHOD_NAME_UNWRAP = "unwrap";
        private static final String PROXY_METHOD_NAME_IS_WRAPPER_FOR = "isWrapperFor";

        private final Dialect dialect;
        private final DatabaseVersion databaseVersion;
        private final TypeConfiguration typeConfiguration;

        public OceanBaseDialectInvocationHandler(Dialect dialect,
                                                 DatabaseVersion databaseVersion,
                                                 TypeConfiguration typeConfiguration) {
            this.dialect = dialect;
            this.databaseVersion = databaseVersion;
            this.typeConfiguration = typeConfiguration;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            final String methodName = method.getName();
            if (PROXY_METHOD_NAME_UNWRAP.equals(methodName)) {
                // unwrap(Dialect.class) returns the proxy itself. A class the proxy does not
                // implement falls through, and the target answers instead.
                if (((Class<?>) args[0]).isInstance(proxy)) {
                    return proxy;
                }
            } else if (PROXY_METHOD_NAME_IS_WRAPPER_FOR.equals(methodName)) {
                if (((Class<?>) args[0]).isInstance(proxy)) {
                    return true;
                }
            } else {
                // These overrides match by name only, whatever the parameters.
                if (METHOD_NAME_GET_TYPE.equals(methodName)) {
                    return Database.OceanBase;
                }
                if (METHOD_NAME_GET_VERSION.equals(methodName)) {
                    return databaseVersion;
                }
                if (METHOD_NAME_SUPPORTS_DESC_INDEX.equals(methodName)) {
                    return false;
                }
            }
            try {
                return ReflectUtils.invokeObjectMethod(method, dialect, args);
            } finally {
                if (METHOD_NAME_AFTER_PROPERTIES_SET.equals(methodName) &&
                        DIALECT_CLASS_NAME_ORACLE.equals(dialect.getClass().getSimpleName())) {
                    typeConfiguration.ddlTypeRegistry((DdlTypeRegistry ddlTypeRegistry) -> ddlTypeRegistry.remove(Types.NCLOB))
                            .jdbcTypeRegistry((JdbcTypeRegistry jdbcTypeRegistry) -> {
                                jdbcTypeRegistry.remove(Types.NCLOB);
                                jdbcTypeRegistry.addDescriptor(OceanBaseTimestampWithTimeZoneJdbcType.INSTANCE);
                            });
                }
            }
        }
    }
}
