/*
 * Bidirectional map that compares keys and values by reference (==) rather than equals. forward
 * and reverse each bucket entries by identity hash code into lists of Pair, key to value and value
 * to key respectively. put writes both directions and drops the reverse entry of a replaced value;
 * get and containsKey read forward, getReverse and containsValue read reverse. The overridden
 * methods keep entries in these two maps rather than in the inherited HashMap table, with size
 * counted separately. entrySet, keySet and values return views of a fresh IdentityHashMap
 * snapshot, so changes to them do not write back.
 */
package zero.json.internal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

public class ReferenceMap extends HashMap
{
	/**
	 * No map operation touches this list; it is only returned by getStack and is left unchanged by
	 * clear.
	 */
	protected LinkedList	stack		= new LinkedList ();

	private static final long serialVersionUID = -2901398912062458669L;
	/**
	 * Keyed by identity hash code; each bucket is a list because distinct objects can share an
	 * identity hash.
	 */
	protected HashMap<Object, Object> forward = new HashMap<Object, Object>();
	protected HashMap<Object, Object> reverse = new HashMap<Object, Object>();
	/**
	 * Counts forward keys; put increments it only when no previous value was returned, and remove
	 * decrements it.
	 */
	int size = 0;

	public Object get ( Object key )
	{
		Object value = null;
		final Integer i = hc ( key );
		final List<Pair> pair = (List) forward.get ( i );
		if ( pair != null )
		{
			final Pair mapping = find ( pair, key,false );
			if ( mapping != null )
			{
				value = mapping.value;
			}
		}
		return value;
	}

	/**
	 * Returns a PairGen whose previousMapping holds the replaced value, or null for a new key; p
	 * and i are set only when a new bucket was created.
	 */
	public static PairGen map ( final HashMap<Object,Object> map, final Object key, final Object value )
	{
		final PairGen pg = new PairGen ();
		Pair orig = null;
		final Integer i = hc ( key );
		List<Pair> pair = (List<Pair>) map.get ( i );
		if ( pair == null )
		{
			final List<Pair> p = pair = new ArrayList<Pair> ();
			pg.p = p;
			pg.i = i;
			map.put ( i, p );
		}
		else
		{
			orig = find ( pair, key,false );
			if ( orig != null )
			{
				pg.previousMapping = orig.value;
				orig.value = value;
			}
		}
		// only add a new pair when the key was not already mapped
		if ( orig == null )
		{
			final Pair p = new Pair ( key,value );
			pair.add ( p );
		}
		return pg;
	}

	public Object put ( final Object key, final Object value )
	{
		// enter in forward mapping
		final PairGen pg = map ( forward, key, value );

		if ( pg.previousMapping == null )
		{
			size++;
		}

		// enter in reverse
		map ( reverse, value, key );

		// remove previous reverse mapping
		if ( pg.previousMapping != null && pg.previousMapping != value )
		{
			final Integer i = hc ( pg.previousMapping);
			final List<Pair> pair = (List<Pair>) reverse.get ( i );
			find ( pair,pg.previousMapping, true );
		}
		return pg.previousMapping;
	}

	public Object getReverse ( final Object value )
	{
		Object key = null;
		final Integer i = hc ( value );
		final List<Pair> pair = (List) reverse.get ( i );
		if ( pair != null )
		{
			final Pair mapping = find ( pair, value,false );
			if ( mapping != null )
			{
				key = mapping.value;
			}
		}
		return key;
	}

	public static class Pair
	{
		Object key,value;

		public Pair ( final Object k, final Object v )
		{
			key = k;
			value = v;
		}
	}

	public static class PairGen
	{
		List<Pair>	p;
		Object		previousMapping	= null;
		Integer		i;
	}

	/**
	 * Scans the bucket by reference equality and returns the first match or null; with remove set,
	 * the match is deleted through the iterator.
	 */
	public static Pair find ( final List<Pair> pair, final Object key,final boolean remove )
	{
		Pair ret = null;
		Pair p = null;
		for ( final ListIterator<Pair> li = pair.listIterator (); li.hasNext (); )
		{
			if ( (p = li.next ()).key == key )
			{
				ret = p;
				if ( remove )
				{
					li.remove ();
				}
				break;
			}
		}
		return ret;
	}

	public static Integer hc ( final Object s )
	{
		// System.identityHashCode(null) is 0, so a null key or value is stored in bucket 0 and
		// matched by ==.
		return Integer.valueOf ( System.identityHashCode(s) );
	}

	public LinkedList getStack ()
	{
		return stack;
	}

	public void clear () { forward.clear (); reverse.clear (); size = 0; }

	public boolean containsKey ( final Object key )
	{
		final List<Pair> pair = (List<Pair>) forward.get ( hc ( key ) );
		return pair != null && find ( pair, key, false ) != null;
	}

	public boolean containsValue ( final Object value )
	{
		final List<Pair> pair = (List<Pair>) reverse.get ( hc ( value ) );
		return pair != null && find ( pair, value, false ) != null;
	}

	public Set entrySet () { return flat ().entrySet (); }

	public boolean isEmpty () { return size == 0; }

	public Set keySet () { return flat ().keySet (); }

	public void putAll ( final Map map ) { throw new RuntimeException ("Not Implemented"); }

	public Object remove ( final Object key )
	{
		Object ret = null;
		final Integer i = hc ( key );
		final List<Pair> pair = (List) forward.get ( i );
		if ( pair != null )
		{
			final Pair p = find ( pair, key,true );
			if ( p != null )
			{
				ret = p.value;
				size--;
				final List<Pair> rev = (List<Pair>) reverse.get ( hc ( ret ) );
				final Pair r = rev == null ? null : find ( rev, ret, false );
				// The reverse pair is removed only when it still points back to this key, so a
				// value also mapped from another key keeps that reverse entry.
				if ( r != null && r.value == key )
				{
					rev.remove ( r );
				}
			}
		}
		return ret;
	}

	public int size ()
	{
		return size;
	}

	public Collection values ()
	{
		return flat ().values ();
	}

	private Map flat ()
	{
		// IdentityHashMap keeps the reference-equality semantics in the snapshot; a new map is
		// built on every call.
		final Map m = new IdentityHashMap ();
		for ( final Object o : forward.values () )
		{
			for ( final Pair p : (List<Pair>) o )
			{
				m.put ( p.key, p.value );
			}
		}
		return m;
	}
}
