/*
 * Reads delegate to the ConcurrentHashMap returned by PersistentObject.get(), and each mutator
 * changes it before calling save(). Changes made through keySet, values or entrySet do not call
 * save().
 */
package zalvoza.server.services.opendreamsservice.opendreams.v2_0;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Map view of a ConcurrentHashMap held by PersistentObject. put, remove, putAll and clear save it
 * after each change. ConcurrentHashMap rejects null keys and values.
 */
public class PersistentMap<K,V> extends PersistentObject<ConcurrentHashMap<K, V>> implements Map<K,V>,Serializable {

	public PersistentMap(String path) {
		// ConcurrentHashMap.class is a raw Class, so it goes through the raw type to become the
		// parameterized Class; the cast is unchecked.
		super(path, (Class<ConcurrentHashMap<K, V>>) (Class) ConcurrentHashMap.class);
	}

	@Override
	public int size() {
		return get().size();
	}

	@Override
	public boolean isEmpty() {
		return get().isEmpty();
	}

	@Override
	public boolean containsKey(Object key) {
		return get().containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		return get().containsValue(value);
	}

	@Override
	public V get(Object key) {
		return get().get(key);
	}

	@Override
	public V put(K key, V value) {
		// oldValue is null when the key was absent; save runs even when nothing changed.
		V oldValue = get().put(key, value);
		save();
		return oldValue;
	}

	@Override
	public V remove(Object key) {
		// save runs even when the key was absent and oldValue is null.
		V oldValue = get().remove(key);
		save();
		return oldValue;
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		get().putAll(m);
		save();
	}

	@Override
	public void clear() {
		get().clear();
		save();
	}

	@Override
	public Set<K> keySet() {
		return get().keySet();
	}

	@Override
	public Collection<V> values() {
		return get().values();
	}

	@Override
	public Set<Entry<K, V>> entrySet() {
		return get().entrySet();
	}

}
