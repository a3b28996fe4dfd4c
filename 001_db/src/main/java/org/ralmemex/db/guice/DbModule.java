/*
 * Guice module that applies DbTransactionMethodInterceptor to each method annotated with
 * DbTransaction, on any class Guice matches.
 */
package org.ralmemex.db.guice;

import com.google.inject.AbstractModule;
import com.google.inject.matcher.Matchers;

import org.ralmemex.aop.annotation.GuiceModule;
import org.ralmemex.db.transaction.annotation.DbTransaction;
import org.ralmemex.db.transaction.aop.DbTransactionMethodInterceptor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;

/**
 * 数据库模块
 *
 */
@GuiceModule
public class DbModule extends AbstractModule {
	/**
	 * Kept only to pass into the interceptor built in configure.
	 */
	private final ConfigurableListableBeanFactory beanFactory;

	public DbModule(ConfigurableListableBeanFactory beanFactory) {
		this.beanFactory = beanFactory;
	}

	@Override
	public void configure() {
		//数据库事务aop
		bindInterceptor(Matchers.any(),
		                Matchers.annotatedWith(DbTransaction.class),
		                new DbTransactionMethodInterceptor(beanFactory));
	}
}
