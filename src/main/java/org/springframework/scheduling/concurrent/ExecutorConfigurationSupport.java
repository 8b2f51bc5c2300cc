/*
 * After the executor's initialize runs, registers its ExecutorService under the bean name with the
 * shared counter thread, but only when both fields are set and isCollectReady allows it. Any
 * throwable raised here is swallowed, so registration can never make initialize fail.
 */
package org.springframework.scheduling.concurrent;

import java.util.concurrent.ExecutorService;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.spring.boot.executor2.WeaveConf;
import valvadex.spring.boot.executor2.WeaveThreadPoolTaskExecutorCounter;

@Weaving
public abstract class ExecutorConfigurationSupport {

	private String beanName;
	private ExecutorService executor;

	public void initialize() {
		OriginMethod.call();
		try {
			if (executor != null && beanName != null && this.isCollectReady(executor, beanName)) {
				WeaveThreadPoolTaskExecutorCounter.getInstance().putRef(executor, beanName);
			}
		} catch (Throwable t) {
		}
	}

	public boolean isCollectReady(ExecutorService executorService,String beanName) {
		if(!WeaveConf.metric_spring_boot_executor_enabled) {
			return false;
		}
		if(this.beanName==null) {
			return false;
		}
		// Beans other than applicationTaskExecutor are collected by default; that one bean also
		// needs its own flag turned on.
		if(!"applicationTaskExecutor".equals(this.beanName)) {
			return true;
		}
		if(WeaveConf.metric_application_task_executor_enabled) {
			return true;
		}
		return false;
	}
}
