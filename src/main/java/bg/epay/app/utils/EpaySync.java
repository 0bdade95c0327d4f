/*
 * Queues Runnables while inactive and runs or dispatches them once active. post() runs a task
 * inline when there is no Handler or the caller is already on the target Looper; otherwise it
 * posts the task to the Handler. While inactive, post() appends the task to a lazily created list.
 * setActive(true) alone does not flush that list, so play() must be called after it, and play()
 * then replays the tasks in order and discards the list. Listeners added through addListener are
 * fanned out by one SuperListener, which is notified before each post, play and active change.
 * LOCK guards post, play and listener changes, but not setActive or the setters.
 */
package bg.epay.app.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EpaySync {
    @SuppressWarnings("unused")
    public interface Listener {
        void onEpaySyncActive(boolean active);
        void onEpaySyncPost(Runnable r);
        void onEpaySyncPlay();
    }

    /**
     * Gives empty bodies for every callback, so a subclass overrides only the ones it needs.
     */
    public static abstract class Adapter implements Listener {
        @Override
        public void onEpaySyncActive(boolean active) {}
        @Override
        public void onEpaySyncPost(Runnable r) {}
        @Override
        public void onEpaySyncPlay() {}
    }

    /**
     * Forwards each callback to every registered listener in the order they were added.
     * CopyOnWriteArrayList iterates over a snapshot, so a listener may add or remove listeners
     * during a callback without a ConcurrentModificationException.
     */
    private static final class SuperListener implements Listener {
        @Override
        public void onEpaySyncPost(Runnable r) {
            for (Listener l : mData) {
                l.onEpaySyncPost(r);
            }
        }
        @Override
        public void onEpaySyncPlay() {
            for (Listener l : mData) {
                l.onEpaySyncPlay();
            }
        }
        @Override
        public void onEpaySyncActive(boolean active) {
            for (Listener l : mData) {
                l.onEpaySyncActive(active);
            }
        }
        private List<Listener> mData = new CopyOnWriteArrayList<>();
        private SuperListener() {}
        private void add(Listener modal) {
            if (modal == null) return;
            // Duplicates are not filtered, so a listener added twice is called twice, and each
            // remove() drops only one occurrence.
            mData.add(modal);
        }
        private void remove(Listener modal) {
            if (modal == null) return;
            mData.remove(modal);
        }
    } // SuperListener

    private boolean mActive = false;
    /**
     * Stays null until the first post while inactive, and play() resets it to null after draining.
     */
    private List<Runnable> mPlayScript;
    private Handler mHandler;
    private Looper  mLooper;
    private Context mContext;
    private Listener mListener;
    private final Object LOCK = new Object();

    public EpaySync() { super(); }

    public boolean isActive() { return mActive; }
    public boolean isEmpty() { return mPlayScript == null || mPlayScript.isEmpty(); }
    public void post(Runnable r) {
        if (r == null) return;
        synchronized (LOCK) {
            if (mListener != null) mListener.onEpaySyncPost(r);
            if (mActive) {
                // An inline run happens while LOCK is held, so a task that calls post or play on
                // this object re-enters the lock on the same thread, which Java monitors allow.
                if (mHandler == null || mLooper == Looper.myLooper()) { r.run(); }
                else { mHandler.post(r); }
            } else {
                if (mPlayScript == null) mPlayScript = new ArrayList<>();
                mPlayScript.add(r);
            }
        }
    }

    public void play() {
        synchronized (LOCK) {
            // When inactive or with nothing queued, play returns without notifying listeners and
            // keeps any queue for a later call.
            if (!mActive || mPlayScript == null) return;
            if (mListener != null) mListener.onEpaySyncPlay();
            // Inline versus Handler dispatch is decided once for the whole batch, and queued order
            // is kept either way.
            final boolean handle = (mHandler != null) && (mLooper != Looper.myLooper());
            for (Runnable r : mPlayScript) {
                if (r == null) continue;
                if (handle) mHandler.post(r);
                else r.run();
            }
            mPlayScript.clear();
            mPlayScript = null;
        }
    }

    /**
     * Not synchronized. Listeners see the new value before mActive changes, and queued tasks wait
     * until play() is called.
     */
    public void setActive(boolean active) {
        if (mListener != null) mListener.onEpaySyncActive(active);
        mActive = active;
    }
    @SuppressWarnings("unused")
    @Deprecated
    public void setHandler(Handler h) {
        // Deriving mLooper from the Handler keeps the pair consistent, so the same-looper check in
        // post and play compares against the Handler's own thread.
        mHandler = h;
        if (h == null) mLooper = null;
        else mLooper = mHandler.getLooper();
    }

    public void setLooper(Looper looper) {
        // Creates a new Handler on the given Looper. Passing null clears both, after which every
        // task runs inline on the caller's thread.
        mLooper = looper;
        if (mLooper == null) mHandler = null;
        else mHandler = new Handler(mLooper);
    }

    public void setContext(Context context) { mContext = context; }
    public Context getContext() { return mContext; }

    public void removeListener(Listener l) {
        synchronized (LOCK) {
            // Creating the SuperListener here makes the cast valid, since mListener is only ever
            // assigned a SuperListener. Removing an unknown or null listener has no effect.
            if (mListener == null) mListener = new SuperListener();
            ((SuperListener)mListener).remove(l);
        }
    }

    public void addListener(Listener l) {
        synchronized (LOCK) {
            if (mListener == null) mListener = new SuperListener();
            ((SuperListener)mListener).add(l);
        }
    }
} // class
