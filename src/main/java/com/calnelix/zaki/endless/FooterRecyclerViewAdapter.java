/*
 * Adapter that shows every row of a wrapped endless adapter followed by footerCount loading rows.
 * Wrapped rows keep their positions and view types. Positions past them get the reserved type 100,
 * which inflates the loading layout and is never bound by the wrapped adapter. EndlessRecyclerView
 * adds a footer when a load starts and removes one when data arrives.
 */
package com.calnelix.zaki.endless;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.calnelix.zaki.R;

public class FooterRecyclerViewAdapter extends RecyclerView.Adapter {

    private EndlessAdapterForRecyclerView wrappedAdapter;
    private int footerCount;

    public FooterRecyclerViewAdapter(EndlessAdapterForRecyclerView wrappedAdapter) {
        this.wrappedAdapter = wrappedAdapter;
        // The wrapped rows keep their positions here, so its notifications pass on unchanged.
        wrappedAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyItemRangeChanged(positionStart, itemCount);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyItemRangeInserted(positionStart, itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyItemRangeRemoved(positionStart, itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 100) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.loading_layout, parent, false);
            return new FooterViewHolder(view);
        }
        return wrappedAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Footer rows show only the inflated loading layout, so they need no binding.
        if (!(holder instanceof FooterViewHolder))
            wrappedAdapter.onBindViewHolder(holder, position);
    }

    @Override
    public int getItemViewType(int position) {
        // With 10 wrapped rows and one footer, positions 0 to 9 use the wrapped types and position
        // 10 gets 100.
        if (position < wrappedAdapter.getItemCount()) {
            int viewtype = wrappedAdapter.getItemViewType(position);
            if (viewtype == 100) {//FOOTER viewtype use for recycleview loading at bottom of page
                throw new RuntimeException("Do not use 100 as a view type because it use for the footer");
            }
            return viewtype;
        }


        return 100;
    }

    @Override
    public int getItemCount() {
        return wrappedAdapter.getItemCount() + getFooterCount();
    }

    public int getFooterCount() {
        return footerCount;
    }

    public void addFooterView() {
        // Each call adds another row, so two loads started without a removal show two loading
        // rows; the whole list is refreshed rather than one row inserted.
        footerCount++;
        Log.d("endless", "add footer of recycler view number " + footerCount);
        this.notifyDataSetChanged();
    }

    public void removeFooterView() {

        Log.d("endless", "remove footer of recycler view number " + footerCount);

        // The count never drops below zero, so extra removals change nothing but still refresh the
        // list.
        if (footerCount != 0)
            footerCount--;
        this.notifyDataSetChanged();
    }

    public EndlessAdapterForRecyclerView getWrappedAdapter() {
        return wrappedAdapter;
    }

    private class FooterViewHolder extends RecyclerView.ViewHolder {

        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }


}
