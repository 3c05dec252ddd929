/*
 * Turns touch events on a list into swipe-to-dismiss gestures. onTouch runs a per-gesture state
 * machine. ACTION_DOWN finds the touched row with findRowAt and asks canDismiss. ACTION_MOVE
 * decides whether the gesture is a horizontal swipe and slides and fades the row's content.
 * ACTION_UP chooses dismiss or slide back from distance or fling speed. A dismissed row stays in
 * mPendingView/mPendingPosition until it is undone or completed; one row at most is pending. A
 * delayed completion runs through mDismissRunnable on a main-thread Handler. Scrolling pauses the
 * listener through makeScrollListener.
 */
package com.garlerex.swipe;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.garlerex.swipe.adapter.ListViewAdapter;

/**
 * Touch listener for a list whose rows can be swiped sideways. A row swiped past half the list's
 * width (or flung) slides its content out and becomes a pending dismiss, showing what lies behind
 * the content. A pending dismiss is undone by undoPendingDismiss, or completed after the dismiss
 * delay or when another row is touched; completing calls onDismiss and puts the row back in place.
 */
public class SwipeToDismissTouchListener<SomeCollectionView extends ListViewAdapter> implements View.OnTouchListener {

    /**
     * Called in this order: canDismiss on touch down, onPendingDismiss as the row slides out on
     * release, onDismiss when the pending dismiss completes; right after onDismiss the row's
     * content is put back in place.
     */
    public interface DismissCallbacks<SomeCollectionView extends ListViewAdapter> {
        boolean canDismiss(int position);

        void onPendingDismiss(SomeCollectionView recyclerView, int position);

        void onDismiss(SomeCollectionView view, int position);
    }

    private final SomeCollectionView mRecyclerView;
    private final DismissCallbacks<SomeCollectionView> mCallbacks;
    /**
     * Distance a finger must move sideways before the gesture counts as a swipe.
     */
    private final int mSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private final long mAnimationTime;
    /**
     * Main looper, so the delayed dismiss runs on the UI thread like the touch code.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Negative by default, so nothing completes a pending dismiss until the next touch or a direct
     * call.
     */
    private long mDismissDelayMillis = -1;
    /**
     * Starts at 1 so onTouch reads the list width; it is read again on each touch while below 2,
     * as when the list has no width yet.
     */
    private int mViewWidth = 1;
    private float mDownX;
    private float mDownY;
    private boolean mSwiping;
    /**
     * Subtracted from the move so the content does not jump by the slop when a swipe begins: with
     * slop 16 and the finger 20 px right, the content moves 4 px.
     */
    private int mSwipingSlop;
    private VelocityTracker mVelocityTracker;
    private int mDownPosition = AbsListView.INVALID_POSITION;
    private View mDownView;
    private boolean mPaused;

    private View mPendingView;
    private int mPendingPosition = AbsListView.INVALID_POSITION;

    /**
     * Posted after the dismiss delay to complete the pending dismiss.
     */
    private final Runnable mDismissRunnable = new Runnable() {
        @Override
        public void run() {
            processPendingDismisses();
        }
    };

    public SwipeToDismissTouchListener(SomeCollectionView recyclerView, DismissCallbacks<SomeCollectionView> callbacks) {
        ViewConfiguration vc = ViewConfiguration.get(recyclerView.getContext());
        mSlop = vc.getScaledTouchSlop();
        // Sixteen times the system minimum, so only fast flicks dismiss by speed; with a system
        // minimum of 50 px/s, 800 px/s is needed.
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        mAnimationTime = recyclerView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        mRecyclerView = recyclerView;
        mCallbacks = callbacks;
    }

    /**
     * Time after which a pending dismiss completes by itself; a negative value waits for the next
     * touch.
     */
    public void setDismissDelay(long dismissDelayMillis) {
        mDismissDelayMillis = dismissDelayMillis;
    }

    public void setEnabled(boolean enabled) {
        mPaused = !enabled;
    }

