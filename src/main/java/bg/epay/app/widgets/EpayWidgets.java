/*
 * Provides Android view helpers: visibility animations built from bit flags, staggered show or
 * hide of a group's children, asynchronous image loading that drops stale results, list and
 * recycler adapters that tell the binder whether a row view is new, list refresh and scroll
 * helpers, delayed posting with handler fallbacks, and soft keyboard control. animateVisibility is
 * the core. accordionView drives it once per child, reliablePost supplies its delays, and the
 * static ANIM_QUEUE holds each view's chain of pending requests. That chain advances when an
 * animation's end callback fires and is emptied by dropAnimations. Because the map is shared by
 * every caller, a new request for a view waits behind that view's playing request unless
 * ANIM_NO_QUEUE is set.
 */
package bg.epay.app.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import bg.epay.app.R;
import bg.epay.app.communication.EpayImageCache;
import bg.epay.app.data.EpayData;
import bg.epay.app.utils.EpayLog;
import bg.epay.app.utils.Safe;
import bg.epay.app.utils.SimpleTask;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static-only helper class: the private constructor blocks instances, and the only shared state is
 * ANIM_QUEUE.
 */
@SuppressWarnings("deprecation")
public final class EpayWidgets {

    /**
     * Bit flags for the animFlags arguments, combined with |. Setting both UP and DOWN, or both
     * LEFT and RIGHT, cancels that pair. KEEP_SPACE hides with INVISIBLE instead of GONE,
     * INTERP_REV swaps the accelerate and decelerate interpolators, NO_QUEUE skips the per-view
     * queue, and CHK_DELAY cancels a delayed run if the visibility changed while it waited.
     */
    public static final short
        ANIM_DOWN           = 0b000000001,
        ANIM_UP             = 0b000000010,
        ANIM_LEFT           = 0b000000100,
        ANIM_RIGHT          = 0b000001000,
        ANIM_SCALE          = 0b000010000,
        ANIM_FADE           = 0b000100000,
        ANIM_KEEP_SPACE     = 0b001000000,
        ANIM_INTERP_REV     = 0b010000000,
        ANIM_NO_QUEUE       = 0b100000000,
        ANIM_CHK_DELAY      = 0b1000000000;

    /**
     * Row binding callback. isNew is true when the view was just created or now shows a different
     * position than it last did, and false when the same view is rebound to the same position.
     */
    public interface Inflater<T> {
        void inflate(View view, T item, int position, boolean isNew);
    }

    /**
     * No-op TextWatcher, so that subclasses override only the callbacks they need.
     */
    public static abstract class TextAdapter implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * AnimationListener that turns possibly repeated end reports into a single onAnimationFinish
     * per run. animateVisibility and _dropAnimations call listeners with a null Animation, so
     * overrides must accept null.
     */
    public static abstract class AnimationAdapter implements Animation.AnimationListener {

        /**
         * Set when onAnimationFinish has fired for the current run; start and repeat clear it
         * again.
         */
        private boolean _isDone = false;

        @Override
        public void onAnimationStart(Animation animation) {
            _isDone = false;
        }

        // important to override this (onAnimationFinish), not this
        @Override
        public void onAnimationEnd(Animation animation) {
            // A second onAnimationEnd without a start or repeat in between is ignored here.
            if (!_isDone) {
                _isDone = true;
                onAnimationFinish(animation);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            _isDone = false;
        }

        /**
         * Subclasses override this rather than onAnimationEnd to get exactly one notice per run.
         */
        public void onAnimationFinish(Animation animation) {
        }
    }

    /**
     * Node of a per-view singly linked list of visibility requests. The head is stored in
     * ANIM_QUEUE, and any waiting requests hang off _next in call order.
     */
    private static final class AnimationRequest {

        int to;
        int animFlags;
        int duration;
        int delay;
        Animation.AnimationListener listener;
        /**
         * True once the head has started running. A head that was just promoted by
         * _playQueueNextAnim is still false until animateVisibility claims it.
         */
        boolean _isPlaying;
        /**
         * Next request to run after this one ends; null marks the tail.
         */
        AnimationRequest _next;

        @Override
        public String toString() {
            // Used only in log messages, for example "[vis 0 34 300 0 true false]" for a playing
            // request with nothing queued behind it.
            return String.format("[vis %d %d %d %d %s %s]", to, animFlags, duration, delay, _isPlaying, _next != null);
        }

        AnimationRequest(int to, int animFlags, int duration, int delay, Animation.AnimationListener listener) {
            this.to = to;
            this.animFlags = animFlags;
            this.duration = duration;
            this.delay = delay;
            this.listener = listener;
            _isPlaying = false;
            _next = null;
        }
    }

    /**
     * Maps each view to the head of its request chain. An entry exists only while a queued
     * animation plays or waits. It is keyed by view identity through View's default equals.
     */
    private static final Map<View, AnimationRequest> ANIM_QUEUE = new HashMap<>();

    // not instantiable
    private EpayWidgets() {
    }

    /**
     * Runs with no delay and no listener.
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    public static void animateVisibility(
            final View view,
            final int to,
            final int animFlags,
            final int duration
    ) {
        animateVisibility(view, to, animFlags, duration, 0);
    }

    /**
     * Runs with no listener.
     */
    @SuppressWarnings("WeakerAccess")
    public static void animateVisibility(
            final View view,
            final int to,
            final int animFlags,
            final int duration,
            final int delay
    ) {
        animateVisibility(view, to, animFlags, duration, delay, null);
    }

