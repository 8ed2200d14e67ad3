package util.map;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The class implements a simplified version of the LinkedHashMap, keeping entries in the order
 * they were inserted. Elements can be removed only with remove().
 * 
 *  Two additional utility methods are provided: firstEntry() and lastEntry()
 *  
 * The class supports a descending iterator.
 *
 */
public class LinkedMap implements Iterable {
	
	ListEntry head;
	private ListEntry tail;
	
	// Iterators to be notified on removals; held weakly so that they can be collected.
	private final WeakHashMap<RemovalCallback, Boolean> iterators = new WeakHashMap<> ();
	
	/**
	 * Changed only by appendNode and remove, so size() costs nothing.
	 */
	private int count = 0;

	/**
	 * Return the first entry.
	 */
	public Map.Entry firstEntry () {
		return head;
	}
	
	/** 
	 * Find an entry by the given key by walking the list. IndexedMap overrides this with a hash lookup.
	 * 
	 * @return null, if nothing is found, or an entry corresponding to the key
	 */
	protected ListEntry findNode (Object key) {
		ListEntry n = head;
		// Keys are compared with equals on the stored key, so a null stored key throws here.
		while (n != null && !n.key.equals (key))
			n = n.next;
		return n;
	}
	
	/**
	 * Returns an iterator over this LinkedMap in the reverse order.
	 */
	public Iterator descendingIterator () {
		// Runs from tail back to head. It is registered so that later removals can adjust its
		// cursor and end.
		BackwardIterator bi = new BackwardIterator (tail, head);
		iterators.put (bi, Boolean.FALSE);
		return bi;
	}

	@Override
	public boolean equals (Object obj) {
		if (obj == this)
			return true;
		if (!(obj instanceof LinkedMap))
			return false;
		LinkedMap collection = (LinkedMap) obj;
		
		// a thorough check of the elements
		if (size () != collection.size ())
			return false;
		// Entries are compared pairwise in iteration order, so the same pairs in a different order
		// are unequal.
		Iterator me = iterator (), her = collection.iterator ();
		while (me.hasNext () && her.hasNext ()) {
			Object mine = me.next ();
			Object hers = her.next ();
			if (mine == null && hers != null || mine != null && !mine.equals (hers))
				return false;
		}
		return !me.hasNext () && !her.hasNext ();
	}

	/**
	 * Returns an iterator which moves forward from the head.
	 */
	public HeadFirstIterator headFirstIterator () {
		HeadFirstIterator hfi = new HeadFirstIterator ();
		iterators.put (hfi, Boolean.FALSE);
		return hfi;
	}
	
	/**
	 * Return the last entry.
	 */
	public Map.Entry lastEntry () {
		return tail;
	}

	/**
	 * Append an entry.
	 */
	ListEntry appendNode (Object key, Object value) {
		ListEntry node = new ListEntry (key, value);
		count++;
		
		// Duplicate keys are not checked here. Callers check with findNode first.
		ListEntry t = tail;
		if (t == null)
			head = tail = node;
		else {
			t.next = node;
			node.prev = t;
			tail = node;
		}
		return node;
	}

	@Override
	public int hashCode () {
		// The sum does not depend on order. Maps that are equal in order still have equal sums, so
		// this agrees with equals.
		int h = 0;
		Iterator i = iterator ();
		while (i.hasNext ()) {
			h += i.next ().hashCode ();
		}
		return h;
	}

	/**
	 * Add an entry to the map if one does not exist by the given key.
	 */
	public Object putIfAbsent (Object key, Object value) {
		ListEntry n = findNode (key);
		if (n != null)
			return n.value;
		appendNode (key, value);
		return null;
	}

	/**
	 * Returns an iterator which moves forward from the head.
	 */
	public Iterator iterator () {
		ForwardIterator fi = new ForwardIterator (head, tail);
		iterators.put (fi, Boolean.FALSE);
		return fi;
	}
	
	/**
	 * Removes and returns the entry value.
	 */
	public Object remove (Object key) {
		ListEntry n = findNode (key);
		if (n == null)
			return null;
		count--;
		
		// Callbacks run before the node is unlinked, so iterators can still follow its prev and
		// next links to step past it.
		if (!iterators.isEmpty ())
			for (Iterator<RemovalCallback> i = iterators.keySet ().iterator (); i.hasNext (); )
				i.next ().onNodeRemoved (n);		
		
		ListEntry p = n.prev;
		if (p != null)
			p.next = n.next;
		else
			head = n.next;
		ListEntry next = n.next;
		if (next != null)
			next.prev = p;
		else
			tail = p;
		// Iterators have already moved off the node, so its links can be cleared.
		n.next = n.prev = null;
		return n.value;
	}

	/**
	 * Return the size of the map.
	 */
	public int size () {
		return count;
	}

	public String toString () {
		StringBuilder sb = new StringBuilder ();
		sb.append ("[");
		Iterator it = iterator ();
		while (it.hasNext ()) {
			sb.append (it.next ().toString ());
			if (it.hasNext ())
				sb.append (", ");
		}
		sb.append ("]");
		return sb.toString ();
	}

