/*
 * Turns raw touch events on a ListView into a swipe-to-dismiss gesture. ACTION_DOWN picks the row
 * under the finger and checks it against the wrapped adapter and canDismiss; ACTION_MOVE decides
 * once whether the drag is sideways and then moves and fades that row; ACTION_UP either slides it
 * out or springs it back. A slid-out row then folds its height in performDismiss, and a reference
 * count batches rows swiped in quick succession so onDismiss runs once for all of them. The
 * gesture fields are valid only while mVelocityTracker is non-null, and reset clears them at the
 * end of every tracked gesture.
 */
package com.quavora.alarmclockextended;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lets the user swipe a row of a ListView sideways to dismiss it. A row dragged past half its
 * width, or flung sideways, slides out and folds up; then onDismiss gets its position in the
 * adapter that the list wraps, so header and footer rows are not counted and cannot be swiped. A
 * shorter drag springs back, and vertical drags stay the list's.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    /**
     * canDismiss is asked on every press with the row's position in the wrapped adapter. onDismiss
     * gets the positions sorted highest first, so removing them one by one does not shift the
     * positions still to be removed.
     */
    public interface DismissCallbacks {
        boolean canDismiss(int position);

        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    private final ListView mListView;
    private final DismissCallbacks mCallbacks;
    /**
     * How far in pixels the finger must move sideways before a drag becomes a swipe.
     */
    private final int mSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    /**
     * Milliseconds used for the slide-out, the spring-back and the fold.
     */
    private final long mAnimationTime;

    private float mDownX;
    private float mDownY;
    private boolean mSwiping;
    private View mDownView;
    private int mDownPosition;
    /**
     * Non-null only from a press on a dismissable row until reset; the MOVE, UP and CANCEL
     * branches treat null as "not our gesture".
     */
    private VelocityTracker mVelocityTracker;

    // Rows that are sliding out; onDismiss is called once, when the last of them has folded up.
    private final List<View> mDismissedViews = new ArrayList<View>();
    private final List<Integer> mDismissedHeights = new ArrayList<Integer>();
    private final List<Integer> mDismissedPositions = new ArrayList<Integer>();
    /**
     * Incremented when a slide-out starts and decremented when its fold ends; onDismiss fires when
     * it reaches 0.
     */
    private int mDismissAnimationRefCount = 0;

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        ViewConfiguration configuration = ViewConfiguration.get(listView.getContext());
        mSlop = configuration.getScaledTouchSlop();
        // Sixteen times the platform minimum, so only a quick flick counts as a fling: if the
        // platform minimum were 50 px/s, a fling would need 800 px/s.
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 16;
        mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        mAnimationTime = listView.getResources().getInteger(android.R.integer.config_shortAnimTime);
        mListView = listView;
        mCallbacks = callbacks;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownView = findRow(event);
                if (mDownView != null) {
                    // getPositionForView counts header rows, so subtracting them gives the wrapped
                    // adapter's index: with one header, the first alarm row's list position 1
                    // becomes 0.
                    mDownPosition = mListView.getPositionForView(mDownView) - mListView.getHeaderViewsCount();
                    // A header gives a negative index, a footer an index at or past the count;
                    // both, and rows canDismiss refuses, leave no tracker, so the rest of the
                    // gesture is ignored.
                    if (mDownPosition < 0 || mDownPosition >= wrappedCount() || !mCallbacks.canDismiss(mDownPosition)) {
                        mDownView = null;
                    } else {
                        mDownX = event.getX();
                        mDownY = event.getY();
                        mVelocityTracker = VelocityTracker.obtain();
                        mVelocityTracker.addMovement(event);
                    }
                }
                // The press is not consumed, so the list still handles taps and scrolls until a
                // swipe starts.
                return false;

            case MotionEvent.ACTION_MOVE: {
                if (mVelocityTracker == null) {
                    break;
                }
                mVelocityTracker.addMovement(event);
                float deltaX = event.getX() - mDownX;
                float deltaY = event.getY() - mDownY;
                // A swipe starts once the sideways move passes the slop and the vertical move is
                // under half of it: with slop 16 and deltaX 30, deltaY 10 starts a swipe, but
                // deltaY 20 does not (20 is not below 15).
                if (!mSwiping && Math.abs(deltaX) > mSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    mSwiping = true;
                    // Keeps parent views from taking over the gesture as a scroll.
                    mListView.requestDisallowInterceptTouchEvent(true);
                    // The list has seen the down event: cancel its own handling of this gesture.
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    mListView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                if (mSwiping) {
                    mDownView.setTranslationX(deltaX);
                    // The row fades linearly and is fully transparent at half its width: with
                    // width 400, deltaX 100 gives alpha 0.5 and deltaX 200 gives 0.
                    mDownView.setAlpha(Math.max(0f, 1f - 2f * Math.abs(deltaX) / mDownView.getWidth()));
                    // Consuming the move keeps the list from scrolling while the row is dragged.
                    return true;
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (mVelocityTracker == null) {
                    break;
                }
                mVelocityTracker.addMovement(event);
                // Velocities are in pixels per second.
                mVelocityTracker.computeCurrentVelocity(1000);
                float deltaX = event.getX() - mDownX;
                float velocityX = mVelocityTracker.getXVelocity();
                float absVelocityY = Math.abs(mVelocityTracker.getYVelocity());
                boolean dismiss = false;
                boolean dismissRight = deltaX > 0;
                // A drag past half the width dismisses whatever the speed, in the drag's own
                // direction; getWidth() / 2 is integer division.
                if (mSwiping && Math.abs(deltaX) > mDownView.getWidth() / 2) {
                    dismiss = true;
                } else if (mSwiping && mMinFlingVelocity <= Math.abs(velocityX) && Math.abs(velocityX) <= mMaxFlingVelocity
                        && absVelocityY < Math.abs(velocityX) && (velocityX > 0) == (deltaX > 0)) {
                    // A fling must be within the velocity limits, more horizontal than vertical,
                    // and in the same direction as the drag, so flicking back toward the start
                    // does not dismiss; the fling then sets the direction.
                    dismiss = true;
                    dismissRight = velocityX > 0;
                }
                if (dismiss) {
                    // Copied into finals because reset below clears mDownView before the animation
                    // ends.
                    final View downView = mDownView;
                    final int downPosition = mDownPosition;
                    // Counted before the animation starts, so a second swipe during this fold
                    // joins the same batch.
                    ++mDismissAnimationRefCount;
                    downView.animate()
                            .translationX(dismissRight ? downView.getWidth() : -downView.getWidth())
                            .alpha(0)
                            .setDuration(mAnimationTime)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    performDismiss(downView, downPosition);
                                }
                            });
                } else {
                    springBack();
                }
                // Runs on both branches; the running animations keep their own references to the
                // row.
                reset();
                break;
            }

            case MotionEvent.ACTION_CANCEL:
                // Only a tracked gesture needs undoing; the list's own cancel, sent from the MOVE
                // branch, arrives here with no tracker.
                if (mVelocityTracker != null) {
                    springBack();
                    reset();
                }
                break;
        }
        // Other events are not consumed, so the list's own touch handling continues.
        return false;
    }

    /**
     * Compares the event's coordinates with each child's hit rectangle, which is in the list's
     * coordinates, so it expects events delivered to the list itself; returns null over empty
     * space.
     */
    private View findRow(MotionEvent event) {
        Rect rect = new Rect();
        for (int i = 0; i < mListView.getChildCount(); i++) {
            View child = mListView.getChildAt(i);
            child.getHitRect(rect);
            if (rect.contains((int) event.getX(), (int) event.getY())) {
                return child;
            }
        }
        return null;
    }

    /**
     * Counts only data rows, without headers or footers; with no adapter the count is 0 and every
     * press is rejected.
     */
    private int wrappedCount() {
        ListAdapter adapter = mListView.getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return adapter == null ? 0 : adapter.getCount();
    }

    private void springBack() {
        if (mSwiping) {
            // animate() returns the view's own animator, which keeps its listener between runs;
            // setting null stops a listener from an earlier slide-out from running performDismiss
            // when this spring-back ends.
            mDownView.animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
        }
    }

    /**
     * Precondition: mVelocityTracker is non-null; every caller checks this first.
     */
    private void reset() {
        mVelocityTracker.recycle();
        mVelocityTracker = null;
        mDownView = null;
        mSwiping = false;
    }

    private void performDismiss(final View dismissView, int dismissPosition) {
        mDismissedViews.add(dismissView);
        // Keeps the layout height as declared, which may be a constant such as WRAP_CONTENT rather
        // than pixels, so the row can be given it back after the fold.
        mDismissedHeights.add(dismissView.getLayoutParams().height);
        mDismissedPositions.add(dismissPosition);
        // Shrinks the row from its measured height down to 1 pixel.
        ValueAnimator animator = ValueAnimator.ofInt(dismissView.getHeight(), 1).setDuration(mAnimationTime);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams lp = dismissView.getLayoutParams();
                lp.height = (Integer) animation.getAnimatedValue();
                dismissView.setLayoutParams(lp);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Only the last fold to finish reports: two rows swiped quickly raise the count to
                // 2, the first end drops it to 1 and returns, and the second reaches 0 and reports
                // both.
                if (--mDismissAnimationRefCount > 0) {
                    return;
                }
                // Highest first, as DismissCallbacks promises.
                Collections.sort(mDismissedPositions, Collections.reverseOrder());
                int[] positions = new int[mDismissedPositions.size()];
                for (int i = 0; i < positions.length; i++) {
                    positions[i] = mDismissedPositions.get(i);
                }
                mCallbacks.onDismiss(mListView, positions);
                // The list recycles these rows for other items: give them back their look.
                for (int i = 0; i < mDismissedViews.size(); i++) {
                    View view = mDismissedViews.get(i);
                    view.setAlpha(1f);
                    view.setTranslationX(0);
                    ViewGroup.LayoutParams lp = view.getLayoutParams();
                    lp.height = mDismissedHeights.get(i);
                    view.setLayoutParams(lp);
                }
                // Cleared for the next batch.
                mDismissedViews.clear();
                mDismissedHeights.clear();
                mDismissedPositions.clear();
            }
        });
        animator.start();
    }
}