    /**
     * Changes a view's visibility to `to`, animating when possible. A positive delay defers the
     * whole call through reliablePost. Queued calls wait behind the view's playing request. Calls
     * where nothing is visible on either side, or where duration is 0, just set the visibility.
     * Otherwise an AnimationSet built from the flags is started.
     */
    @SuppressWarnings("WeakerAccess")
    public static void animateVisibility(
            final View view,
            final int to,
            final int animFlags,
            final int duration,
            final int delay,
            final Animation.AnimationListener listener
    ) {
        // With animations turned off in user settings, the change is applied at once and the
        // listener still gets start and end, both with a null Animation. The queue is not touched.
        if (!EpayData.User.getSettings().hasAnimations) {
            EpayLog.warning(EpayLog.Head.SYS_ANIM, "vis will not execute - animations disabled [%s]", view);
            if (listener != null) {
                listener.onAnimationStart(null);
            }
            view.setVisibility(to);
            if (listener != null) {
                listener.onAnimationEnd(null);
            }

            return;
        }

        // Captured before any delay, so a CHK_DELAY run compares against the visibility at call
        // time.
        final int from = view.getVisibility();

        // The delayed run calls back in with delay 0, so queueing happens when the delay expires
        // rather than now.
        if (delay > 0) {

            reliablePost(view, new Runnable() {
                @Override
                public void run() {
                    // Example: a call with from INVISIBLE and a 150 ms delay finds the view
                    // VISIBLE when it fires. It then reports start and end to the listener and
                    // does nothing else.
                    if (Safe.hasFlags(animFlags, ANIM_CHK_DELAY)) {
                        int curr = view.getVisibility();
                        if (from != curr) {
                            EpayLog.warning(EpayLog.Head.SYS_ANIM, "chkDelay vis differs - skip animation [%s]", view);
                            if (listener != null) {
                                listener.onAnimationStart(null);
                                listener.onAnimationEnd(null);
                            }
                            return;
                        }
                    }
                    animateVisibility(view, to, animFlags, duration, 0, listener);
                }
            }, delay);
        } else {

            // NO_QUEUE requests neither read nor write ANIM_QUEUE and never advance it.
            boolean noQueue = Safe.hasFlags(animFlags, ANIM_NO_QUEUE);

            if (!noQueue) {

                // There are three cases. If no head exists, this request becomes the playing head.
                // If the head is playing, this request is appended at the tail and returns. If the
                // head is not playing, it was just promoted by _playQueueNextAnim with these same
                // arguments, so it is claimed and aglNew is discarded.
                AnimationRequest aglRequest = ANIM_QUEUE.get(view);
                AnimationRequest aglNew = new AnimationRequest(to, animFlags, duration, delay, listener);

                // compare current with new animglrequest
                if (aglRequest != null) {
                    if (aglRequest._isPlaying) {
                        // search for last
                        while (aglRequest._next != null) {
                            aglRequest = aglRequest._next;
                        }

                        EpayLog.debug(EpayLog.Head.SYS_ANIM, "queue animation for later play [%s] <%s>", view, aglNew);
                        aglRequest._next = aglNew;

                        return;
                    } else {
                        // Reached only through _playQueueNextAnim re-entering with the promoted
                        // head's own values.
                        EpayLog.debug(EpayLog.Head.SYS_ANIM, "start playing queued animation [%s] <%s>", view, aglRequest);
                        aglRequest._isPlaying = true;
                    }
                } else {
                    EpayLog.debug(EpayLog.Head.SYS_ANIM, "add and play new animation [%s] <%s>", view, aglNew);
                    // Marking the new head playing before it starts makes any call during the
                    // animation queue up behind it.
                    aglNew._isPlaying = true;
                    ANIM_QUEUE.put(view, aglNew);
                }
            }

            // Nothing to change, but the listener still gets start and end, and the queue advances
            // so later requests are not stuck.
            if (from == to) {
                EpayLog.warning(EpayLog.Head.SYS_ANIM, "vis will not execute - same visibility %d [%s]", to, view);
                if (listener != null) {
                    listener.onAnimationStart(null);
                    listener.onAnimationEnd(null);
                }
                if (!noQueue) {
                    _playQueueNextAnim(view);
                }
            } else if (duration == 0 || (from != 0 && to != 0)) {
                // Reached when duration is 0, or when neither side is VISIBLE (value 0), for
                // example GONE to INVISIBLE. There is nothing to show moving, so the visibility is
                // set at once between the listener's start and end calls.
                EpayLog.warning(EpayLog.Head.SYS_ANIM, "vis will not execute - switch %d with %d [%s]", from, to, view);
                if (listener != null) {
                    listener.onAnimationStart(null);
                }
                view.setVisibility(to);
                if (listener != null) {
                    listener.onAnimationEnd(null);
                }
                if (!noQueue) {
                    _playQueueNextAnim(view);
                }
            } else {

                boolean isDown      =   Safe.hasFlags(animFlags, ANIM_DOWN)       ;
                boolean isUp        =   Safe.hasFlags(animFlags, ANIM_UP)         ;
                boolean isLeft      =   Safe.hasFlags(animFlags, ANIM_LEFT)       ;
                boolean isRight     =   Safe.hasFlags(animFlags, ANIM_RIGHT)      ;
                boolean isScale     =   Safe.hasFlags(animFlags, ANIM_SCALE)      ;
                boolean isFade      =   Safe.hasFlags(animFlags, ANIM_FADE)       ;
                boolean keepSpace   =   Safe.hasFlags(animFlags, ANIM_KEEP_SPACE) ;
                boolean interpRev   =   Safe.hasFlags(animFlags, ANIM_INTERP_REV) ;

                // Visibility held while the animation runs; the final `to` is applied at the end.
                int animVis = keepSpace ? View.INVISIBLE : View.GONE;
                // Sizes are read at call time. Before layout they are 0, so translations and scale
                // pivots become 0.
                int vpWidth = view.getWidth();
                int vpHeight = view.getHeight();

                // specializing params
                if (isDown && isUp) isDown = isUp = false;
                // As with the vertical pair just above, opposite horizontal flags cancel each
                // other and leave that axis centred or still.
                if (isLeft && isRight) isLeft = isRight = false;

                float reqMoveX; // required movement on X
                float reqMoveY; // required movement on Y

                // For scaling, the values are an absolute pivot in pixels. Example: a 200x100 view
                // with ANIM_UP has pivot (100, 0), so it collapses toward its top edge. With no
                // direction flags the pivot is the centre.
                if (isScale) {
                    if (isUp) {
                        reqMoveY = 0;
                    } else if (isDown) {
                        reqMoveY = vpHeight;
                    } else {
                        // Integer division, so a height of 101 gives a pivot of 50.
                        reqMoveY = vpHeight / 2;
                    }

                    if (isLeft) {
                        reqMoveX = 0;
                    } else if (isRight) {
                        reqMoveX = vpWidth ;
                    } else {
                        reqMoveX = vpWidth / 2;
                    }
                } else {
                    // For sliding, the distance is one full view size along each chosen axis.
                    // Example: ANIM_UP on a 100-pixel-high view gives reqMoveY = -100.
                    reqMoveY = 0;
                    if (isUp) reqMoveY -= view.getHeight();
                    if (isDown) reqMoveY += view.getHeight();
                    reqMoveX = 0;
                    if (isLeft) reqMoveX -= view.getWidth();
                    if (isRight) reqMoveX += view.getWidth();
                }

                // false means each child keeps the interpolator set on it below, instead of
                // sharing the set's interpolator.
                AnimationSet aset = new AnimationSet(false);

                Animation anim; // non-null
                Animation anim2;

                // from is VISIBLE, so this hides: motion runs from the resting position outward
                // and speeds up, unless INTERP_REV is set.
                if (from == 0) {
                    if (isScale) {
                        // A direction squeezes the axis it moves along and keeps the other at full
                        // size. Example: UP alone gives X scale 1 and Y scale 0. LEFT alone gives
                        // X 0 and Y 1. No direction, or directions on both axes, shrinks both axes
                        // to 0.
                        float toScaX = 0;
                        if (isUp || isDown) {
                            if (!(isLeft || isRight)) {
                                toScaX = 1;
                            }
                        }
                        float toScaY = 0;
                        if (isUp || isDown) {}
                        else {
                            if (isLeft || isRight) {
                                toScaY = 1;
                            }
                        }
                        anim = new ScaleAnimation(1, toScaX, 1, toScaY, reqMoveX, reqMoveY);
                        anim.setInterpolator(interpRev ? new DecelerateInterpolator() : new AccelerateInterpolator());
                    }
                    else {
                        anim = new TranslateAnimation(0, reqMoveX, 0, reqMoveY);
                        anim.setInterpolator(interpRev ? new DecelerateInterpolator() : new AccelerateInterpolator());
                    }

                    if (!isFade) {
                        anim2 = null;
                    }
                    else {
                        anim2 = new AlphaAnimation(1, 0);
                        anim2.setInterpolator(interpRev ? new DecelerateInterpolator() : new AccelerateInterpolator());
                    }
                }
                else {

                    // to is VISIBLE, so this shows: the same shapes run in reverse and slow down,
                    // unless INTERP_REV is set.
                    if (isScale) {
                        float fromScaX = 0;
                        if (isUp || isDown) {
                            if (!(isLeft || isRight)) {
                                fromScaX = 1;
                            }
                        }
                        float fromScaY = 0;
                        if (isUp || isDown) {
                        } else {
                            if (isLeft || isRight) {
                                fromScaY = 1;
                            }
                        }
                        anim = new ScaleAnimation(fromScaX, 1, fromScaY, 1, reqMoveX, reqMoveY);
                        anim.setInterpolator(interpRev ? new AccelerateInterpolator() : new DecelerateInterpolator());
                    }
                    else {
                        // Starts from the negated offset. Example: ANIM_UP on a 100-pixel-high
                        // view slides in from +100 (below) up to 0.
                        anim = new TranslateAnimation(-reqMoveX, 0, -reqMoveY, 0);
                        anim.setInterpolator(interpRev ? new AccelerateInterpolator() : new DecelerateInterpolator());
                    }

                    if (!isFade) {
                        anim2 = null;
                    }
                    else {
                        anim2 = new AlphaAnimation(0, 1);
                        anim2.setInterpolator(interpRev ? new AccelerateInterpolator() : new DecelerateInterpolator());
                    }
                }

                aset.addAnimation(anim);
                if (anim2 != null) aset.addAnimation(anim2);
                // The set's duration is applied to every child animation.
                aset.setDuration(duration);
                aset.setFillEnabled(true);
                // Fill before and after keep the transformed frame in place at both ends, so the
                // view does not flash at its plain position before start or after end, until the
                // end callback clears the animation.
                aset.setFillBefore(true); // this is the key
                aset.setFillAfter(true); // this is the key
                // Wraps the caller's listener. It applies the visibilities, and on the first end
                // it advances the queue.
                aset.setAnimationListener(new Animation.AnimationListener() {
                    private boolean begun = false;
                    private boolean done = false;

                    @Override
                    public void onAnimationStart(Animation animation) {
                        begun = true;
                        done = false;
                        // The view is made INVISIBLE or GONE as the animation starts; its parent
                        // still draws it while the animation is attached.
                        view.setVisibility(animVis); // specializing visibility

                        if (listener != null) listener.onAnimationStart(animation);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Only the first end after a start counts, so the final visibility and the
                        // queue advance happen once per run.
                        if (begun && !done) {
                            done = true;

                            // The animation is cleared before the final visibility is set, so the
                            // filled-after transform does not stay applied.
                            view.clearAnimation();
                            view.setVisibility(to); // specializing visibility

                            if (listener != null) listener.onAnimationEnd(animation);

                            if (!noQueue) {
                                _playQueueNextAnim(view);
                            }
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        begun = true;
                        done = false;

                        if (listener != null) listener.onAnimationRepeat(animation);
                    }
                });

                // clear
                view.clearAnimation();
                // start
                view.startAnimation(aset);
            }
        }
    }

    /**
     * Called after the playing head finishes. It promotes _next to head and runs it, which claims
     * it as playing, or removes the view's entry when the chain ends. This can recurse when the
     * promoted request finishes synchronously.
     */
    private static void _playQueueNextAnim(View view) {
        AnimationRequest request = ANIM_QUEUE.get(view);

        if (request != null) {
            AnimationRequest next = request._next;

            if (next != null) {
                // The head is replaced before the call, so animateVisibility finds a head that is
                // not playing and takes its claim branch.
                ANIM_QUEUE.put(view, next);

                animateVisibility(view, next.to, next.animFlags, next.duration, next.delay, next.listener);
            } else {
                EpayLog.debug(EpayLog.Head.SYS_ANIM, "will remove anim from queue as it ends the chain [%s]", view);
                ANIM_QUEUE.remove(view);
            }
        } else {
            // No entry exists here if dropAnimations emptied the queue while this callback was
            // still pending.
            EpayLog.error(EpayLog.Head.SYS_ANIM, "queued anim should not be null, but it is - returning safe [%s]", view);
        }
    }

    /**
     * Cancels every queued request for the view and jumps it to the last request's target
     * visibility.
     */
    @SuppressWarnings("WeakerAccess")
    public static void dropAnimations(View view) {
        _dropAnimations(view, ANIM_QUEUE.get(view));
    }

    /**
     * Recurses along the chain, so the depth equals the number of queued requests. Each listener
     * gets an injected onAnimationEnd(null), but only the tail also triggers the final state.
     */
    private static void _dropAnimations(View view, AnimationRequest request) {
        if (request != null) {
            EpayLog.debug(EpayLog.Head.SYS_ANIM, "dropping anim [%s]", view);

            if (request.listener != null) {
                // Lets callers waiting on an end notice continue, although no animation completed.
                request.listener.onAnimationEnd(null); // inject
            }

            if (request._next != null) {
                _dropAnimations(view, request._next);
            } else {
                EpayLog.debug(EpayLog.Head.SYS_ANIM, "all anims dropped [%s]", view);
                ANIM_QUEUE.remove(view);

                // Removing the running set's listener stops its end callback from calling
                // _playQueueNextAnim on the now empty queue.
                Animation anim = view.getAnimation();
                if (anim != null) {
                    anim.setAnimationListener(null);
                }
                view.clearAnimation();
                // Example: with show then hide queued, the view ends hidden immediately.
                view.setVisibility(request.to);
            }
        } else {
            EpayLog.debug(EpayLog.Head.SYS_ANIM, "drop anims - no anims left [%s]", view);
            // No queue entry exists, but any unqueued animation is still cleared.
            view.clearAnimation();
        }
    }

    /**
     * Runs with no delay.
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    public static void accordionView(@NonNull ViewGroup group, int duration) {
        accordionView(group, duration, 0);
    }

    /**
     * Shows the group's children one after another, each sliding up and fading in. Example:
     * duration 300 starts the children 150 ms apart.
     */
    @SuppressWarnings("WeakerAccess")
    public static void accordionView(@NonNull ViewGroup group, int duration, int delay) {
        accordionView(group, true,
                ANIM_UP | ANIM_FADE | ANIM_KEEP_SPACE,
                duration, duration / 2, delay);
    }

    /**
     * Runs with no listener.
     */
    @SuppressWarnings("WeakerAccess")
    public static void accordionView(
            @NonNull final ViewGroup vg,
            final boolean isShow,
            final int animFlags,
            final int duration,
            final int delta,
            final int delay
    ) {
        accordionView(vg, isShow, animFlags, duration, delta, delay, null);
    }

    /**
     * Shows or hides a group by animating each visible child in turn. The n-th child waits n times
     * delta, and only the last child reports to the listener. The group's own visibility is set
     * right away.
     */
    @SuppressWarnings("WeakerAccess")
    public static void accordionView(
            @NonNull final ViewGroup vg,
            final boolean isShow,
            final int animFlags,
            final int duration,
            final int delta,
            final int delay,
            final Animation.AnimationListener listener
    ) {
        final int from = vg.getVisibility();
        // Hiding uses INVISIBLE, so the group keeps its layout space.
        final int to = isShow ? View.VISIBLE : View.INVISIBLE;

        if (from == to) {
            EpayLog.warning(EpayLog.Head.SYS_ANIM, "accordion will not execute - same visibility %d [%s]", to, vg);
            return;
        }

        // Neither side is VISIBLE, for example GONE to INVISIBLE, so the visibility is set without
        // animating.
        if (from != View.VISIBLE && to != View.VISIBLE) {
            EpayLog.warning(EpayLog.Head.SYS_ANIM, "accordion will not execute - switch %d with %d [%s]", from, to, vg);
            vg.setVisibility(to);
            return;
        }

        // After the delay the call re-enters with 0, and the visibility checks above run again at
        // that time.
        if (delay > 0) {

            reliablePost(vg, new Runnable() {
                @Override
                public void run() {

                    accordionView(vg, isShow, animFlags, duration, delta, 0, listener);
                }
            }, delay);
        } else {

            // Handling lags one child behind, so that after the loop prev is the last visible
            // child, which alone gets the listener.
            View prev = null;

            int viewCount = vg.getChildCount();
            int itemNumber = 0;

            for (int i = 0; i < viewCount; i++) {
                View curr = vg.getChildAt(i);

                // GONE children are neither counted nor touched, so they do not add to the
                // stagger.
                if (curr == null || curr.getVisibility() == View.GONE) {
                    continue;
                }

                if (prev != null) {
                    // Each child is made INVISIBLE first, so the visibility captured for the
                    // CHK_DELAY check is INVISIBLE. A child changed before its slot comes up is
                    // skipped.
                    prev.setVisibility(View.INVISIBLE);
                    // Example: with delta 150, three children start at 0, 150 and 300 ms.
                    animateVisibility(prev, to, animFlags | ANIM_CHK_DELAY, duration, itemNumber * delta);
                    ++itemNumber;
                }

                prev = curr;
            }

            if (prev != null) {
                prev.setVisibility(View.INVISIBLE);
                animateVisibility(prev, to, animFlags | ANIM_CHK_DELAY, duration, itemNumber * delta, listener);
            }

            // Set immediately; the children's animations provide the visible transition.
            vg.setVisibility(to);
        }
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    public static void asyncImageViewLoad(@NonNull ImageView iv, final String imageUrl, final @DrawableRes int defMip) {
        asyncImageViewLoad(iv, imageUrl, defMip, null);
    }

    /**
     * Loads imageUrl through EpayImageCache and posts the result into the ImageView, or defMip if
     * the load fails. A blank or null URL sets defMip at once. Results arriving after the view's
     * tag has moved to another URL are dropped.
     */
    @SuppressWarnings("WeakerAccess")
    public static void asyncImageViewLoad(
            @NonNull final ImageView iv,
            final String imageUrl,
            final @DrawableRes int defMip,
            final SimpleTask.Listener listener
    ) {
        // onStart fires before anything else, including for a blank URL.
        if (listener != null) listener.onStart();

        // Whitespace-only URLs count as missing: trim() leaves them empty.
        if (imageUrl != null && !imageUrl.trim().isEmpty()) {
            Handler foundHandler;

            // new Handler() binds to the calling thread's Looper and throws if that thread has
            // none. In that case the view's own handler is used, which is null while the view is
            // detached.
            try {
                foundHandler = new Handler();
                EpayLog.debug(EpayLog.Head.SYS_IMGS, "setting async image with a generic handler [%s]", iv);
            } catch (Exception e) {
                foundHandler = iv.getHandler();
                EpayLog.debug(EpayLog.Head.SYS_IMGS, "setting async image with its own handler [%s] [%s]", foundHandler, iv);
            }

            final Handler imgHandler = foundHandler;

            // A null or String tag is replaced with the URL and checked again on finish. This lets
            // a reused list row that has since been asked for another URL ignore the older result.
            // Any other tag object is left alone and disables the check.
            final boolean keepTagAsUrl;
            Object ivTag = iv.getTag();
            if (ivTag != null && !(ivTag instanceof String)) {
                keepTagAsUrl = false;
            } else {
                keepTagAsUrl = true;
                iv.setTag(imageUrl);
            }

            // The cache reports onSuccess or onFail first, which record the outcome, then
            // onFinish, which applies it.
            EpayImageCache.getImage(imageUrl, new SimpleTask.Adapter() {

                Bitmap imgRes;
                boolean isSuccess;

                @Override
                public void onSuccess(Object... params) {
                    imgRes = (Bitmap) params[0];
                    isSuccess = true;
                }
                @Override
                public void onFail(Object... params) {
                    imgRes = null;
                    isSuccess = false;
                }
                @Override
                public void onFinish(Object... params) {
                    // The check runs against the tag at finish time. Returning here also skips the
                    // listener's result and onFinish calls.
                    if (keepTagAsUrl) {
                        String ivTagStr = Safe.cast(iv.getTag(), String.class);
                        if (ivTagStr == null || !ivTagStr.contentEquals(imageUrl)) {
                            EpayLog.warning(EpayLog.Head.SYS_IMGS, "skipping image set - data changed [%s] -> [%s]", imageUrl, ivTagStr);
                            return;
                        }
                    }

                    EpayLog.debug(EpayLog.Head.SYS_IMGS, "setting image with data %s [%s]", imgRes, iv);

                    // The image is set from a posted Runnable, so it lands on the handler's thread
                    // rather than on the thread that delivered onFinish.
                    Runnable imgSetter;

                    if (isSuccess) {
                        imgSetter = new Runnable() {
                            @Override
                            public void run() {
                                iv.setImageBitmap(imgRes);
                            }
                        };
                    }
                    else {
                        imgSetter = new Runnable() {
                            @Override
                            public void run() {
                                iv.setImageResource(defMip);
                            }
                        };
                    }

                    // The fallback order is the captured handler, then the view's handler now,
                    // then View.post.
                    if (imgHandler != null) {
                        imgHandler.post(imgSetter);
                    } else {
                        @SuppressWarnings("deprecation") Handler
                                handler = iv.getHandler();
                        if (handler != null) {
                            handler.post(imgSetter);
                        } else {
                            iv.post(imgSetter);
                        }
                    }

                    // The listener is told right after posting, so its callbacks may run before
                    // the image is actually set.
                    if (listener != null) {
                        if (isSuccess) {
                            listener.onSuccess(imgRes);
                        } else {
                            listener.onFail();
                        }
                        listener.onFinish();
                    }
                }
            });
        } else {
            // With no usable URL the default is set synchronously, then onFail and onFinish
            // follow.
            EpayLog.warning(EpayLog.Head.SYS_IMGS, "setting default value - url invalid [%s] [%s]", imageUrl, iv);
            iv.setImageResource(defMip);

            if (listener != null) {
                listener.onFail();
                listener.onFinish();
            }
        }
    }

    /**
     * Wraps rows in the standard item_container_01 layout.
     */
    public static <T> void dynamicListViewLoad(
            @NonNull AbsListView lv,
            final List<T> data,
            int viewResource,
            Inflater<T> inflater)
    {
        dynamicListViewLoad(lv, data, viewResource, R.layout.item_container_01, inflater);
    }

    /**
     * Installs a new ListAdapter on the list. A null viewResContainer_nullable inflates
     * viewResource directly, without a container.
     */
    @Deprecated
    public static <T> void dynamicListViewLoad(
            @NonNull AbsListView lv,
            final List<T> data,
            int viewResource,
            Integer viewResContainer_nullable,
            Inflater<T> inflater)
    {
        if (lv == null) {
            return;
        }

        // The adapter keeps the given list, so changes to it show after refreshListView.
        lv.setAdapter(new ListAdapter<>(lv.getContext(), data, viewResource, viewResContainer_nullable, inflater));
    }

    // not refresh but notify dataset changed
    @SuppressWarnings("WeakerAccess")
    public static void refreshListView(@NonNull ViewGroup view) {
        if (view == null) return;

        if (view instanceof AbsListView) {
            AbsListView absListView = (AbsListView) view;
            android.widget.ListAdapter listAdapter = absListView.getAdapter();

            if (listAdapter != null) {
                // Unwraps adapters such as those a ListView adds for headers and footers, until a
                // non-wrapper is found.
                do {
                    if (!(listAdapter instanceof WrapperListAdapter)) {
                        // A BaseAdapter is told its data changed, so visible rows rebind.
                        if (listAdapter instanceof BaseAdapter) {
                            ((BaseAdapter) listAdapter).notifyDataSetChanged();
                            return;
                        }

                        // Other adapters only get their rows redrawn.
                        absListView.invalidateViews();
                        return;
                    }

                    // A wrapper that holds no adapter ends the loop, and the method falls through
                    // to invalidate().
                    listAdapter = ((WrapperListAdapter) listAdapter).getWrappedAdapter();
                } while (listAdapter != null);
            }
        }
        else if (view instanceof RecyclerView) {
            // RecyclerView adapters rebind everything through notifyDataSetChanged.
            RecyclerView recyclerView = (RecyclerView) view;
            RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();

            if (recyclerAdapter != null) {
                recyclerAdapter.notifyDataSetChanged();
                return;
            }
        }

        // Reached for other view types, missing adapters, or a wrapper chain that ends in null.
        view.invalidate();
    }

    /**
     * Smooth-scrolls one row past the last visible one, but only when the list is not at the top.
     * Example: with rows 5 to 9 showing, it scrolls to 10; with row 0 first, nothing happens.
     */
    @SuppressWarnings("WeakerAccess")
    public static void scrollNewListView(@NonNull ListView lv) {
        if (lv == null) return;

        int first = lv.getFirstVisiblePosition();

        if (first > 0) {

            lv.smoothScrollToPosition(lv.getLastVisiblePosition() + 1);
        }
    }

    /**
     * Posts run after delay ms, picking a handler in this order: the view's own handler when
     * attached, then a handler on the calling thread's Looper, then the nearest ancestor's
     * handler, and finally the view's postDelayed.
     */
    @SuppressWarnings("WeakerAccess")
    public static void reliablePost(View view, Runnable run, int delay) {
        Handler handler = view.getHandler();

        if (handler == null) {
            try {
                // new Handler() throws on a thread that has not called Looper.prepare()
                handler = new Handler();
                EpayLog.debug(EpayLog.Head.SYS, "will use global handler [%s]", view);
            } catch (Exception e) {
                // Climbs parents while they are Views; Safe.cast yields null for a non-View
                // parent, which ends the walk.
                View crawler = Safe.cast(view.getParent(), View.class);
                while (crawler != null) {
                    handler = crawler.getHandler();
                    if (handler != null) break;
                    crawler = Safe.cast(crawler.getParent(), View.class);
                }

                if (handler != null) {
                    EpayLog.warning(EpayLog.Head.SYS, "will use the view's parent handler [%s]", view);
                } else {
                    EpayLog.warning(EpayLog.Head.SYS, "will use an unreliable handler - the view and it's parents are not attached and we are not on the ui thread [%s]", view);
                }
            }
        } else {
            EpayLog.debug(EpayLog.Head.SYS, "will use the view's handler [%s]", view);
        }

        if (handler != null) {
            handler.postDelayed(run, delay);
        } else {
            // No handler was found anywhere, so the view's own posting is used.
            view.postDelayed(run, delay);
        }
    }

    /**
     * Returns false, after logging, when the view is null, lacks a context or window token (for
     * example when it is not attached), has no input method service, or the hide request is
     * refused.
     */
    public static boolean hideSoftKeyboard(View view) {
        if (view == null) {
            EpayLog.error(EpayLog.Head.DEFAULT, "cannot hide soft keyboard - view is null");
            return false;
        }

        Context context = view.getContext();
        IBinder viewWindow = view.getWindowToken();
        if (!(context != null && viewWindow != null)) {
            EpayLog.error(EpayLog.Head.DEFAULT, "cannot hide soft keyboard [%s][%s][%s]", context, viewWindow, view);
            return false;
        }

        InputMethodManager imm = (InputMethodManager) context.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            EpayLog.error(EpayLog.Head.DEFAULT, "cannot hide soft keyboard - no imm [%s]", view);
            return false;
        }

        // Flag 0 asks for an unconditional hide.
        if (!imm.hideSoftInputFromWindow(viewWindow, 0)) {
            EpayLog.error(EpayLog.Head.DEFAULT, "attempt to hide the soft keyboard failed from [%s]", view);
            return false;
        }

        EpayLog.debug(EpayLog.Head.DEFAULT, "attempt to hide the soft keyboard successful from [%s]", view);
        return true;
    }

    /**
     * Returns false, after logging, when the view is null, cannot take focus, has no input method
     * service, or the show request is refused.
     */
    public static boolean showSoftKeyboard(View view) {
        if (view == null) {
            EpayLog.error(EpayLog.Head.DEFAULT, "cannot show soft keyboard - view is null");
            return false;
        }

        // The input method targets the focused view, so focus is requested first.
        if (!view.requestFocus()) {
            EpayLog.error(EpayLog.Head.DEFAULT, "cannot show soft keyboard - cannot grab focus [%s]", view);
            return false;
        }

        InputMethodManager imm = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            EpayLog.error(EpayLog.Head.DEFAULT, "cannot show soft keyboard - no imm [%s]", view);
            return false;
        }

        // SHOW_IMPLICIT marks the request as not directly asked for by the user.
        if (!imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)) {
            EpayLog.error(EpayLog.Head.DEFAULT, "attempt to show the soft keyboard failed for [%s]", view);
            return false;
        }

