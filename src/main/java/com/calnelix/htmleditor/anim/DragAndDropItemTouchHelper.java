/*
 * Serves as the ItemTouchHelper callback for the recipe list and passes every drag and swipe
 * decision to NewRecipeAdapter. The adapter decides which movements are allowed, gets this
 * callback along with the holder, and handles each move and swipe.
 */
package com.calnelix.htmleditor.anim;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.calnelix.htmleditor.controller.NewRecipeAdapter;

public class DragAndDropItemTouchHelper extends ItemTouchHelper.Callback {

    private final NewRecipeAdapter adapter;

    public DragAndDropItemTouchHelper(NewRecipeAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return adapter.getMovementFlags(recyclerView, viewHolder, this);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull
            RecyclerView.ViewHolder target) {
        // The adapter's return value tells ItemTouchHelper whether the move was accepted.
        return adapter.onMove(recyclerView, viewHolder, target);
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        adapter.onSwiped(viewHolder, i);
    }

}
