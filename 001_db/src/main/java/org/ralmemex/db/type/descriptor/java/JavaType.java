/*
 * Wraps one Java class and converts values either to it (wrap) or to any requested class (unwrap)
 * through one static helper. A null value, or one already of the target class, is only cast; any
 * other value goes to Spring's shared DefaultConversionService, which throws when no converter
 * fits.
 */
package org.ralmemex.db.type.descriptor.java;

import java.util.Objects;

import org.springframework.core.convert.ConversionService;
import org.springframework.core.convert.support.DefaultConversionService;

/**
 * Java类型：值与Java类之间的转换交给Spring的ConversionService
 */
public class JavaType {

    private final Class<?> javaTypeClass;

    public JavaType(Class<?> javaTypeClass) {
        this.javaTypeClass = javaTypeClass;
    }

    public Class<?> getJavaTypeClass() {
        return javaTypeClass;
    }

    /**
     * 转换为本Java类型的值
     */
    public Object wrap(Object value) {
        return convert(value, javaTypeClass);
    }

    /**
     * 转换为指定类型的值
     */
    public <X> X unwrap(Object value, Class<X> targetType) {
        return convert(value, targetType);
    }

    /**
     * 两个值是否相等（数组按内容比较）
     */
    public boolean areEqual(Object one, Object another) {
        // Objects.deepEquals compares arrays by content, so two separate byte arrays {1, 2} are
        // equal, and two nulls are equal too.
        return Objects.deepEquals(one, another);
    }

    private static <X> X convert(Object value, Class<X> targetType) {
        if (value == null || targetType.isInstance(value)) {
            return targetType.cast(value);
        }
        ConversionService conversionService = DefaultConversionService.getSharedInstance();
        return conversionService.convert(value, targetType);
    }
}
