/*
 * LinearSnapHelper asks findSnapView which child to settle on and calculateDistanceToFinalSnap how
 * far to scroll there. Both are overridden, and both apply their own rule only for Gravity.START.
 * Any other gravity falls through to the parent's centre snapping. The start case measures only
 * the horizontal axis and always returns a vertical distance of 0, so it suits horizontal lists.
 */
package com.calnelix.zaki.util;

import android.view.Gravity;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Snaps a horizontal list so that the nearest item lines up with its start edge instead of its
 * centre.
 */
public class GravitySnapHelper extends LinearSnapHelper {

    /**
     * Only Gravity.START changes the behaviour; any other value keeps centre snapping.
     */
    private final int gravity;

    public GravitySnapHelper(int gravity) {
        this.gravity = gravity;
    }

    @Override
    public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView) {
        if (gravity != Gravity.START) {
            return super.calculateDistanceToFinalSnap(layoutManager, targetView);
        }
        OrientationHelper helper = OrientationHelper.createHorizontalHelper(layoutManager);
        // The distance from the item's decorated start to the list's content start. For example,
        // an item starting at 40 px in a list with 16 px padding scrolls 24 px, and a negative
        // result scrolls back.
        return new int[]{helper.getDecoratedStart(targetView) - helper.getStartAfterPadding(), 0};
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        if (gravity != Gravity.START || !(layoutManager instanceof LinearLayoutManager)) {
            return super.findSnapView(layoutManager);
        }
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
        int first = linearLayoutManager.findFirstVisibleItemPosition();
        // NO_POSITION means there is no visible child, so there is nothing to snap to.
        if (first == RecyclerView.NO_POSITION) {
            return null;
        }
        View view = linearLayoutManager.findViewByPosition(first);
        OrientationHelper helper = OrientationHelper.createHorizontalHelper(layoutManager);
        // Past half of the first item, the next one is the nearer start.
        if (helper.getDecoratedEnd(view) < helper.getDecoratedMeasurement(view) / 2
                && first + 1 < layoutManager.getItemCount()) {
            // Example: an item 300 px wide whose end sits at 120 px has less than 150 px showing,
            // so the next item is chosen. The count check keeps the last item from pointing past
            // the end.
            return linearLayoutManager.findViewByPosition(first + 1);
        }
        // Otherwise the partly scrolled first item is pulled back into place.
        return view;
    }
}
