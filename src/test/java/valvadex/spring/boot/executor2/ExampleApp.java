/*
 * Declares two thread pools as Spring beans: orderPool with two core threads and a queue of ten,
 * and applicationTaskExecutor with defaults. main runs orderPool briefly.
 */
package valvadex.spring.boot.executor2;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Configuration
public class ExampleApp {

	@Bean
	public ThreadPoolTaskExecutor orderPool() {
		ThreadPoolTaskExecutor pool = new ThreadPoolTaskExecutor();
		pool.setCorePoolSize(2);
		pool.setQueueCapacity(10);
		return pool;
	}

	@Bean
	public ThreadPoolTaskExecutor applicationTaskExecutor() {
		return new ThreadPoolTaskExecutor();
	}

	public static void main(String[] args) throws InterruptedException {
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ExampleApp.class)) {
			ThreadPoolTaskExecutor orderPool = context.getBean("orderPool", ThreadPoolTaskExecutor.class);
			for (int i = 0; i < 5; i++) {
				orderPool.execute(() -> {
					try {
						Thread.sleep(4000);
					} catch (InterruptedException e) {
					}
				});
			}
			// Five 4-second tasks on two threads finish in three rounds, about 12 seconds, so this
			// sleep keeps the context open until they end.
			Thread.sleep(12000);
		}
	}
}
