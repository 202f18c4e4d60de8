/*
 * Keeps name-to-object maps that add themselves to a static list when built, so Sys can reach
 * every cache at once on resume and dispose. Each cache's own methods lock on the cache, and the
 * list is guarded by its own lock.
 */
package sengine;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Objects remembered by name. Every cache hears when the application comes back (cacheRecreated)
 * and when it stops (cacheReleased).
 */
public class NamedCache<T> {

	static final ArrayList<NamedCache<?>> caches = new ArrayList<NamedCache<?>>();

	final Class<T> type;
	final HashMap<String, T> objects = new HashMap<String, T>();

	public NamedCache(Class<T> type) {
		this.type = type;
		synchronized (caches) {
			caches.add(this);
		}
	}

	public synchronized T get(String name) {
		return objects.get(name);
	}

	public synchronized void remember(T object, String name) {
		objects.put(name, object);
	}

	@SuppressWarnings("unchecked")
	public synchronized T[] list() {
		// The array is made with the element type, so list returns a real T[] rather than
		// Object[], in the HashMap's order.
		return objects.values().toArray((T[]) Array.newInstance(type, objects.size()));
	}

	public synchronized void clear() {
		objects.clear();
	}

	/**
	 * Both hooks do nothing here and are meant to be overridden; Sys's calls pass false for
	 * threadSafe.
	 */
	protected void cacheRecreated(boolean threadSafe) {
	}

	protected void cacheReleased(boolean threadSafe) {
	}

	static void recreateAll() {
		synchronized (caches) {
			for (NamedCache<?> cache : caches)
				cache.cacheRecreated(false);
		}
	}

	static void releaseAll() {
		synchronized (caches) {
			for (NamedCache<?> cache : caches)
				cache.cacheReleased(false);
		}
	}
}
