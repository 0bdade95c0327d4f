/*
 * Keeps a table of directed costs between integer ids and totals them along a path. Each source id
 * maps to an Entry that holds its costs to target ids. A lookup falls back to the default cost
 * when no entry exists yet, the source is unknown or the target is unknown. The default cost is
 * zero until setDefaultCost is called.
 */
package bg.epay.app.utils;

import android.util.SparseArray;
import android.util.SparseIntArray;

public final class LogicalMatrix
{
	private static final class Entry
	{
		private SparseIntArray mPaths = new SparseIntArray();

		/**
		 * The first target and cost are always stored. The varargs are read as (target, cost)
		 * pairs, so a trailing unpaired value is ignored and a repeated target keeps its last
		 * cost.
		 */
		private Entry(int id, int cost, int... pairs)
		{
			mPaths.put(id, cost);
			if (pairs != null && pairs.length > 0)
			{
				for (int i = 0; i < pairs.length - 1; i += 2)
					mPaths.put(pairs[i], pairs[i + 1]);
			}
		}

		private int getCost(int id, int defaultCost)
		{
			return mPaths.get(id, defaultCost);
		}
	}

	private int mDefCost;

	private SparseArray<Entry> mData;


	/**
	 * Sums the cost of each consecutive pair, so {4, 7, 9} gives getCost(4, 7) + getCost(7, 9).
	 * Null or fewer than two ids gives 0.
	 */
	public int getCost(int[] ids)
	{
		int cost = 0;
		if (ids != null && ids.length >= 2)
		{
			int prev = ids[0];
			for (int i = 1; i < ids.length; i++)
			{
				cost += getCost(prev, ids[i]);
				prev = ids[i];
			}
		}
		return cost;
	}

	public int getCost(int id1, int id2)
	{
		if (mData == null)
		{
			EpayLog.debug(EpayLog.Head.SYS_SECURITY, "logma3x - data is null - return [%s->%s : %s]", id1, id2, mDefCost);
			return mDefCost;
		}
		Entry e1 = mData.get(id1);
		if (e1 == null)
		{
			EpayLog.debug(EpayLog.Head.SYS_SECURITY, "logma3x - entry is null - return [%s->%s : %s]", id1, id2, mDefCost);
			return mDefCost;
		}
		int cost = e1.getCost(id2, mDefCost);

		EpayLog.debug(EpayLog.Head.SYS_SECURITY, "logma3x - return [%s->%s : %s]", id1, id2, cost);

		return cost;
	}

	public void setDefaultCost(int defCost)
	{
		mDefCost = defCost;
	}

	public void removeEntry(int id)
	{
		if (mData == null)
			return;
		mData.remove(id);
	}

	public void addEntry(int id, int endId, int endCost, int... others)
	{
		addEntry(id, new Entry(endId, endCost, others));
	}

	/**
	 * Creates the map on first use; a second entry for the same id replaces the first.
	 */
	public void addEntry(int id, Entry entry)
	{
		if (entry == null)
			return;

		if (mData == null)
			mData = new SparseArray<Entry>();

		mData.put(id, entry);
	}
}
