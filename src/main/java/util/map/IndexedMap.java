package util.map;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * Map-like implementation with a constant access to elements 
 * 
 *
 */
public class IndexedMap extends LinkedMap {
	
	/**
	 * Maps each key to its list node. It must hold exactly the keys in the list, so putIfAbsent
	 * and remove update both.
	 */
	private final HashMap<Object, ListEntry> index = new HashMap<> ();
	
	public boolean contains (Object key) {
		return index.containsKey (key);
	}	

	protected ListEntry findNode (Object key) {
		return index.get (key);
	}

	public Object putIfAbsent (Object key, Object value) {
		ListEntry n = findNode (key);
		if (n != null)
			return n.value;
		// appendNode returns the new node, which is stored so later lookups are a hash hit and not
		// a list walk.
		index.put (key, appendNode (key, value));
		return null;
	}

	public Object remove (Object key) {
		Object v = super.remove (key);
		// This runs only after super.remove, which finds the node through this index via findNode.
		index.remove (key);
		return v;
	}

	/**
	 * Returns the entry immediately preceding the one with the specified key, or null if the key
	 * is absent or belongs to the first entry.
	 */
	public Map.Entry getEntry (Object key) {
		if (contains (key)) {
			ListEntry node = index.get (key);
			return node.prev;
		} else
			return null;
	}
}
