package org.ralmemex.aop.resource;

import java.io.IOException;
import java.io.InputStream;

import org.springframework.core.io.Resource;

/**
 * Stand-in for the maker's aop module: a resource found by {@link ResourceLoaderEnhancer}.
 */
public class ResourceEnhancer {

    private final Resource resource;

    public ResourceEnhancer(Resource resource) {
        this.resource = resource;
    }

    public String getDescription() {
        return resource.getDescription();
    }

    public InputStream getInputStream() throws IOException {
        return resource.getInputStream();
    }
}
