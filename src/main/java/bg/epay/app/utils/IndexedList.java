package bg.epay.app.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * adaptive index list of <T></T>
 * holds data relative to a index string
 * useful for list building with filtering and searching
 * <p>
 * NOT THREAD SAFE!
 */
@SuppressWarnings("unused")
public final class IndexedList<T> implements Iterable<T> {
    private List<T> mValues;
    private Map<String, T> mIndex;

    /** returns an iterable list view of this indexed list - returned object is strictly read-only */
    public List<T> getListView() {
        // Creates the empty storage so a list view is always returned, never null.
        if (mValues == null) _refresh();
        return Collections.unmodifiableList(mValues);
    }

    /** sort the indexed list */
    public void sort(Comparator<T> comparator) {
        // Before the first add there is nothing to sort.
        if (mValues == null) return;
        Collections.sort(mValues, comparator);
    }

    /** get a list from the indexed list after a scan page is performed - if scan = null a direct copy is returned */
    public List<T> get(List<T> dest, Scan<T> scan, Comparator<T> comparator, int count, int first) {
        if (mValues == null) return null;
        if (dest == null) dest = new ArrayList<>();

        if (scan != null) {
            for (T t : mValues) {
                if (!scan.onScan(t)) continue;
                dest.add(t);
            }
        } else dest.addAll(mValues);

        if (comparator != null) {
            Collections.sort(dest, comparator);
        }

        // count 0 means up to the end. Example: 12 matches, first 10 and count 5 gives items 10
        // and 11. The result is a subList view backed by dest.
        if (count<=0 && first <= 0) return dest;
        int n = dest.size();
        if (count == 0) count = n;
        return dest.subList(Math.min(first, n), Math.min(first + count, n));
    }

    /**
     * adds object to list
     */
    public void add(String id, T new_o) {
        add(id, new_o, false);
    }

    /**
     * adds object to list
     */
    public void add(String id, T new_o, boolean at_first) {
        if (id == null) {
            EpayLog.error(EpayLog.Head.DEFAULT, "attempted to add object to indexed list with null id [%s,%s,%s]", id, new_o, at_first);
            return;
        }

        // Both containers are created together on first add, so a null mValues always means
        // nothing was ever added.
        if (mValues == null) {
            _refresh();
        } else {
            // An existing id is removed first, so a replaced item moves to the end, or to the
            // front with at_first.
            remove(id);
        }
        if (at_first) {
            mValues.add(0, new_o);
        } else {
            mValues.add(new_o);
        }
        mIndex.put(id, new_o);
    }

    /**
     * gets an object from the list with provided id
     */
    public T get(String id) {
        if (mValues == null) return null;
        if (id == null) return null;
        return mIndex.get(id);
    }

    /**
     * removes an object from the list with provided id
     */
    public T remove(String id) {
        if (mValues == null) return null;
        if (id == null) return null;
        T item = mIndex.remove(id);
        if (item != null) {
            for (int i = 0; i < mValues.size(); i++) {
                if (mValues.get(i) == item) {
                    mValues.remove(i);
                    break;
                }
            }
        }
        return item;
    }

    /**
     * gets an object from the list with provided index
     */
    public T get(int index) {
        if (mValues == null) return null;
        if (index < 0 || index >= mValues.size()) return null;
        return mValues.get(index);
    }

    /**
     * removes an object from the list with provided index
     */
    public T remove(int index) {
        if (mValues == null) return null;
        if (index < 0 || index >= mValues.size()) return null;
        T item = mValues.remove(index);
        if (item != null) {
            String id = null;
            // Reverse lookup by identity, scanning the whole map. If one object is stored under
            // several ids, only the last key seen is removed.
            for (Map.Entry<String, T> entry : mIndex.entrySet()) {
                T e_val = entry.getValue();
                if (e_val == null) continue;
                if (e_val == item) {
                    id = entry.getKey();
                }
            }
            if (id != null) mIndex.remove(id);
        }
        return item;
    }

    /**
     * clears the IndexedList
     */
    public void clear() {
        if (mValues == null) return;
        mValues.clear();
        mIndex.clear();
    }

    /**
     * returns amount of items currently in the indexed list
     */
    public int size() {
        if (mValues == null) return 0;
        return mValues.size();
    }

    /**
     * checks if indexed list is empty
     */
    public boolean isEmpty() {
        if (mValues == null) return true;
        return mValues.isEmpty();
    }

    @Override
    public Iterator<T> iterator() {
        if (mValues == null) {
            // Before the first add, iteration yields nothing.
            return new Iterator<T>() {
                @Override
                public boolean hasNext() {
                    return false;
                }

                @Override
                public T next() {
                    return null;
                }
            };
        }
        return mValues.iterator();
    }

    private void _refresh() {
        if (mValues == null) mValues = new ArrayList<>();
        if (mIndex == null) mIndex = new HashMap<>();
    }

    public interface Scan<T> {
        boolean onScan(T t);
    }
}
