// Stands in for the agent's identity of this JVM.
package valvadex.agent;

import java.lang.management.ManagementFactory;

public class SecurityMaster {
	private static final SecurityMaster instance = new SecurityMaster();
	public String ONAME = ManagementFactory.getRuntimeMXBean().getName();
	public int OID = ONAME.hashCode() | 1;

	public static SecurityMaster getInstance() {
		return instance;
	}
}
