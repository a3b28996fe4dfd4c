package org.ralmemex.db.event;

import org.ralmemex.db.context.AccessContext;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.core.env.ConfigurableEnvironment;

/**
 * Implementations are found by subtype scan, created reflectively, and each runs in its own
 * transaction.
 */
public interface StartupEvent {
	/**
	 * 执行方法
	 * @param beanFactory beanFactory，使用spring依赖注入
	 * @param environment configurable environment, 自定义配置信息
	 * @param ctx 数据库访问上下文，不要吞异常
	 */
	void execute(ConfigurableListableBeanFactory beanFactory, ConfigurableEnvironment environment, AccessContext ctx);
}
