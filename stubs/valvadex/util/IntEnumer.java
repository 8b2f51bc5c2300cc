// Stands in for the agent's utilities.
package valvadex.util;

public interface IntEnumer {
	boolean hasMoreElements();

	int nextInt();
}
