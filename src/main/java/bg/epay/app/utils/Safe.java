/*
 * Provides static helpers that check bounds on arrays and lists, cast with a default, and parse a
 * value through a String constructor. It also provides a small family of loosely typed containers
 * (Array, Hash, Scalar) that share Object-keyed read, write and delete calls and print as an
 * indented tree. Callback iterators get their fields filled in before each run call and can stop
 * the loop through a flag. Bit-flag helpers test and set masks on ints.
 */
package bg.epay.app.utils;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class Safe
{
	private Safe()
	{}

	/**
	 * Returns the previous value. A null array or an out-of-range index writes nothing and returns
	 * null, the same result as a stored null.
	 */
	public static <T> T set(T[] data, int id, T v)
	{
		if (data == null)
			return null;
		if (id < 0 || id >= data.length)
			return null;
		T old = data[id];
		data[id] = v;
		return old;
	}

	/**
	 * Grows the list with nulls up to id. With size 2 and id 4, slots 2, 3 and 4 are added as null
	 * and then slot 4 is set; the returned old value is null for new slots.
	 */
	public static <T> T set(List<T> data, int id, T v)
	{
		if (data == null)
			return null;
		if (id < 0)
			return null;
		for (int i = data.size(); id >= i; i++)
			data.add(null);
		return data.set(id, v);
	}

	public static <T> T get(T[] data, int id)
	{
		return get(data, id, null);
	}

	public static <T> T get(T[] data, int id, T def)
	{
		if (data == null)
			return def;
		if (id < 0 || id >= data.length)
			return def;
		return data[id];
	}

	public static <T> T get(List<T> data, int id)
	{
		return get(data, id, null);
	}

	public static <T> T get(List<T> data, int id, T def)
	{
		if (data == null)
			return def;
		if (id < 0 || id >= data.size())
			return def;
		return data.get(id);
	}

	/**
	 * Reuses the first null slot, else appends; returns the index used, or -1 for a null list or
	 * value. [a, null, c] puts v at 1; [a, b] appends at 2, the old size.
	 */
	public static <T> int addFirstUnused(List<T> data, T v)
	{
		int id = -1;
		if (data == null || v == null)
			return id;

		int size = data.size();
		for (int i = 0; i < size; i++)
		{
			if (data.get(i) == null)
			{
				id = i;
				break;
			}
		}
		if (id < 0)
		{
			data.add(v);
			return size;
		}
		data.set(id, v);

		return id;
	}

	public static <T> T parse(Object v, Class<T> cls)
	{
		return parse(v, cls, null);
	}

	/**
	 * A value already of cls is returned as is. Anything else goes through toString into the
	 * String overload, so an Integer 5 asked for as Long becomes "5" and then new Long("5"). A
	 * null cls gives null, not def.
	 */
	public static <T> T parse(Object v, Class<T> cls, T def)
	{
		if (cls == null)
			return null;
		if (v == null)
			return def;
		if (cls.isInstance(v))
			return cls.cast(v);

		return parse(v.toString(), cls, def);
	}

	public static <T> T parse(String v, Class<T> cls)
	{
		return parse(v, cls, null);
	}

	/**
	 * Works for any class with a public constructor taking one String, such as Integer or Double.
	 * If the constructor is missing or throws, for example on "x" for Integer, the error is logged
	 * and def is returned.
	 */
	public static <T> T parse(String v, Class<T> cls, T def)
	{
		if (cls == null)
			return null;
		try
		{
			Constructor<T> con = cls.getConstructor(String.class);
			return con.newInstance(v);
		}
		catch (Exception ex)
		{
			EpayLog.warning(EpayLog.Head.TEST, "could not parse [%s] as [%s] - %s", v, cls, ex);
			return def;
		}
	}

	public static <T> T cast(Object v, Class<T> cls)
	{
		return cast(v, cls, null);
	}

	/**
	 * Never converts: returns v only when it is already an instance of cls, otherwise def,
	 * including when cls is null.
	 */
	public static <T> T cast(Object v, Class<T> cls, T def)
	{
		if (cls == null || v == null)
			return def;
		if (cls.isInstance(v))
			return cls.cast(v);

		return def;
	}





	public static interface Hashable
	{
		abstract Hash toHash();
	}

	/**
	 * Base of the loosely typed containers. Subclasses define raw read, write and delete by Object
	 * key, and the final helpers add casting (R, D) or parsing (P) to a wanted class. The private
	 * constructor limits subclasses to classes nested in Safe.
	 */
	public static abstract class Structure
	{
		private final static byte SOURCE_NONE = 0;
		private final static byte SOURCE_ARRAY = 1;
		private final static byte SOURCE_HASH = 2;
		private final static String HEAD_TOKEN = "| ";


		private Structure()
		{}

		// W = write, R = read, D = delete
		public abstract void W(Object k, Object v);

		public abstract Object R(Object k);

		public abstract Object D(Object k);

		public abstract void clear();

		public abstract int size();


		public final boolean isEmpty()
		{
			return size() == 0;
		}

		public final <T> T R(Object k, Class<T> cls)
		{
			return R(k, cls, null);
		}

		public final <T> T R(Object k, Class<T> cls, T def)
		{
			// Gives def both when the key is missing and when the stored value has another type.
			return cast(R(k), cls, def);
		}

		public final <T> T D(Object k, Class<T> cls)
		{
			return D(k, cls, null);
		}

		public final <T> T D(Object k, Class<T> cls, T def)
		{
			return cast(D(k), cls, def);
		}

		public final <T> T P(Object k, Class<T> cls)
		{
			return P(k, cls, null);
		}

		/**
		 * Parses rather than casts, so a stored "42" read as Integer yields 42 where R would give
		 * def.
		 */
		public final <T> T P(Object k, Class<T> cls, T def)
		{
			return parse(R(k), cls, def);
		}

		// returns the value as a structure, wrapping plain values in a Scalar
		public final Structure T(Object k)
		{
			// Never returns null: a missing value becomes an empty Scalar, so T calls can be
			// chained.
			Object v = R(k);
			if (v == null)
				return new Scalar(null);
			if (v instanceof Structure)
				return (Structure)v;
			return new Scalar(v);
		}

		@Override
		final public String toString()
		{
			StringBuilder sb = new StringBuilder();
			_format(sb, 0, this, SOURCE_NONE);
			return sb.toString();
		}

		/**
		 * Writes each value followed by a comma and newline. head1 holds level copies of the token
		 * and head0 one fewer; at level 1, head0 is empty and head1 is one token. A Hash key is
		 * written before recursing, so only array items (SOURCE_ARRAY) print their own indent.
		 */
		private static void _format(final StringBuilder sb, int level, Object v, byte source)
		{
			String head0 = "";
			String head1 = "";
			if (level > 0)
			{
				for (int i = 0; i < level - 1; i++)
					head0 += HEAD_TOKEN;
				head1 = head0 + HEAD_TOKEN;
			}
			if (source == SOURCE_ARRAY)
				sb.append(head0);

			if (v == null)
				sb.append("null,\n");
			else if (v instanceof Hash)
			{
				sb.append("{\n");
				final String head2 = head1;
				((Hash)v).forEach(new MapIterator<String, Object>()
				{
					@Override
					public void run()
					{
						sb.append(head2).append(key).append(": ");
						_format(sb, level + 1, value, SOURCE_HASH);
					}
				});
				sb.append(head1).append("},\n");
			}
			else if (v instanceof Array)
			{
				sb.append("[\n");
				((Array)v).forEach(new ListIterator<Object>()
				{
					@Override
					public void run()
					{
						_format(sb, level + 1, item, SOURCE_ARRAY);
					}
				});
				sb.append(head1).append("],\n");
			}
			else if (v instanceof Scalar)
				_format(sb, level, ((Scalar)v).R(), SOURCE_NONE);
			else
				sb.append(v.toString()).append(",\n");
		}
	}

	/**
	 * forEach fills key, value and data before each run call; setting end to true inside run stops
	 * the loop before the next entry.
	 */
	@Deprecated
	public static abstract class MapIterator<K, V> implements Runnable
	{
		protected K key;
		protected V value;
		protected Map<K, V> data;
		protected boolean end;
	}

	@Deprecated
	public static abstract class ListIterator<T> implements Runnable
	{
		protected T item;
		protected int index;
		protected List<T> data;
		protected boolean end;
	}




	/**
	 * Entries with a null key are skipped, but null values are still passed to run.
	 */
	@Deprecated
	public static <K, V> void forEach(Map<K, V> data, MapIterator<K, V> iter)
	{
		if (data == null || iter == null)
			return;
		for (Map.Entry<K, V> e : data.entrySet())
		{
			if (iter.end)
				return;
			if (e == null)
				continue;
			K k = e.getKey();
			V v = e.getValue();
			if (k == null)
				continue;
			iter.data = data;
			iter.key = k;
			iter.value = v;
			iter.run();
		}
	}

	/**
	 * Null items are skipped, so index is the item's real position and can jump. The size is read
	 * once, so items added during the loop are not visited.
	 */
	@Deprecated
	public static <T> void forEach(List<T> data, ListIterator<T> iter)
	{
		if (data == null || iter == null)
			return;
		for (int i = 0, n = data.size(); i < n; i++)
		{
			if (iter.end)
				return;
			T item = data.get(i);
			if (item == null)
				continue;
			iter.data = data;
			iter.item = item;
			iter.index = i;
			iter.run();
		}
	}


	/**
	 * Stores values in a list addressed by index. Object keys are parsed to Integer, so "3" and 3
	 * reach the same slot, and a null or unparsable key becomes -1, which writes nothing and reads
	 * null.
	 */
	public static final class Array extends Structure implements Iterable<Object>
	{
		private ArrayList<Object> data = new ArrayList<>();


		@Override
		public Iterator<Object> iterator()
		{
			return data.iterator();
		}

		private int _fixIndex(Object k)
		{
			return Safe.parse(k, Integer.class, -1);
		}
		@Override
		public void W(Object k, Object v)
		{
			W(_fixIndex(k), v);
		}
		@Override
		public Object R(Object k)
		{
			return R(_fixIndex(k));
		}
		@Override
		public Object D(Object k)
		{
			return D(_fixIndex(k));
		}
		@Override
		public int size()
		{
			return data.size();
		}
		@Override
		public void clear()
		{
			data.clear();
		}

		public void W(Object v)
		{
			W(data.size(), v);
		}
		/**
		 * Writing past the end pads with nulls: with size 1 and k 3, slots 1 and 2 become null.
		 * Negative k is ignored, and W(v) appends by using k = size.
		 */
		public void W(int k, Object v)
		{
			if (k < 0)
				return;
			for (int i = data.size(); k >= i; i++)
				data.add(null);
			data.set(k, v);
		}

		public Object R(int k)
		{
			if (k < 0 || k >= data.size())
				return null;
			return data.get(k);
		}

		/**
		 * Removing shifts every later item down one index.
		 */
		public Object D(int k)
		{
			if (k < 0 || k >= data.size())
				return null;
			return data.remove(k);
		}

		@Deprecated
		public void forEach(ListIterator<Object> iter)
		{
			Safe.forEach(data, iter);
		}


		public Array()
		{}

		/**
		 * Copies element by element and keeps null elements as their own slots.
		 */
		public <T> Array(List<T> source)
		{
			this();
			if (source != null)
			{
				for (int i = 0, n = source.size(); i < n; i++)
					W(i, source.get(i));
			}
		}
		/**
		 * Shallow copy: the new list holds the same element objects.
		 */
		public Array(Array source)
		{
			data = new ArrayList<>(source.data);
		}
		public Array(Object... source)
		{
			this();
			if (source != null)
			{
				for (int i = 0; i < source.length; i++)
					W(i, source[i]);
			}
		}
	}




	/**
	 * Holds one value under the null key; any non-null key reads null and writes or deletes
	 * nothing. size is always 1, even when the value is null, and clear leaves the value in place.
	 */
	@Deprecated
	public static final class Scalar extends Structure
	{
		private Object value;

		@Override
		public void clear()
		{}

		@Override
		public int size()
		{
			return 1;
		}

		@Override
		public void W(Object k, Object v)
		{
			if (k == null)
				W(v);
		}

		@Override
		public Object R(Object k)
		{
			return k == null ? R() : null;
		}

		@Override
		public Object D(Object k)
		{
			if (k == null)
			{
				Object v = value;
				value = null;
				return v;
			}
			return null;
		}


		public void W(Object v)
		{
			value = v;
		}

		public Object R()
		{
			return value;
		}


		public Scalar(Object v)
		{
			value = v;
		}
	}




	/**
	 * Keyed by String only. A non-String Object key casts to null, so it is ignored on write and
	 * gives null on read or delete, which means 5 and "5" are different keys.
	 */
	public static final class Hash extends Structure implements Iterable<Map.Entry<String, Object>>
	{
		private HashMap<String, Object> data = new HashMap<String, Object>();


		@Override
		public Iterator<Map.Entry<String, Object>> iterator()
		{
			return data.entrySet().iterator();
		}

		@Override
		public void W(Object k, Object v)
		{
			W(Safe.cast(k, String.class), v);
		}
		@Override
		public Object R(Object k)
		{
			return R(Safe.cast(k, String.class));
		}
		@Override
		public Object D(Object k)
		{
			return D(Safe.cast(k, String.class));
		}
		@Override
		public int size()
		{
			return data.size();
		}
		@Override
		public void clear()
		{
			data.clear();
		}

		public void W(String k, Object v)
		{
			if (k == null)
				return;
			data.put(k, v);
		}

		public Object R(String k)
		{
			if (k == null)
				return null;
			return data.get(k);
		}

		public Object D(String k)
		{
			if (k == null)
				return null;
			return data.remove(k);
		}

		@Deprecated
		public void forEach(MapIterator<String, Object> iter)
		{
			Safe.forEach(data, iter);
		}

		/**
		 * rep lists (old, new) key pairs. Each old key is removed, and its value is stored under
		 * the new key only when it is non-null, so ["a", "b"] moves a to b and replaces any b.
		 * Pairs run in order, so a later pair can move a key that an earlier pair wrote.
		 */
		public void remap(String[] rep)
		{
			if (rep == null)
				return;
			String k1, k2;
			Object value;
			for (int i = 0; i < rep.length; i += 2)
			{
				k1 = rep[i];
				value = D(k1);
				if (value != null)
				{
					k2 = rep[i + 1];
					W(k2, value);
				}
			}
		}


		public Hash()
		{}

		/**
		 * With no key names, copies the whole map shallowly. Otherwise copies only the named keys
		 * and stores null for names absent from hash.
		 */
		public Hash(Hash hash, String... kk)
		{
			if (kk == null || kk.length == 0)
				data = new HashMap<String, Object>(hash.data);
			else
				for (String k : kk)
					data.put(k, hash.data.get(k));
		}

		/**
		 * Reads source as alternating key and value; a trailing unpaired item is dropped and
		 * non-String keys are skipped by W.
		 */
		public Hash(Object... source)
		{
			this();
			if (source != null)
			{
				int i = 0;
				while (i + 1 < source.length)
				{
					W(source[i++], source[i++]);
				}
			}
		}


		/**
		 * Pairs pp[0] with pp[1], pp[2] with pp[3] and so on; a trailing odd element is ignored.
		 */
		public static Hash enwrap(String[] pp)
		{
			if (pp == null)
				return null;
			Hash hash = new Hash();
			for (int i = 1; i < pp.length; i += 2)
				hash.W(pp[i - 1], pp[i]);
			return hash;
		}


		/**
		 * Builds a new Hash with upper-cased keys and the same values. Keys that differ only in
		 * case collide, and the one met last in HashMap iteration order wins.
		 */
		public static Hash uc_keys(Hash hash)
		{
			if (hash == null)
				return null;
			Hash clear = new Hash();
			for (Map.Entry<String, Object> e : hash.data.entrySet())
			{
				String k = e.getKey();
				Object v = e.getValue();
				if (k == null)
					continue;
				clear.data.put(k.toUpperCase(), v);
			}
			return clear;
		}
	}



	/**
	 * True when any bit of flags is set, not all of them: 0b0101 with flags 0b0011 gives true.
	 */
	public static boolean hasFlags(int value, int flags)
	{
		return (value & flags) != 0;
	}

	/**
	 * Sets or clears every bit in flags and leaves the other bits alone: 0b0101 with flags 0b0011
	 * and false gives 0b0100.
	 */
	public static int toggleFlags(int value, int flags, boolean state)
	{
		if (state)
			value |= flags;
		else
			value &= ~flags;

		return value;
	}
}
