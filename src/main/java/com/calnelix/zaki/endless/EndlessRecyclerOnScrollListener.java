/*
 * Watches the scrolling of a linear list and asks for more data once the last rows come within
 * reach. A load sets the loading flag, which blocks further requests until the owner clears it
 * with setLoading(false). As a result, the many callbacks of one scroll start only one load.
 */
package com.calnelix.zaki.endless;

import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class EndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener {

    int visibleItemCount;
    int totalItemCount;
    int firstVisibleItem;
    private LinearLayoutManager mLinearLayoutManager;
    private int previousTotal = 0; // The total number of items in the dataset after the last load
    private boolean loading = false; // True if we are still waiting for the last set of data to load.
    private int visibleThreshold = 5;


    public EndlessRecyclerOnScrollListener(LinearLayoutManager linearLayoutManager) {
        this.mLinearLayoutManager = linearLayoutManager;
    }

    public synchronized void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        visibleItemCount = recyclerView.getChildCount();
        totalItemCount = mLinearLayoutManager.getItemCount();
        firstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();
        Log.d("endless", "loading " + loading + " " + totalItemCount + " " + visibleItemCount + " " + firstVisibleItem + " " + visibleThreshold + " " + previousTotal + "");

        if (totalItemCount > previousTotal + 1) {
            previousTotal = totalItemCount;
        }
        // Loads when at most visibleThreshold rows remain past the visible ones: with 20 items, 6
        // on screen and the first visible at 9, 20 - 6 = 14 is not above 9 + 5 = 14, so it loads.
        if (!loading && ((totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold))) {
            // End has been reached
            loadData();
            Log.d("endless", "load pages");
        }
    }

    public synchronized void loadData() {
        loading = true;
        onLoadMore();
    }

    protected void setLoading(boolean loading) {
        this.loading = loading;
    }

    public abstract void onLoadMore();

}
