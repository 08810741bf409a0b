/*
 * Base for adapters that EndlessRecyclerView wraps: it is handed the view and asked to load the
 * next page.
 */
package com.calnelix.zaki.endless;

import androidx.recyclerview.widget.RecyclerView;

public abstract class EndlessAdapterForRecyclerView extends RecyclerView.Adapter {

    public abstract void setListView(EndlessRecyclerView recyclerViewCompat);

    abstract public void loadData();

}
