/*
 * Checks with JUnit that LinkedMap and its subclass IndexedMap keep entries in insertion order.
 * putIfAbsent keeps the first value and appends only new keys. A removed key that is put again
 * goes to the end. Iterators made before removals skip the removed entries. IndexedMap.getEntry
 * gives the entry before a key, and equality depends on the entries and their order.
 */
package util.map;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class LinkedMapTest {

	/**
	 * Each key gets its upper-case form as value, so "b" maps to "B"; a key already present keeps
	 * its value.
	 */
	private static LinkedMap map (LinkedMap m, String... keys) {
		for (String k : keys)
			m.putIfAbsent (k, k.toUpperCase ());
		return m;
	}

	/**
	 * Stops on hasNext, so the null that next returns past the end is never added to the list.
	 */
	private static List<Object> keys (Iterator it) {
		List<Object> l = new ArrayList<> ();
		while (it.hasNext ())
			l.add (((Map.Entry) it.next ()).getKey ());
		return l;
	}

	@Test
	public void putIfAbsentKeepsFirstValueAndInsertionOrder () {
		for (LinkedMap m : new LinkedMap[] { new LinkedMap (), new IndexedMap () }) {
			map (m, "b", "a", "c");
			// b is present, so its old value B comes back, and neither its value nor its place
			// changes.
			assertEquals ("B", m.putIfAbsent ("b", "other"));
			assertEquals (3, m.size ());
			assertEquals ("b", m.firstEntry ().getKey ());
			assertEquals ("c", m.lastEntry ().getKey ());
			assertEquals ("[b=B, a=A, c=C]", m.toString ());
			assertEquals ("B", m.remove ("b"));
			assertNull (m.remove ("b"));
			assertEquals (2, m.size ());
			assertEquals ("a", m.firstEntry ().getKey ());
			// Null means b was absent; it is appended after c with the new value B2.
			assertNull (m.putIfAbsent ("b", "B2"));
			assertEquals ("[a=A, c=C, b=B2]", m.toString ());
		}
	}

	@Test
	public void iteratorsStayRightWhenEntriesAreRemovedUnderThem () {
		LinkedMap m = map (new IndexedMap (), "a", "b", "c", "d", "e");
		Iterator fwd = m.iterator (), head = m.headFirstIterator (), back = m.descendingIterator ();
		assertEquals ("a", ((Map.Entry) fwd.next ()).getKey ());
		assertEquals ("a", ((Map.Entry) head.next ()).getKey ());
		assertEquals ("e", ((Map.Entry) back.next ()).getKey ());
		m.remove ("b");    // the forward cursors' next entry
		m.remove ("a");    // the head-first iterator's current entry, with no predecessor
		m.remove ("d");    // the descending cursor
		m.remove ("e");    // the forward iterators' end
		m.putIfAbsent ("f", "F");    // seen only by the head-first iterator
		// The forward and descending iterators reach c and stop, since b, d and e are gone.
		assertEquals (List.of ("c"), keys (fwd));
		assertEquals (List.of ("c", "f"), keys (head));
		assertEquals (List.of ("c"), keys (back));
		// Past their end the iterators return null rather than throwing NoSuchElementException.
		assertNull (fwd.next ());
		assertNull (back.next ());
		assertNull (head.next ());

		Iterator last = m.descendingIterator ();
		m.remove ("f");
		m.remove ("c");    // the last entry of its range
		assertFalse (last.hasNext ());
		assertNull (last.next ());
	}

	@Test
	public void getEntryReturnsThePrecedingEntry () {
		IndexedMap m = (IndexedMap) map (new IndexedMap (), "a", "b", "c");
		// The entry before the key: the first key and a missing key both give null.
		assertEquals ("a", m.getEntry ("b").getKey ());
		assertNull (m.getEntry ("a"));
		assertNull (m.getEntry ("x"));
		m.remove ("b");
		assertEquals ("a", m.getEntry ("c").getKey ());
		assertFalse (m.contains ("b"));
	}

	@Test
	public void equalsAndHashCodeFollowEntriesInOrder () {
		LinkedMap m = map (new LinkedMap (), "a", "b");
		// Equality ignores whether the map is a LinkedMap or an IndexedMap but not the order of
		// entries.
		assertEquals (m, map (new IndexedMap (), "a", "b"));
		assertEquals (m.hashCode (), map (new IndexedMap (), "a", "b").hashCode ());
		assertNotEquals (m, map (new LinkedMap (), "b", "a"));
		assertNotEquals (m, map (new LinkedMap (), "a"));
		LinkedMap other = new LinkedMap ();
		other.putIfAbsent ("a", "A");
		other.putIfAbsent ("b", "other");
		// The keys match but the value of b differs, so values count too.
		assertNotEquals (m, other);
	}
}