        EpayLog.debug(EpayLog.Head.DEFAULT, "attempt to show the soft keyboard successful for [%s]", view);
        return true;
    }

    @Deprecated
    @SuppressWarnings({"unused", "deprecation"})
    public static void showSoftKeyboard(final View view, int delay) {
        if (delay == 0) {
            showSoftKeyboard(view);
        }
        else {
            reliablePost(view, new Runnable() {
                @Override
                public void run() {
                    showSoftKeyboard(view);
                }
            }, delay);
        }
    }

    /**
     * ArrayAdapter whose getView and getDropDownView build rows themselves: the item layout,
     * optionally nested in a container layout, with binding left to the Inflater.
     */
    public static final class ListAdapter<T> extends ArrayAdapter<T> {

        private int mResItem;
        private Integer mResContainer;
        private Inflater<T> mInflater;

        /**
         * The last position each row view was bound to, used to compute isNew. Entries are
         * overwritten, never removed.
         */
        private Map<View, Integer> mViewMap;

        public ListAdapter(Context context, List<T> data, int resItem, Integer resContainer, Inflater<T> inflater) {
            // getView and getDropDownView are both overridden, so rows come from mResItem and
            // mResContainer, not from the layout passed here.
            super(context, R.layout.item_simple_list_01, data);

            this.mResItem = resItem;
            this.mResContainer = resContainer; /*must be use like this to allow null*/
            this.mInflater = inflater;

            mViewMap = new HashMap<>();
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Drop-down rows use the same view and binding as normal rows.
            return getView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater viewInflater = LayoutInflater.from(getContext());

            boolean isViewNew = true;
            View viewReturn;
            View viewItem;
            // A fresh view always counts as new, even if the map holds nothing for it.
            if (convertView == null) {
                if (mResContainer != null) {
                    viewReturn = viewInflater.inflate(mResContainer, parent, false);

                    // The container layout must hold a FrameLayout with id layout_item_container,
                    // which receives the item view.
                    FrameLayout containerView = (FrameLayout) viewReturn.findViewById(R.id.layout_item_container);
                    viewItem = viewInflater.inflate(mResItem, containerView, false);
                    containerView.addView(viewItem);

                    // using addStates feature
                    containerView.setAddStatesFromChildren(true);

                    // using clickable layouts it is better to make the child group addStates
                    if (viewItem instanceof ViewGroup) {
                        ((ViewGroup) viewItem).setAddStatesFromChildren(true);
                    }
                } else {
                    viewReturn = viewInflater.inflate(mResItem, parent, false);
                    viewItem = viewReturn;
                }
            } else {
                viewReturn = convertView;
                if (mResContainer != null) {
                    // The item is the container's first child, as added above on creation.
                    viewItem = ((FrameLayout) viewReturn.findViewById(R.id.layout_item_container)).getChildAt(0);
                } else {
                    viewItem = viewReturn;
                }

                // Example: a view last bound to 3 and asked for 3 again gets isNew false; asked
                // for 7, it gets true plus a warning.
                Integer cachedViewPosition = mViewMap.get(viewReturn);

                if (cachedViewPosition != null && cachedViewPosition != position) {
                    EpayLog.warning(EpayLog.Head.TEST, "existing list view reused as new [%s -> %s]", cachedViewPosition,
                            position);
                } else {
                    isViewNew = false;
                }
            }

            // Recorded before binding, so the next call for this view compares against this
            // position.
            mViewMap.put(viewReturn, position);

            T dataItem = getItem(position);

            // Only the item view is passed on, so the Inflater does not see the container.
            mInflater.inflate(viewItem, dataItem, position, isViewNew);

            return viewReturn;
        }
    }

