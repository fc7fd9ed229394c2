/*
 * Keeps a CoordinatorLayout child's app-bar scrolling behavior while also lifting its bottom edge
 * above a Snackbar. It declares a dependency on any SnackbarLayout, and as that snackbar moves it
 * sets the child's bottom margin to the part of the snackbar currently on screen.
 */
package net.gallelix.managecreditcardinstantly.view;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.util.AttributeSet;
import android.view.View;

public class RelativeLayoutBehavior extends AppBarLayout.ScrollingViewBehavior {
    public RelativeLayoutBehavior(Context context, AttributeSet attrs) {
        super();
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        if (dependency instanceof Snackbar.SnackbarLayout) {
            return true;
        }
        return super.layoutDependsOn(parent, child, dependency);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        if (dependency instanceof Snackbar.SnackbarLayout) {
            // A 48-pixel snackbar fully shown at translationY 0 gives min(0, -48), so a margin of
            // 48; at translationY 20 the margin is 28, and once it has slid fully off at 48 the
            // margin is 0.
            float bottomMargin = Math.min(0, dependency.getTranslationY() - dependency.getHeight());
            bottomMargin = Math.abs(bottomMargin);
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) child.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, Math.round(bottomMargin));
            child.setLayoutParams(layoutParams);
            // Returning true tells CoordinatorLayout that the child's layout has changed.
            return true;
        }
        return super.onDependentViewChanged(parent, child, dependency);
    }
}