    /**
     * A scroll listener for the list: swiping is paused while the list scrolls.
     */
    public Object makeScrollListener() {
        // Returned as Object, so the caller must cast it to AbsListView.OnScrollListener before
        // setting it on the list.
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Paused only while the finger drags the list; idle and fling states enable
                // swiping again.
                setEnabled(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
            }
        };
    }

    public boolean existPendingDismisses() {
        return mPendingView != null;
    }

    public boolean undoPendingDismiss() {
        if (mPendingView == null) {
            return false;
        }
        // Removing the scheduled completion keeps it from firing after the undo.
        mHandler.removeCallbacks(mDismissRunnable);
        contentOf(mPendingView).animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
        mPendingView = null;
        mPendingPosition = AbsListView.INVALID_POSITION;
        return true;
    }

    public void processPendingDismisses() {
        // Removed first so a direct call also cancels the scheduled one.
        mHandler.removeCallbacks(mDismissRunnable);
        if (mPendingView == null) {
            return;
        }
        View view = mPendingView;
        int position = mPendingPosition;
        // Pending state is cleared before onDismiss, so existPendingDismisses is already false
        // inside the callback and a nested call finds nothing to process.
        mPendingView = null;
        mPendingPosition = AbsListView.INVALID_POSITION;
        mCallbacks.onDismiss(mRecyclerView, position);
        View content = contentOf(view);
        // Snapped back without animation, right after the callback.
        content.setTranslationX(0);
        content.setAlpha(1);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (mViewWidth < 2) {
            mViewWidth = mRecyclerView.getWidth();
        }

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // A paused down starts no gesture, so the MOVE and UP that follow find no tracker
                // and do nothing.
                if (mPaused) {
                    return false;
                }
                View touched = findRowAt((int) motionEvent.getRawX(), (int) motionEvent.getRawY());
                // Touching any other row, or no row, completes the pending dismiss first.
                if (mPendingView != null && touched != mPendingView) {
                    processPendingDismisses();
                }
                // Touching the pending row itself starts no gesture, which leaves it for
                // undoPendingDismiss.
                if (touched != null && touched != mPendingView) {
                    mDownX = motionEvent.getRawX();
                    mDownY = motionEvent.getRawY();
                    mDownPosition = mRecyclerView.getChildPosition(touched);
                    // A row that cannot be dismissed gets no tracker, so the rest of its gesture
                    // is ignored.
                    if (mDownPosition != AbsListView.INVALID_POSITION && mCallbacks.canDismiss(mDownPosition)) {
                        mDownView = touched;
                        mVelocityTracker = VelocityTracker.obtain();
                        mVelocityTracker.addMovement(motionEvent);
                    } else {
                        mDownView = null;
                    }
                }
                // False lets the list still handle the down for clicks and scrolling.
                return false;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (mVelocityTracker == null) {
                    break;
                }
                // Slides back only if the content had started moving.
                if (mDownView != null && mSwiping) {
                    contentOf(mDownView).animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
                }
                resetGesture();
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (mVelocityTracker == null) {
                    break;
                }
                float deltaX = motionEvent.getRawX() - mDownX;
                mVelocityTracker.addMovement(motionEvent);
                // Velocity in pixels per second, to compare with the fling limits.
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocityX = mVelocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(mVelocityTracker.getYVelocity());
                boolean dismiss = false;
                boolean dismissRight = false;
                // Distance rule, with integer half width: in a 1080 px list, more than 540 px
                // either way dismisses.
                if (Math.abs(deltaX) > mViewWidth / 2 && mSwiping) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (mMinFlingVelocity <= absVelocityX && absVelocityX <= mMaxFlingVelocity
                        && absVelocityY < absVelocityX && mSwiping) {
                    // A fling only counts in the direction of the net movement: 100 px right then
                    // a fast flick left slides back instead of dismissing.
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    dismissRight = velocityX > 0;
                }
                if (dismiss && mDownView != null) {
                    final View downView = mDownView;
                    final int downPosition = mDownPosition;
                    // The content slides a full width out; its alpha keeps the value the last move
                    // gave it.
                    contentOf(downView).animate().translationX(dismissRight ? mViewWidth : -mViewWidth)
                            .setDuration(mAnimationTime).setListener(null);
                    mPendingView = downView;
                    mPendingPosition = downPosition;
                    mCallbacks.onPendingDismiss(mRecyclerView, downPosition);
                    // A negative delay leaves the dismiss pending until the next touch or a direct
                    // call.
                    if (mDismissDelayMillis >= 0) {
                        // Any earlier schedule is dropped so only the newest delay applies.
                        mHandler.removeCallbacks(mDismissRunnable);
                        mHandler.postDelayed(mDismissRunnable, mDismissDelayMillis);
                    }
                } else if (mDownView != null && mSwiping) {
                    contentOf(mDownView).animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
                }
                boolean wasSwiping = mSwiping;
                resetGesture();
                // Returns true after a swipe so the up is consumed and the row gets no click.
                return wasSwiping;
            }

            case MotionEvent.ACTION_MOVE: {
                if (mVelocityTracker == null || mPaused) {
                    break;
                }
                mVelocityTracker.addMovement(motionEvent);
                float deltaX = motionEvent.getRawX() - mDownX;
                float deltaY = motionEvent.getRawY() - mDownY;
                // Swiping starts once the sideways move passes the slop and the vertical move is
                // under half of it: slop 16, dx 30, dy 10 starts a swipe; dy 20 does not.
                if (Math.abs(deltaX) > mSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    mSwiping = true;
                    mSwipingSlop = (deltaX > 0 ? mSlop : -mSlop);
                    // Keeps ancestors of the list from intercepting the rest of the gesture.
                    mRecyclerView.requestDisallowInterceptTouchEvent(true);
                    mRecyclerView.cancelTouch(motionEvent);
                }
                if (mSwiping && mDownView != null) {
                    View content = contentOf(mDownView);
                    content.setTranslationX(deltaX - mSwipingSlop);
                    // Fades with distance and clamps to 0..1: in a 1080 px list, 270 px gives 0.5
                    // and 540 px or more gives 0.
                    content.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / mViewWidth)));
                    // Moves are consumed while swiping so the list does not also act on them.
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Ends only the current gesture; pending dismiss state is left as it is.
     */
    private void resetGesture() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
        }
        mVelocityTracker = null;
        mDownX = 0;
        mDownY = 0;
        mDownView = null;
        mDownPosition = AbsListView.INVALID_POSITION;
        mSwiping = false;
    }

    /**
     * The hit rect is relative to the row's parent, so it is moved by the parent's screen position
     * before it is compared with the raw coordinates; returns the first row containing the point,
     * or null.
     */
    private View findRowAt(int rawX, int rawY) {
        Rect rect = new Rect();
        int[] location = new int[2];
        for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
            View child = mRecyclerView.getChildAt(i);
            child.getHitRect(rect);
            ((View) child.getParent()).getLocationOnScreen(location);
            rect.offset(location[0], location[1]);
            if (rect.contains(rawX, rawY)) {
                return child;
            }
        }
        return null;
    }

    /**
     * The part of a row that slides: its first child when the row stacks its content over other
     * views, else the row itself.
     */
    private static View contentOf(View row) {
        if (row instanceof ViewGroup && ((ViewGroup) row).getChildCount() > 1) {
            return ((ViewGroup) row).getChildAt(0);
        }
        return row;
    }
}
