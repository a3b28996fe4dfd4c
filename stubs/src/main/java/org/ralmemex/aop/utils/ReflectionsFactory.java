package org.ralmemex.aop.utils;

import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.reflections.Reflections;
import org.reflections.scanners.Scanners;
import org.reflections.util.ClasspathHelper;
import org.reflections.util.ConfigurationBuilder;
import org.springframework.core.annotation.Order;

/**
 * Stand-in for the maker's aop module: finds the concrete subtypes of a type on the class path
 * (org.reflections, scanned once and cached).
 */
public class ReflectionsFactory {

    private static volatile Reflections reflections;

    private static Reflections getReflections() {
        if (reflections == null) {
            synchronized (ReflectionsFactory.class) {
                if (reflections == null) {
                    // The class loader's URLs, and the class path with the Class-Path entries of
                    // its manifests (a test runner may start from a manifest-only jar).
                    Set<URL> urls = new LinkedHashSet<>(ClasspathHelper.forClassLoader());
                    urls.addAll(ClasspathHelper.forManifest(ClasspathHelper.forJavaClassPath()));
                    reflections = new Reflections(new ConfigurationBuilder()
                            .setUrls(urls)
                            .setScanners(Scanners.SubTypes));
                }
            }
        }
        return reflections;
    }

    /**
     * 获取类路径上的具体子类（按类名排序）
     */
    public static <T> List<Class<? extends T>> getSubTypesOf(Class<T> type) {
        return getReflections().getSubTypesOf(type).stream()
                .filter(item -> !item.isInterface() && !Modifier.isAbstract(item.getModifiers()))
                .sorted(Comparator.comparing(Class::getName))
                .toList();
    }

    /**
     * 按加载级别获取一个子类：@Order值最小者优先（无注解者最后），其次按类名；没有时返回null
     */
    public static <T> Class<? extends T> getSubTypesOfByLoadLevel(Class<T> type) {
        return getSubTypesOf(type).stream()
                .min(Comparator.comparingInt(ReflectionsFactory::getLoadLevel))
                .orElse(null);
    }

    private static int getLoadLevel(Class<?> clazz) {
        Order order = clazz.getAnnotation(Order.class);
        return order != null ? order.value() : Integer.MAX_VALUE;
    }
}
