package org.ralmemex.aop.resource;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.ralmemex.exception.ExceptionWrapUtils;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternUtils;

/**
 * Stand-in for the maker's aop module: finds resources by pattern through Spring's
 * {@link ResourcePatternResolver}.
 */
public class ResourceLoaderEnhancer {

    private final ResourcePatternResolver resolver;

    public ResourceLoaderEnhancer(ResourceLoader resourceLoader) {
        this.resolver = ResourcePatternUtils.getResourcePatternResolver(resourceLoader);
    }

    /**
     * 按模式获取资源
     */
    public Set<ResourceEnhancer> getResources(String pattern) {
        try {
            Set<ResourceEnhancer> resources = new LinkedHashSet<>();
            for (Resource resource : resolver.getResources(pattern)) {
                resources.add(new ResourceEnhancer(resource));
            }
            return resources;
        } catch (IOException e) {
            throw ExceptionWrapUtils.wrap(e);
        }
    }
}
