// Stands in for the agent's link to its collector server: prints each pack on standard output.
package valvadex.agent.data;

import valvadex.lang.pack.TagCountPack;

public class DataPackSender {
	public static void send(TagCountPack pack) {
		System.out.println(pack.category + " time=" + pack.time + " tags=" + pack.tags + " fields=" + pack.fields);
	}
}