	/**
	 * Represents a map entry and holds a reference to a neighbor before and after.
	 */
	static class ListEntry implements Map.Entry {
		ListEntry next;
		ListEntry prev;
		final Object key;
		final Object value;
		
		/**
		 * Key and value must be non-null, because equals and hashCode call methods on both.
		 */
		ListEntry (Object key, Object value) {
			this.key = key;
			this.value = value;
		}

		public boolean equals (Object obj) {
			if (obj == this)
				return true;
			if (!(obj instanceof ListEntry))
				return false;
			ListEntry n = (ListEntry) obj;
			return key.equals (n.key) && value.equals (n.value);
		}

		public Object getKey () {
			return key;
		}

		public Object getValue () {
			return value;
		}

		public int hashCode () {
			return key.hashCode () ^ value.hashCode ();
		}

		public Object setValue (Object object) {
			// we don't allow set of a value
			throw new UnsupportedOperationException ("An entry modification is not supported");
		}
		
		public String toString () {
			return key + "=" + value;
		}
	}

	/**
	 * Represents a callback for removal of a node
	 */
	public static abstract class RemovalCallback {		
		/**
		 * Called when the node is being removed, before it is unlinked from its neighbors.
		 * The node must not be modified by the callback.
		 * 
		 * @param removed the node being removed
		 */
		abstract void onNodeRemoved (ListEntry removed);
	}
	
	/**
	 * Visits cursor through end inclusive. The end is fixed when the iterator is created, so
	 * entries appended later are not visited.
	 */
	private static abstract class LinkedIterator extends RemovalCallback implements Iterator {
		// the last entry of the iteration and the next entry to return
		ListEntry end;
		ListEntry cursor;
		
	    LinkedIterator (ListEntry first, ListEntry last) {
	    	end = last;
	    	cursor = first;
	    }

	    /**
	     * Tell whether there are more entries 
	     */
	    public boolean hasNext () {
	        return cursor != null;
	    }
	    
	    abstract ListEntry prevOf (ListEntry n);
	    abstract ListEntry nextOf (ListEntry n);
	    
	    /**
	     * Advance to the next value in the sequence. 
	     * 
	     * @return null, if there are no next values left
	     */
	    private ListEntry advance () {
	    	ListEntry c = cursor, e = end;
	    	// Returns null when the cursor has reached end or is already past it, or when removals
	    	// have emptied the range.
	    	return c == e || c == null || e == null ? null : nextOf (c);
	    }
	    
	    @Override
		public void onNodeRemoved (ListEntry removed) {
	    	// The last remaining node of the range is being removed, so the iteration is over.
	    	if (end == removed && removed == cursor)
	    		cursor = end = null;
	    	// Pulls end back one step against the direction of travel, so the range still ends at
	    	// a live node.
	    	if (end == removed)
	    		end = prevOf (end);
			// The node is still linked at this point, so nextOf(removed) gives the following node.
			if (cursor == removed)
				cursor = advance ();
		}
	    
		/**
		 * Return the current value. Re-adjust the state. 
		 */
		public Map.Entry next () {
			// Returns null once exhausted and does not throw.
			ListEntry r = cursor;
			cursor = advance ();
	    	return r;       
	    }
	}
	
	static class ForwardIterator extends LinkedIterator {
	    ForwardIterator (ListEntry first, ListEntry last) {
	    	super (first, last);
	    }
	    ListEntry prevOf (ListEntry n) { return n.prev; }
	    ListEntry nextOf (ListEntry n) { return n.next; }
	}
	
	/**
	 * Swaps prev and next so the shared logic walks from tail to head.
	 */
	private static class BackwardIterator extends LinkedIterator {
	    BackwardIterator (ListEntry first, ListEntry last) {
	    	super (first, last);
	    }
		@Override ListEntry prevOf (ListEntry n) { return n.next; }
		@Override ListEntry nextOf (ListEntry n) { return n.prev; }
	}

	/**
	 * Reads head and next links live. Unlike the other iterators, it sees entries appended after
	 * it was created.
	 */
	public class HeadFirstIterator extends RemovalCallback implements Iterator {
	    private boolean beforeStart = true;
	    private ListEntry current;

	    HeadFirstIterator () {}
	    
	    @Override
		void onNodeRemoved (ListEntry removed) {
			// Steps back to the predecessor so the next call continues with the node after the
			// removed one. With no predecessor, it goes back to the start and begins again at
			// head.
			if (removed == current)
				beforeStart = (current = current.prev) == null;
		}
	    /**
		 * Return the current value. Re-adjust the state. 
		 */
		public Map.Entry next () {
	    	if (beforeStart) {
	    		beforeStart = false;
	    		current = head;
	    	} else
				current = current != null ? current.next : null;
	    	// will be null if nothing
	    	return current;       
	    }

		/**
	     * Tell whether there are more entries 
	     */
		public boolean hasNext () {
			if (beforeStart)
				return head != null;
			else
				return current != null && current.next != null;
	    }		
	}
}
