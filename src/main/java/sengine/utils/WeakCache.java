package sengine.utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A map whose values are held weakly, so the collector may take them once nothing else uses them.
 * Values set as strong refs are held until clearStrongRefs.
 */
public class WeakCache<K, V> {

	final HashMap<K, WeakReference<V>> map = new HashMap<K, WeakReference<V>>();
	final ArrayList<Object> strongRefs = new ArrayList<Object>();

	public V get(K key) {
		WeakReference<V> ref = map.get(key);
		if (ref == null)
			return null;
		V value = ref.get();
		if (value == null)
			map.remove(key);
		return value;
	}

	public void put(K key, V value) {
		map.put(key, new WeakReference<V>(value));
	}

	public void setStrongRef(Object o) {
		strongRefs.add(o);
	}

	public void clearStrongRefs() {
		strongRefs.clear();
	}
}