    /**
     * RecyclerView counterpart of ListAdapter: the same optional container wrapping and the same
     * isNew tracking keyed on holder.itemView.
     */
    public static final class RecyclerAdapter<T> extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater viewInflater = LayoutInflater.from(parent.getContext());

            VH vh;

            View viewReturn;
            View viewItem;
            // The container layout needs a FrameLayout with id layout_item_container to receive
            // the item view.
            if (mResContainer != null) {
                viewReturn = viewInflater.inflate(mResContainer, parent, false);

                FrameLayout containerView = (FrameLayout) viewReturn.findViewById(R.id.layout_item_container);
                viewItem = viewInflater.inflate(mResItem, containerView, false);
                containerView.addView(viewItem);

                // using addStates feature
                containerView.setAddStatesFromChildren(true);

                // using clickable layouts it is better to make the child group addStates
                if (viewItem instanceof ViewGroup) {
                    ((ViewGroup) viewItem).setAddStatesFromChildren(true);
                }
            } else {
                viewReturn = viewInflater.inflate(mResItem, parent, false);
            }

            // Holders carry only their root view, and binding looks children up through the
            // Inflater.
            vh = new VH(viewReturn);

            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // New unless the same itemView was last bound to this same position. Example: a holder
            // bound at 2 and rebound at 2 gives false; rebound at 5 gives true.
            Integer cachedViewPosition = mViewMap.get(holder.itemView);
            boolean isItemNew = true;

