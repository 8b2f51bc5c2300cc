// Stands in for the agent's API: the weaver puts a call of the original method in place of call().
package valvadex.agent.api.weaving;

public class OriginMethod {
	public static void call() {
	}
}
