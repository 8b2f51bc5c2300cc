/*
 * Runs one daemon thread that, at each five-second boundary, samples registered thread pools and
 * sends their statistics as one tagged metric pack. Executors enter through putRef as weak
 * references keyed by identity hash. run wakes on aligned intervals and calls process while
 * collection is enabled and the registry is non-empty. process walks the entries, drops shut-down
 * pools, reads ThreadPoolExecutor counters into parallel per-field lists and sends them with the
 * agent's object name tag.
 */
package valvadex.spring.boot.executor2;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.ListValue;
import valvadex.util.DateUtil;
import valvadex.util.IntEnumer;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.ThreadUtil;

public class WeaveThreadPoolTaskExecutorCounter extends Thread {

	private static WeaveThreadPoolTaskExecutorCounter instance;

	/**
	 * Synchronized so that concurrent first callers cannot create and start two threads; as a
	 * daemon it does not keep the JVM from exiting.
	 */
	public static synchronized final WeaveThreadPoolTaskExecutorCounter getInstance() {
		if (instance == null) {
			instance = new WeaveThreadPoolTaskExecutorCounter();
			instance.setName("ValvaDex-Counter");
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	private WeaveThreadPoolTaskExecutorCounter() {
	}

	/**
	 * Filled only by put(); process removes a terminated executor from it but never samples from
	 * it.
	 */
	Map<ExecutorService, String> map = new HashMap<>();
	/**
	 * Registry that process samples, keyed by identity hash code, with a limit set through
	 * setMax(100).
	 */
	IntKeyLinkedMap<ExecutorServiceRef> executorServiceInstances = new IntKeyLinkedMap<WeaveThreadPoolTaskExecutorCounter.ExecutorServiceRef>()
			.setMax(100);

	/**
	 * Pairs a weak handle to an executor with its bean name; an empty name is replaced by the
	 * class's simple name when sampled.
	 */
	class ExecutorServiceRef {
		private WeakReference<ExecutorService> executorServiceInstance;
		private String beanName;

		public ExecutorServiceRef(WeakReference<ExecutorService> executorServiceInstance, String name) {
			this.executorServiceInstance = executorServiceInstance;
			this.beanName = name;
		}

		public WeakReference<ExecutorService> getExecutorServiceInstance() {
			return executorServiceInstance;
		}

		public void setExecutorServiceInstance(WeakReference<ExecutorService> executorServiceInstance) {
			this.executorServiceInstance = executorServiceInstance;
		}

		public String getBeanName() {
			return beanName;
		}

		public void setBeanName(String beanName) {
			this.beanName = beanName;
		}

		@Override
		public String toString() {
			return new StringBuilder("ExecutorServiceRef [executorServiceInstance=").append(executorServiceInstance)
					.append(", beanName=").append(beanName).append("]").toString();
		}

	}

	public void put(ExecutorService executorService, String name) {
		if (executorService == null)
			return;
		map.put(executorService, name);
	}

	public void putRef(ExecutorService executorService, String name) {
		if (executorService == null)
			return;
		// The same executor registered again maps to the same key, and the weak reference leaves
		// the executor collectable once nothing else holds it.
		executorServiceInstances.put(System.identityHashCode(executorService), new ExecutorServiceRef(new WeakReference<ExecutorService>(executorService), name));
	}

	public void run() {
		long INTERVAL = 5000L;

		long _stime_ = DateUtil.currentTime();
		// Rounds up to the next five-second boundary: a start at 12,345 ms gives 17,345 / 5000 *
		// 5000 = 15,000.
		long _next_ = (_stime_ + INTERVAL) / INTERVAL * INTERVAL;

		while (true) {
			// Polls every 300 ms instead of sleeping the whole gap, so each wake falls within
			// about 300 ms after the boundary.
			if (_next_ > DateUtil.currentTime()) {
				ThreadUtil.sleep(300);
				continue;
			} else {
				// Floors the current time, so 15,120 becomes 15,000 and the next target 20,000;
				// each pack gets an aligned time even after a late wake.
				_stime_ = DateUtil.currentTime() / INTERVAL * INTERVAL;
				_next_ = _stime_ + INTERVAL;
			}
			try {
				// Exceptions are logged and the loop continues, so a failed sample does not end
				// the thread.
				if (WeaveConf.metric_spring_boot_executor_enabled && executorServiceInstances.size() > 0) {
					process(_stime_);
				}

			} catch (Exception e) {
				Logger.println("ThreadPoolTaskExecutor", e);
			}
		}
	}

	Configure conf = Configure.getInstance();
	SecurityMaster secuMaster = SecurityMaster.getInstance();

	private void process(long time) {
		// No pack is built or sent until the agent has a nonzero OID.
		if (secuMaster.OID == 0) {
			return;
		}
		IntEnumer en = executorServiceInstances.keys();
		ListValue nameListValue = new ListValue();
		ListValue queueRemainingCapacityListValue = new ListValue();
		ListValue queueSizeListValue = new ListValue();
		ListValue activeCountListValue = new ListValue();
		ListValue largestPoolSizeListValue = new ListValue();
		ListValue maximumPoolSizeListValue = new ListValue();
		ListValue poolSizeListValue = new ListValue();
		ListValue completedTaskCountListValue = new ListValue();
		ListValue taskCountListValue = new ListValue();
		while (en.hasMoreElements()) {
			int id = en.nextInt();

			ExecutorServiceRef entry = executorServiceInstances.get(id);

			if (entry != null) {

				ExecutorService es = entry.getExecutorServiceInstance().get();
				// A cleared reference is skipped, but its entry stays in the registry.
				if (es == null) {
					continue;
				}

				String name = entry.getBeanName();
				// A terminated pool leaves both maps; a pool that is shut down but not yet
				// terminated leaves the registry and is not sampled.
				if (es.isTerminated()) {
					map.remove(es);
					executorServiceInstances.remove(id);
				} else {
					if (es.isShutdown()) {
						executorServiceInstances.remove(id);
						continue;
					}
					// Only ThreadPoolExecutor instances add values; other executor types stay
					// registered without contributing.
					if (es instanceof ThreadPoolExecutor) {
						ThreadPoolExecutor tpe = (ThreadPoolExecutor) es;
						if (name.length() == 0) {
							name = es.getClass().getSimpleName();
						}
						// Each list gets one value per sampled pool in the same order, so index i
						// describes one pool; the two queue lists get a value only when getQueue
						// is non-null.
						nameListValue.add(name);

						if (tpe.getQueue() != null) {
							queueRemainingCapacityListValue.add(tpe.getQueue().remainingCapacity());
							queueSizeListValue.add(tpe.getQueue().size());
						}
						activeCountListValue.add(tpe.getActiveCount());
						largestPoolSizeListValue.add(tpe.getLargestPoolSize());
						maximumPoolSizeListValue.add(tpe.getMaximumPoolSize());
						poolSizeListValue.add(tpe.getPoolSize());
						completedTaskCountListValue.add(tpe.getCompletedTaskCount());
						taskCountListValue.add(tpe.getTaskCount());

					}
				}
			}
		}

		// The pack is sent even when no pool contributed, as long as the registry was non-empty.
		TagCountPack pk = new TagCountPack();
		pk.category = "thread_pool_executor";

		pk.put("poolName", nameListValue);
		pk.put("queueRemaingCapacity", queueRemainingCapacityListValue);
		pk.put("queueSize", queueSizeListValue);
		pk.put("activeCount", activeCountListValue);
		pk.put("largestPoolSize", largestPoolSizeListValue);
		pk.put("maximumPoolSize", maximumPoolSizeListValue);
		pk.put("poolSize", poolSizeListValue);
		pk.put("completedTaskCount", completedTaskCountListValue);
		pk.put("taskCount", taskCountListValue);

		// Stamped with the aligned interval start from run, not the time sampling finished.
		pk.time = time;
		if (secuMaster.ONAME != null) {
			pk.putTag("oname", secuMaster.ONAME);
		}
		DataPackSender.send(pk);
		if (WeaveConf.debug_metric_spring_boot_executor_enabled) {
			Logger.println("SpringBootExecutor",
					new StringBuilder("thread_pool_executor=").append(pk.category).append(" ").append(pk.tags)
							.append(" ").append(pk.fields).toString());
		}

	}

}
