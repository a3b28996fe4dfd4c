package org.ralmemex.aop.event;

import org.ralmemex.exception.ExceptionWrapUtils;
import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Stand-in for the part of the maker's aop module that fires {@link StartedEvent}: once the
 * application has started, every StartedEvent bean is executed. A failure stops the start.
 */
public class StartedEventListener implements ApplicationListener<ApplicationStartedEvent> {

    @Override
    public void onApplicationEvent(ApplicationStartedEvent event) {
        ConfigurableApplicationContext context = event.getApplicationContext();
        for (StartedEvent startedEvent : context.getBeansOfType(StartedEvent.class).values()) {
            try {
                startedEvent.execute(context, event.getSpringApplication(), event.getArgs());
            } catch (Throwable e) {
                throw ExceptionWrapUtils.wrapRuntime(e);
            }
        }
    }
}
