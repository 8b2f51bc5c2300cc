// Stands in for the agent's API: marks a weaving class.
package valvadex.agent.api.weaving;

public @interface Weaving {
}
