// Stands in for the agent's utilities: an int-keyed map in insertion order, at most max entries.
package valvadex.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class IntKeyLinkedMap<V> {
	private int max = Integer.MAX_VALUE;
	private final Map<Integer, V> map = new LinkedHashMap<Integer, V>() {
		protected boolean removeEldestEntry(Map.Entry<Integer, V> eldest) {
			return size() > max;
		}
	};

	public IntKeyLinkedMap<V> setMax(int max) {
		this.max = max;
		return this;
	}

	public synchronized V put(int key, V value) {
		return map.put(key, value);
	}

	public synchronized V get(int key) {
		return map.get(key);
	}

	public synchronized V remove(int key) {
		return map.remove(key);
	}

	public synchronized int size() {
		return map.size();
	}

	public synchronized IntEnumer keys() {
		final Iterator<Integer> keys = new ArrayList<>(map.keySet()).iterator();
		return new IntEnumer() {
			public boolean hasMoreElements() {
				return keys.hasNext();
			}

			public int nextInt() {
				return keys.next();
			}
		};
	}
}
