package org.ralmemex.aop.event;

import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Stand-in for the maker's aop module: a bean run once the application has started
 * (fired by {@link StartedEventListener}).
 */
public interface StartedEvent {

    void execute(ConfigurableApplicationContext context, SpringApplication application, String[] args) throws Throwable;
}
