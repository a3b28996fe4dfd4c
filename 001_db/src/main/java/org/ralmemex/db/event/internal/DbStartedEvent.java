/*
 * At application start, finds every StartupEvent implementation by reflection, instantiates each
 * one and runs it inside its own transaction from TransactionService. Each event receives the
 * Spring bean factory and environment of the started context plus the transaction's AccessContext.
 */
package org.ralmemex.db.event.internal;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.ralmemex.aop.event.StartedEvent;
import org.ralmemex.aop.utils.ReflectionsFactory;
import org.ralmemex.aop.utils.SimpleReflectUtils;
import org.ralmemex.db.event.StartupEvent;
import org.ralmemex.db.services.TransactionService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * db已启动事件，在事务中执行各启动事件
 *
 */
public class DbStartedEvent implements StartedEvent {
	private static final Logger logger = LoggerFactory.getLogger(DbStartedEvent.class);

	private final TransactionService transactionService;

	public DbStartedEvent(ListableBeanFactory beanFactory, TransactionService transactionService) {
		this.transactionService = transactionService;
	}

	@Override
	public void execute(ConfigurableApplicationContext context, SpringApplication application, String[] args)
			throws Throwable {
		// A null or empty list skips the loop, so startup goes on with nothing to run.
		List<Class<? extends StartupEvent>> startupEventClasses = ReflectionsFactory.getSubTypesOf(StartupEvent.class);
		if (CollectionUtils.isNotEmpty(startupEventClasses)) {
			startupEventClasses.forEach(startupEventClass -> {
				// Created by SimpleReflectUtils rather than fetched from the bean factory.
				StartupEvent startupEvent = SimpleReflectUtils.instance(startupEventClass);
				// One transaction per event, so one event's work does not share a transaction with
				// the next.
				transactionService.executeWithoutResult(ctx -> {
					logger.debug("执行启动事件,类:{}", startupEventClass.getName());
					startupEvent.execute(context.getBeanFactory(), context.getEnvironment(), ctx);
				});
			});
		}
	}
}