            if (cachedViewPosition != null) {
                if (cachedViewPosition != position) {
                    EpayLog.warning(EpayLog.Head.TEST, "existing recycler view reused as new [%s -> %s]", cachedViewPosition, position);
                } else {
                    isItemNew = false;
                }
            }

            mViewMap.put(holder.itemView, position);

            // The Inflater receives itemView, which is the container row when a container layout
            // is set.
            mInflater.inflate(holder.itemView, mData.get(position), position, isItemNew);
        }

        @Override
        public int getItemCount() {
            // The adapter reads this list directly, so after changing it, call refreshListView or
            // notify the adapter.
            return mData.size();
        }

        private List<T> mData;
        private int mResItem;
        private Integer mResContainer;
        private Inflater<T> mInflater;

        /**
         * Maps each item view to the position it was last bound to; entries are overwritten, never
         * removed.
         */
        private Map<View, Integer> mViewMap;

        /**
         * The context argument is not stored; inflation uses the parent's context instead.
         */
        public RecyclerAdapter(Context context, List<T> data, int resItem, Integer resContainer, Inflater<T> inflater) {
            mData = data;
            this.mResItem = resItem;
            this.mResContainer = resContainer; /*must be use like this to allow null*/
            this.mInflater = inflater;

            mViewMap = new HashMap<>();
        }

        /**
         * Minimal holder with no cached child views.
         */
        private static final class VH extends RecyclerView.ViewHolder {

            private VH(View itemView) {
                super(itemView);
            }
        }
    }
}
