/*
 * Shows saved drafts in a RecyclerView, labelled with the recipe name held in each draft's JSON.
 * The list is read from the database when the adapter is built and read again after every delete.
 * Tapping a row opens NewRecipeFragment for that draft in the container and adds it to the back
 * stack. The delete button removes the draft from the database, reloads the list and animates the
 * row away.
 */
package com.calnelix.htmleditor.controller;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.calnelix.htmleditor.R;
import com.calnelix.htmleditor.model.Recipe;
import com.calnelix.htmleditor.view.NewRecipeFragment;
import com.calnelix.model.orm.DraftPost;
import com.calnelix.zaki.database.DatabaseHelper;
import com.calnelix.zaki.util.HandleErrorsUtility;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DraftsAdapter extends RecyclerView.Adapter {


    private final FragmentActivity activity;
    /**
     * Replaced as a whole on every reload rather than changed in place, so positions always match
     * the latest query.
     */
    private List<DraftPost> drafts;

    public DraftsAdapter(FragmentActivity activity) {
        this.activity = activity;

        drafts= queryForAllDrafts();
    }

    /**
     * On SQLException the error goes to analytics and a long snackbar, and an empty list is
     * returned, so the view shows zero rows instead of crashing.
     */
    private List<DraftPost> queryForAllDrafts() {
        List<DraftPost> drafts;
        try {
            drafts = DatabaseHelper.getDraftPostDao(activity).queryForAll();
        } catch (SQLException e) {
            HandleErrorsUtility.reportToAnalytics(activity, e);
            HandleErrorsUtility.handleError(activity.getString(R.string.generic_error), Snackbar.LENGTH_LONG, activity);
            drafts = new ArrayList<>();
        }
        return drafts;
    }

    /**
     * Errors are reported but not thrown, so the caller goes on and reloads whatever the database
     * still holds.
     */
    private void deleteDraft(DraftPost draftPost) {
        try {
            DatabaseHelper.getDraftPostDao(activity).delete(draftPost);
        } catch (SQLException e) {
            HandleErrorsUtility.reportToAnalytics(activity, e);
            HandleErrorsUtility.handleError(activity.getString(R.string.generic_error), Snackbar.LENGTH_LONG, activity);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.draft_item, viewGroup, false);
        final DraftViewHolder draftViewHolder = new DraftViewHolder(view);

        // Listeners are set once per holder here, not on every bind.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, not bind time, so it follows later removals;
                // a row on its way out has none.
                int position = draftViewHolder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                NewRecipeFragment newRecipe = NewRecipeFragment.newInstance
                        (drafts.get(position));
                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.container, newRecipe);
                transaction.addToBackStack(null);
                // commitAllowingStateLoss lets the commit go ahead after the activity has saved
                // its state, though the transaction may then be lost when the activity is
                // restored.
                transaction.commitAllowingStateLoss();
            }
        });
        draftViewHolder.deleteDraft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If deleteDraft fails, the list is still reloaded, so the row stays in data while
                // notifyItemRemoved below may still remove it from view.
                // A row already removed by an earlier tap has no position.
                int position = draftViewHolder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                DraftPost draftPost = drafts.get(position);
                deleteDraft(draftPost);
                drafts = queryForAllDrafts();
                // With three drafts, deleting position 1 leaves two after the reload, and the row
                // that was at 2 slides up into 1.
                notifyItemRemoved(position);
            }
        });

        return draftViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        DraftPost draftPost = drafts.get(i);
        DraftViewHolder draftViewHolder = (DraftViewHolder) viewHolder;
        // Each bind parses the stored JSON again with a new Gson instance.
        Recipe recipe = new Gson().fromJson(draftPost.getPostAsJSON(), Recipe.class);
        Log.d("recipe",recipe.getName()+" "+draftPost.getId());
        // Only an exactly empty name gets the placeholder string.
        if ("".equals(recipe.getName())) {
            draftViewHolder.title.setText(R.string.without_title);
        } else {
            draftViewHolder.title.setText(recipe.getName());
        }


    }

    @Override
    public int getItemCount() {
        return drafts.size();
    }

    /**
     * Looks up the title and delete views once for each holder so that binds can reuse them.
     */
    private class DraftViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        ImageButton deleteDraft;

        public DraftViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            deleteDraft = itemView.findViewById(R.id.deleteDraft);

        }
    }
}
