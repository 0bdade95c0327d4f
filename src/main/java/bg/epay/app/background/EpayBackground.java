/*
 * Base for long-running checks that report results to any number of listeners. Subclasses provide
 * refresh, stop and clear, and they send requests through a queue created on first use. They
 * announce results by calling onEpayBackgroundEnd on the object from getListeners, which forwards
 * the call to each registered listener in the order they were added.
 */
package bg.epay.app.background;

import bg.epay.app.communication.EpayCom;
import bg.epay.app.utils.EpayLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class EpayBackground {

    private SuperListener mListener;

    private EpayCom.Queue mQueue;

    public abstract void refresh();

    public abstract void stop();

    public abstract void clear();

    protected EpayCom.Queue getQueue() {

        if (mQueue == null) {

            mQueue = EpayCom.Queue.create();
        }

        return mQueue;
    }

    /**
     * Created lazily. Subclasses get one forwarding listener whose dispatch reaches every listener
     * registered through addListener.
     */
    protected Listener getListeners() {

        if (mListener == null) {

            mListener = new SuperListener();
        }

        return mListener;
    }

    public void addListener(Listener listener) {

        if (mListener == null) {

            getListeners();
        }

        // A listener that is already present is not added again.
        if (!mListener.mListeners.contains(listener)) {

            EpayLog.debug(EpayLog.Head.SYS_SERVICE, "background - adding listener [%s] to [%s]", listener, this);

            synchronized (this) {

                mListener.mListeners.add(listener);
            }
        }
    }

    public void removeListener(Listener listener) {

        if (mListener == null) {

            return;
        }

        EpayLog.debug(EpayLog.Head.SYS_SERVICE, "background - removing listener [%s] to [%s]", listener, this);

        synchronized (this) {

            mListener.mListeners.remove(listener);
        }
    }

    public void clearListeners() {

        if (mListener == null) {

            return;
        }

        EpayLog.debug(EpayLog.Head.SYS_SERVICE, "background - clear listeners from [%s]", this);

        synchronized (this) {

            mListener.mListeners.clear();
        }
    }

    public interface Listener {

        public void onEpayBackgroundEnd(Object... data);
    }

    private static final class SuperListener implements Listener {

        /**
         * A copy-on-write list lets dispatch iterate while listeners are added or removed, and
         * each dispatch sees the list as it was when it began.
         */
        private final List<Listener> mListeners = new CopyOnWriteArrayList<>();

        @Override
        public void onEpayBackgroundEnd(Object... data) {

            for (Listener listener : mListeners) {

                listener.onEpayBackgroundEnd(data);
            }
        }
    }
}
