/*
 * Hides a FloatingActionButton by sliding it down when the content scrolls down, and slides it
 * back when the content scrolls up. onStartNestedScroll accepts vertical nested scrolls, so
 * onNestedScroll gets called. There the sign of the consumed vertical distance picks the
 * direction. Two progress flags, set and cleared by each animation's listener, keep a running hide
 * or show from being restarted on every scroll event.
 */
package net.gallelix.managecreditcardinstantly.view;

import android.animation.Animator;
import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

public class ScrollAwareFABBehavior extends FloatingActionButton.Behavior {
    public ScrollAwareFABBehavior(Context context, AttributeSet attrs) {
        super();
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View directTargetChild, View target, int nestedScrollAxes) {
        // Returning true for a vertical scroll is what subscribes this behavior to the
        // onNestedScroll calls below.
        return nestedScrollAxes == View.SCROLL_AXIS_VERTICAL || super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
    }

    /**
     * These flags persist across scroll events and are written only by the animation listeners;
     * each one stays true from its animation's start until the animation ends or is cancelled.
     */
    private boolean hideInProgress = false, showInProgress = false;
    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton fab, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, fab, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        if (dyConsumed > 0 && !hideInProgress) {
            // The button moves down by its own height plus its bottom margin so it clears the
            // screen edge: a 56-pixel button with a 16 margin goes to translationY 72.
            int fabBottomMargin = ((CoordinatorLayout.LayoutParams) fab.getLayoutParams()).bottomMargin;
            fab.animate().translationY(fab.getHeight() + fabBottomMargin).setInterpolator(new AccelerateInterpolator()).setDuration(200).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    hideInProgress = true;
                }
                @Override
                public void onAnimationEnd(Animator animator) {
                    hideInProgress = false;
                }
                @Override
                public void onAnimationRepeat(Animator animator) {
                    hideInProgress = true;
                }
                @Override
                public void onAnimationCancel(Animator animator) {
                    // When a show animation starts on the same view, ViewPropertyAnimator cancels
                    // the running hide, and this reset lets the next downward scroll hide the
                    // button again.
                    hideInProgress = false;
                }
            }).start();
        } else if (dyConsumed < 0 && !showInProgress) {
            // Scrolling back up returns the button to translationY 0, its laid-out position.
            fab.animate().translationY(0).setInterpolator(new DecelerateInterpolator()).setDuration(200).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    showInProgress = true;
                }
                @Override
                public void onAnimationEnd(Animator animator) {
                    showInProgress = false;
                }
                @Override
                public void onAnimationRepeat(Animator animator) {
                    showInProgress = true;
                }
                @Override
                public void onAnimationCancel(Animator animator) {
                    showInProgress = false;
                }
            }).start();
        }
      }
}
