// Stands in for the agent's log: standard error.
package valvadex.agent;

public class Logger {
	public static void println(String id, Object message) {
		System.err.println("[" + id + "] " + message);
		if (message instanceof Throwable) {
			((Throwable) message).printStackTrace();
		}
	}
}
