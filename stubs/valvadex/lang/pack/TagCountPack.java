// Stands in for the agent's pack.
package valvadex.lang.pack;

import java.util.LinkedHashMap;
import java.util.Map;

public class TagCountPack {
	public String category;
	public long time;
	public Map<String, String> tags = new LinkedHashMap<>();
	public Map<String, Object> fields = new LinkedHashMap<>();

	public void put(String key, Object value) {
		fields.put(key, value);
	}

	public void putTag(String key, String value) {
		tags.put(key, value);
	}
}
