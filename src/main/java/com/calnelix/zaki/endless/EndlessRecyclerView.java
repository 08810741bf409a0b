/*
 * RecyclerView that pages its data without end. It wraps the given adapter in a footer adapter and
 * installs a scroll listener that, near the bottom, asks the wrapped adapter for more and shows a
 * loading row. The owner reports each page through addNewData, which clears the loading flag and
 * removes that row. A final page, or going offline, detaches the listener. setLayoutManager must
 * receive a LinearLayoutManager, because the listener is built around one.
 */
package com.calnelix.zaki.endless;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class EndlessRecyclerView extends RecyclerView {

    private EndlessRecyclerOnScrollListener listener;
    private FooterRecyclerViewAdapter adapter;
    private boolean finalPage = false;
    private boolean online = true;

    public EndlessRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.d("endless", "create recycler view");
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        super.setLayoutManager(layoutManager);
        this.removeOnScrollListener(listener);
        Log.d("endless", "setLayoutManager");
        // Each call builds a fresh listener, so its loading flag starts clear.
        listener = new EndlessRecyclerOnScrollListener((LinearLayoutManager) layoutManager) {
            @Override
            public void onLoadMore() {
                if (adapter != null) {
                    adapter.getWrappedAdapter().loadData();
                    adapter.addFooterView();
                }
                Log.d("endless", "load recycler view");
            }
        };
        // An empty list cannot be scrolled to its end, so the first page is requested right away.
        if (adapter != null && adapter.getWrappedAdapter().getItemCount() == 0)
            listener.loadData();

        this.addOnScrollListener(listener);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        Bundle state = new Bundle();
        state.putParcelable("instanceState", superState);
        // Only finalPage is saved; online and the loading flag start from their defaults after a
        // restore.
        state.putBoolean("finalPage", finalPage);
        return state;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        if (this.online != online) {
            if (online) {
                // Removing first keeps the listener from being registered twice if it was still
                // attached.
                this.removeOnScrollListener(listener);
                this.addOnScrollListener(listener);
            } else {
                this.removeOnScrollListener(listener);
                adapter.removeFooterView();
            }
            finalPage = false;
            this.online = online;
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        Parcelable restoreState = state;

        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            finalPage = bundle.getBoolean("finalPage");
            restoreState = bundle.getParcelable("instanceState");
            // The rebuilt list already holds its last page, so it asks for no more.
            if (finalPage) {
                this.removeOnScrollListener(listener);
            }
        }

        super.onRestoreInstanceState(restoreState);
    }

    public void setEndlessAdapter(EndlessAdapterForRecyclerView adapter) {
        if (adapter == null) {
            throw new RuntimeException();
        }
        // Passing the adapter that is already wrapped does nothing, so it is not wrapped twice and
        // its paging state is kept.
        if (this.adapter != null)
            if (adapter == this.adapter.getWrappedAdapter())
                return;
        Log.d("endless", "adapter initialization recycler view");
        finalPage = false;
        this.adapter = new FooterRecyclerViewAdapter(adapter);
        adapter.setListView(this);
        super.setAdapter(this.adapter);

        // With a layout manager already set, the listener is re-registered for the new adapter,
        // and an empty adapter gets its first page at once.
        if (listener != null) {
            this.removeOnScrollListener(listener);
            this.addOnScrollListener(listener);
            if (this.adapter.getItemCount() == 0) {
                listener.loadData();
            }
        }
    }

    @Deprecated
    public void setAdapter(EndlessAdapterForRecyclerView adapter) {
        throw new UnsupportedOperationException(
                "please use EndlessRecyclerView.setEndlessAdapter");
    }

    public void addNewData(Boolean isFinal) {

        if (isFinal) {
            Log.d("endless", "final page for recycler view");
            // Detaching the listener stops further loads until setOnline(true) or setLayoutManager
            // adds it back.
            this.removeOnScrollListener(listener);
            finalPage = true;
        }
        listener.setLoading(false);
        adapter.removeFooterView();
    }
}
