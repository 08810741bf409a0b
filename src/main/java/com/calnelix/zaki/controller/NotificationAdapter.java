/*
 * Lists comments that other users left on the given author's posts, fetched page by page from a
 * WordPress REST v2 comments endpoint with a bearer JWT. loadData derives the page number from how
 * many comments are held. commentsOfPostListener appends the parsed page and notifies the inserted
 * range, while failures show a snackbar whose retry reruns loadData. Each row shows the
 * commenter's avatar and name with the title of the commented post, and tapping it opens
 * PostFragment at that post's comments.
 */
package com.calnelix.zaki.controller;

import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;
import com.calnelix.model.v2.Comment;
import com.calnelix.zaki.R;
import com.calnelix.zaki.ZakiApplication;
import com.calnelix.zaki.endless.EndlessAdapterForRecyclerView;
import com.calnelix.zaki.endless.EndlessRecyclerView;
import com.calnelix.zaki.util.HandleErrorsUtility;
import com.calnelix.zaki.view.PostFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

public class NotificationAdapter extends EndlessAdapterForRecyclerView {

    private final Fragment fragment;
    private final int author;
    /**
     * Taken from the fragment once, in the constructor, so the fragment must already be attached
     * to its activity when the adapter is built.
     */
    private FragmentActivity activity;
    private ArrayList<Comment> comments =new ArrayList<>();
    private EndlessRecyclerView endlessListView;
    /**
     * Sent as an Authorization Bearer header on every request.
     */
    private String jwtToken;

    public NotificationAdapter(Fragment fragment, int author, String jwtToken) {
        this.activity = fragment.getActivity();
        this.fragment = fragment;
        this.author = author;
        this.jwtToken = jwtToken;
    }

    Response.Listener<String> commentsOfPostListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            try {

                Gson gson = new Gson();
                Comment[] newComments = gson.fromJson(response, new TypeToken<Comment[]>() {
                }.getType());
                // Inserted rows start at the old size. For example, 25 comments held plus 25 new
                // ones notifies positions 25 to 49.
                int count = comments.size();
                for (Comment newComment : newComments) {
                    comments.add(newComment);
                }

                notifyItemRangeInserted( count, newComments.length);

                // Passes true when fewer than 25 comments came back.
                endlessListView.addNewData(newComments.length < getPageSize() );
            } catch (JsonSyntaxException je) {
                // A reply that is not a JSON comment array is reported with its raw text, and the
                // user gets a snackbar whose retry reruns loadData.
                HandleErrorsUtility.reportToAnalytics(activity, response);
                HandleErrorsUtility.handleError(activity.getResources().getString(R.string.no_internet), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NotificationAdapter.this.loadData();
                    }
                }, Snackbar.LENGTH_INDEFINITE, activity);
            }

        }
    };

    Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // The VolleyError itself goes to handleError, and the retry action runs loadData for
            // the same page again.
            HandleErrorsUtility.handleError(error, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NotificationAdapter.this.loadData();
                }
            }, Snackbar.LENGTH_INDEFINITE, activity);

        }
    };


    @Override
    public void setListView(EndlessRecyclerView endlessRecyclerView) {
        this.endlessListView = endlessRecyclerView;
    }

    @Override
    public void loadData() {
        // Example: with 50 comments held, 50 / 25 + 1 gives page 3.
        int page = comments.size() / getPageSize() + 1;
        // post_author and author_exclude both take the author, so only comments on that author's
        // posts written by someone else come back. _embed brings in the linked post, whose title
        // each row shows.
        String url = "https://www.news.example/wp-api/wp/v2/comments?post_author=" + author + "&author_exclude=" + author + "&_embed&page="
                + page + "&per_page=" + this.getPageSize() + "&orderby=date&order=desc";
        Log.d("endless", url);

        Request<String> request = new StringRequest(url, commentsOfPostListener, errorListener) {


            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.put("Authorization", "Bearer " + jwtToken);
                return map;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };

        // Uses a 2500 ms initial timeout and up to 10 retries, with Volley's default backoff
        // multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(
                2500,
                10,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
        request.setTag("zakiPost");
        ((ZakiApplication)activity.getApplication()).getRequestQueue().add(request);

        ((ZakiApplication)activity.getApplication()).createEvent("loadMore", "title", "scroll", "loadMore");

        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "users_notification");
        ((ZakiApplication)activity.getApplication()).getmFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.VIEW_ITEM_LIST, params);
    }

    public Comment getItem(int position) {
        return comments.get(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.notification_list_item, parent, false);
        return new NotificationItemHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Comment comment = getItem(position);
        // The URL comes from get96 on the author's avatar map. A null URL clears the image so that
        // a recycled holder does not keep the previous avatar.
        String imageURL = comment.getAuthorAvatarUrls().get96();
        NotificationItemHolder notificationHolder = (NotificationItemHolder) holder;
        notificationHolder.commentObject = comment;
        if (imageURL != null) {
            Picasso.get().load(imageURL).fit().centerCrop().transform(new CropCircleTransformation()).into(notificationHolder.image);
        } else {
            notificationHolder.image.setImageBitmap(null);
        }
        // Fills the notification_content string with the commenter's name in bold and the rendered
        // title of the first embedded up entry, so that list must not be empty.
        notificationHolder.notificationText.setText(notificationHolder.notificationText.getResources().getString(R.string.notification_content,
                Html.fromHtml("<b>" + comment.getAuthorName() + "</b>"),
                Html.fromHtml(comment.getEmbedded().getUp().get(0).getTitle().getRendered())));
        notificationHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                Fragment postFragment = new PostFragment();
                Bundle args = new Bundle();
                // PostFragment gets a link built from the comment's post ID and is told to go
                // straight to comments. The notification fragment is hidden before the replace,
                // and the change goes on the back stack.
                args.putString("post_link", "https://api.news.example/app-api/v1/posts/" + comment.getPost());
                args.putBoolean("go_to_comments", true);
                postFragment.setArguments(args);
                ft.hide(fragment);
                ft.replace(R.id.container, postFragment);
                ft.addToBackStack(null);
                ft.commitAllowingStateLoss();
            }
        });
    }

    @Override
    public long getItemId(int position) {
        // The comment's ID serves as the item ID.
        return getItem(position).getId();
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    @Override
    public int getItemViewType(int position) {
        // All rows share one type, and onCreateViewHolder ignores viewType.
        return 3;
    }

    class NotificationItemHolder extends RecyclerView.ViewHolder {

        ImageView image;
        /**
         * Set to the bound comment on each bind.
         */
        Comment commentObject;
        TextView notificationText;

        public NotificationItemHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.image);
            notificationText = (TextView) view.findViewById(R.id.notification_text);
        }
    }

    /**
     * Used for per_page, for the page number and for the short-page check.
     */
    public int getPageSize() {
        return 25;
    }
}
