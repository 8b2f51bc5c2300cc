/*
 * Builds ExampleApp's context under different settings and checks two outputs: the
 * thread_pool_executor packs on standard output and the debug log on standard error. Both streams
 * are teed into StringBuffers once, in the static block. Each check notes a buffer's length first
 * and then awaits a regex match only in text written after that point. Every test starts from the
 * defaults written by configure, which polls WeaveConf so that a test waits until the new file has
 * been read.
 */
package valvadex.spring.boot.executor2;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

import valvadex.agent.SecurityMaster;
import valvadex.util.ThreadUtil;

// Runs ExampleApp's pools under the agent (see pom.xml), reading packs and log as a user sees them.
public class ExecutorWeavingIT {
	private static final String PACK = "thread_pool_executor time=.*\n";
	/**
	 * StringBuffer locks each append and substring, so bytes written by other threads can be read
	 * safely from the test thread.
	 */
	private static final StringBuffer out = new StringBuffer(), err = new StringBuffer();
	static {
		System.setOut(tee(System.out, out));
		System.setErr(tee(System.err, err));
	}

	private static PrintStream tee(PrintStream console, StringBuffer copy) {
		return new PrintStream(new OutputStream() {
			public void write(int b) {
				console.write(b);
				// Each byte is cast to one char, so text matches as written only while it stays
				// ASCII.
				copy.append((char) b);
			}
		}, true);
	}

	@Before
	public void defaults() throws Exception {
		configure(true, false, false);
	}

	// Rewrites the configuration file and waits until WeaveConf holds its values.
	private static void configure(Boolean enabled, Boolean applicationTaskExecutor, Boolean debug) throws Exception {
		Files.write(Paths.get(System.getProperty("valvadex.config")),
				Arrays.asList("metric_spring_boot_executor_enabled=" + enabled,
						"metric_application_task_executor_enabled=" + applicationTaskExecutor,
						"debug_metric_spring_boot_executor_enabled=" + debug));
		// With the defaults this is truefalsefalse, built the same way as weaveConf() so the two
		// compare as strings.
		String expected = "" + enabled + applicationTaskExecutor + debug;
		// Up to 30 checks 100 ms apart, about 3 seconds; the assert then shows the values still
		// held.
		for (int i = 0; i < 30 && !expected.equals(weaveConf()); i++) {
			Thread.sleep(100);
		}
		assertEquals(expected, weaveConf());
	}

	private static String weaveConf() {
		return "" + WeaveConf.metric_spring_boot_executor_enabled + WeaveConf.metric_application_task_executor_enabled
				+ WeaveConf.debug_metric_spring_boot_executor_enabled;
	}

	// The first match written to the stream after index from within 7 seconds (a pack comes every 5), or null.
	private static String await(StringBuffer stream, int from, String regex) throws InterruptedException {
		Matcher matcher = Pattern.compile(regex).matcher("");
		// 70 tries, with the sleep in the update clause, give about 7 seconds, and each try
		// rescans the whole tail after from.
		for (int i = 0; i < 70; i++, Thread.sleep(100)) {
			if (matcher.reset(stream.substring(from)).find()) {
				return matcher.group();
			}
		}
		return null;
	}

	private static ThreadPoolTaskExecutor orderPool(AnnotationConfigApplicationContext context) {
		return context.getBean("orderPool", ThreadPoolTaskExecutor.class);
	}

	@Test
	public void registersInitializedPoolsAndSendsTheirCounts() throws Exception {
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ExampleApp.class)) {
			for (int i = 0; i < 5; i++) {
				orderPool(context).execute(() -> ThreadUtil.sleep(60000));
			}
			// Five 60-second tasks on two core threads leave 2 active and 3 queued, so the queue
			// of 10 has 7 places left.
			assertThat(await(out, out.length(), PACK), containsString("tags={oname=" + SecurityMaster.getInstance().ONAME
					+ "} fields={poolName=[orderPool], queueRemaingCapacity=[7], queueSize=[3], activeCount=[2]"));
		}
	}

	@Test
	public void followsTheConfigurationWhenItChanges() throws Exception {
		configure(true, true, true);
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ExampleApp.class)) {
			int logged = err.length();
			assertThat(await(out, out.length(), PACK), containsString("poolName=[orderPool, applicationTaskExecutor]"));
			// The log length is taken once the context exists, so only a debug line written
			// afterwards counts.
			assertThat(await(err, logged, "\\[SpringBootExecutor\\] thread_pool_executor=.*\n"),
					containsString("poolName=[orderPool, applicationTaskExecutor]"));
		}
		configure(false, true, false);
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ExampleApp.class)) {
			// Keyed by the identity hash of the pool's ThreadPoolExecutor; null means the pool
			// built while metric_spring_boot_executor_enabled is false was not registered.
			assertNull(WeaveThreadPoolTaskExecutorCounter.getInstance().executorServiceInstances
					.get(System.identityHashCode(orderPool(context).getThreadPoolExecutor())));
		}
	}

	@Test
	public void sendsNothingWithoutOidAndDropsShutDownPools() throws Exception {
		SecurityMaster security = SecurityMaster.getInstance();
		int oid = security.OID;
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ExampleApp.class)) {
			orderPool(context).execute(() -> ThreadUtil.sleep(60000));
			// With OID 0 no pack may appear within the 7-second wait; restoring it lets the next
			// await see one.
			security.OID = 0;
			assertNull(await(out, out.length(), PACK));
			security.OID = oid;
			assertThat(await(out, out.length(), PACK), containsString("poolName=[orderPool]"));
			// Shut down while its task still runs: dropped in the next pack, not reported.
			orderPool(context).getThreadPoolExecutor().shutdown();
			assertThat(await(out, out.length(), PACK), containsString("poolName=[]"));
		} finally {
			// Restores the shared instance's OID even when an assertion fails, so later tests
			// still get packs.
			security.OID = oid;
		}
	}
}
