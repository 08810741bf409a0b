/*
 * Lists posts related to the one shown, fetched from one of two sources chosen by the remote
 * config value "related_post_type". With "postsquare" it asks an external recommendation service
 * for one batch and renders those entries; any other value pages through the site's posts API,
 * five random posts at a time from the post's categories, excluding the post itself. Both response
 * listeners store the data, notify the RecyclerView of the inserted range and report to the
 * EndlessRecyclerView; errors show an indefinite snackbar whose action calls loadData again.
 * setListView must be called before a response arrives, since the listeners use endlessListView.
 */
package com.calnelix.zaki.controller;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lorrevan.model.Rec;
import com.lorrevan.model.RelatedPostorAd;
import com.squareup.picasso.Picasso;
import com.calnelix.model.Category;
import com.calnelix.model.Featured_image;
import com.calnelix.model.Post;
import com.calnelix.model.Thumbnail;
import com.calnelix.zaki.R;
import com.calnelix.zaki.ZakiApplication;
import com.calnelix.zaki.endless.EndlessAdapterForRecyclerView;
import com.calnelix.zaki.endless.EndlessRecyclerView;
import com.calnelix.zaki.util.HandleErrorsUtility;
import com.calnelix.zaki.util.WordPressUtil;
import com.calnelix.zaki.view.PostFragment;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jsoup.helper.StringUtil;

public class RelatedPostsAdapter extends
        EndlessAdapterForRecyclerView {

    private final Fragment fragment;
    private final Post post;
    private final String relatedPostType;
    /**
     * Accumulates every page fetched in site-API mode; list positions are indexes into it.
     */
    private ArrayList<Post> relatedPosts = new ArrayList<>();
    private EndlessRecyclerView endlessListView;
    /**
     * Holds the latest recommendation batch in postsquare mode; null until the first response, and
     * getItemCount reports 0 until then.
     */
    private RelatedPostorAd relatedPostsPostSquare;

    /**
     * Taken from the fragment at construction and used for resources, the request queue and
     * fragment transactions.
     */
    private FragmentActivity activity;

    public RelatedPostsAdapter(

            Fragment fragment,
            Post post) {


        this.activity = fragment.getActivity();

        this.post = post;
        this.fragment = fragment;

        // Read once, so this adapter keeps the mode it started with even if the remote config
        // changes later; any value other than "postsquare" selects the site API.
        relatedPostType = FirebaseRemoteConfig.getInstance().getString("related_post_type");


    }


    @Override
    public void loadData() {

        if (relatedPostType.equals("postsquare")) {

            // The current post's ID and slug are sent as the page the recommendations are made
            // for.
            String lorreVanRequest = "http://api.lorrevan.com/rec-api/getrecs.json?pubid=PUBLISHER_ID&webid=WEBSITE_ID&" +
                    "wid=WIDGET_ID&url=https://www.samplesite.example/post/" + post.getID() + "/" + post.getSlug();

            StringRequest request = new StringRequest(lorreVanRequest,
                    postSquareListener, errorListener);

            // Volley retry policy: 2500 ms initial timeout, up to 10 retries, default backoff
            // multiplier.
            request.setRetryPolicy(new DefaultRetryPolicy(2500, 10,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // Requests are tagged "zaki" so the queue can cancel them as a group with cancelAll.
            request.setTag("zaki");
            Log.d("relatedPosts", lorreVanRequest);
            ((ZakiApplication) activity.getApplication()).getRequestQueue().add(request);
        } else {

            String current_uri = "http://api.samplesite.example/samplesite-api/v1/posts";

            // The page number comes from how many posts are already loaded: with 10 posts and a
            // page size of 5 it asks for page 10 / 5 + 1 = 3; orderby=rand asks the server for
            // random order.
            String request = current_uri + "?exclude=" +
                    String.valueOf(post.getID()) + "&page=" + (getItemCount() /
                    getPageSize() + 1) + "&filter[posts_per_page]=" +
                    getPageSize() + "&filter[orderby]=rand";

            // Each category is added as its own category__and[] entry, so the server receives them
            // as one array.
            if (post.getCategories() != null) {
                for (Category c : post.getCategories()) {
                    request = request + "&filter[category__and][]=" + c.getID();
                }
            }

            StringRequest postsRequest = new StringRequest(request, relatedPostsListener,
                    errorListener);
            postsRequest.setRetryPolicy(new DefaultRetryPolicy(2500, 10,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            postsRequest.setTag("zaki");

            ((ZakiApplication) activity.getApplication()).getRequestQueue().add(postsRequest);
        }
        ((ZakiApplication) activity.getApplication()).createEvent("loadMore", "relatedPosts",
                    "scroll", "loadMore");


        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(post.getID()));
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "related_posts");
        ((ZakiApplication) activity.getApplication()).getmFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.VIEW_ITEM_LIST, bundle);


    }

    Response.ErrorListener errorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {

            // The snackbar stays until acted on, and its action reissues the same load.
            HandleErrorsUtility.handleError(error, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadData();
                }
            }, Snackbar.LENGTH_INDEFINITE, activity);

        }
    };

    Response.Listener<String> relatedPostsListener = new Response.Listener<String>() {

        @Override
        public void onResponse(final String response) {
            try {

                Post[] newPosts = null;

                final Gson gson = new Gson();

                // An array type whose component is Post, so Gson parses the JSON array into
                // Post[].
                Type type = new GenericArrayType() {

                    @Override
                    public Type getGenericComponentType() {

                        return Post.class;
                    }

                };

                newPosts = gson.fromJson(response, type);

                // Read before appending, so the notified range starts at the first new post: 5 old
                // plus 5 new posts notify positions 5 to 9.
                int insertIndex = relatedPosts.size();

                Collections.addAll(relatedPosts, newPosts);

                RelatedPostsAdapter.this.notifyItemRangeInserted(insertIndex, newPosts.length);

                // The flag is true only for a short page, e.g. 3 posts when 5 were asked for.
                endlessListView.addNewData(newPosts.length < getPageSize());


            } catch (JsonSyntaxException ex) {
                // A body that is not a post array is sent to analytics and the user gets the
                // no-internet snackbar with a retry.
                ex.printStackTrace();
                HandleErrorsUtility.reportToAnalytics(activity, response);
                HandleErrorsUtility.handleError(activity.getResources().getString(R.string.no_internet), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        loadData();
                    }
                }, Snackbar.LENGTH_INDEFINITE, activity);
            }
        }
    };


    Response.Listener<String> postSquareListener = new Response.Listener<String>() {

        @Override
        public void onResponse(final String response) {
            try {

                final Gson gson = new Gson();

                // Each response replaces the whole batch rather than appending to it.
                relatedPostsPostSquare = gson.fromJson(response, RelatedPostorAd.class);


                // The range starts at 0 because the batch is the whole list.
                notifyItemRangeInserted(0, relatedPostsPostSquare.getRecs().size());

                // Always true, the same flag the paged mode gives for a short last page, since
                // recommendations come in one batch.
                endlessListView.addNewData(true);

                Log.d("result", response);


            } catch (JsonSyntaxException ex) {
                ex.printStackTrace();
                HandleErrorsUtility.reportToAnalytics(activity, response);
                HandleErrorsUtility.handleError(activity.getResources().getString(R.string.no_internet), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        loadData();
                    }
                }, Snackbar.LENGTH_INDEFINITE, activity);

            }
        }
    };


    @Override
    public void setListView(EndlessRecyclerView listView) {
        this.endlessListView = listView;
    }

    public Post getItem(int position) {
        return relatedPosts.get(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View row = LayoutInflater.from(activity).inflate(R.layout.related_post, parent, false);

        PostItemHolder holder = new PostItemHolder(row);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        final PostItemHolder holder = (PostItemHolder) viewHolder;
        if (relatedPostType.equals("postsquare")) {
            // In postsquare mode positions index the recommendation list directly.
            final Rec rec = relatedPostsPostSquare.getRecs().get(position);
            holder.title.setText(Html.fromHtml(rec.getTitle()));
            String imageUrl = "http:" + rec.getThumbnailPath();
            Log.d("url", imageUrl);
            Picasso.get().load(imageUrl)
                    .placeholder(R.drawable.place_holder)
                    .error(android.R.drawable.ic_dialog_alert)
                    .fit()
                    .centerCrop()
                    .into(holder.image);

            holder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View clickedView) {


                    // A non-empty display name marks the entry as an ad: its click URL opens
                    // outside the app with ACTION_VIEW, and an ActivityNotFoundException, raised
                    // when no app can handle it, is only reported.
                    if (rec.getDisplayName() != null && !rec.getDisplayName().equals("")) {

                        try {
                            final Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("http:" + rec.getClickUrl()));
                            activity.startActivity(intent);
                            ((ZakiApplication) activity.getApplication()).createEvent("openRelatedPost",
                                    "Ad", "click", "openPost");
                            Bundle bundle = new Bundle();

                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "related_post_ad");
                            ((ZakiApplication) activity.getApplication()).getmFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                        } catch (ActivityNotFoundException ex) {
                            HandleErrorsUtility.reportToAnalytics(activity, ex);
                        }
                    } else {


                        // Otherwise the entry should point at a post on the site, and its URL is
                        // parsed to see whether it can open in the app.
                        final Uri url = Uri.parse(rec.getUrl());
                        String newHost = url.getHost();

                        List<String> segments = url.getPathSegments();

                        String firstSegment;

                        if (segments.size() > 0) {
                            firstSegment = segments.get(0);


                            // Opens in-app only when the host contains "samplesite" and the path
                            // is post/<digits>/..., e.g. /post/123/some-slug gives segments [post,
                            // 123, some-slug] and post ID 123.
                            if (newHost.contains("samplesite") && segments.size() > 1 && "post".equalsIgnoreCase(firstSegment) && StringUtil.isNumeric(segments.get(1))) {


                                final FragmentTransaction transaction = activity.getSupportFragmentManager()
                                        .beginTransaction();
                                Fragment postFragment = new PostFragment();
                                Bundle args = new Bundle();
                                String postId = url.getPathSegments().get(1);
                                // PostFragment gets an API link to fetch the post by ID instead of
                                // a ready Post object.
                                args.putString("post_link", "http://api.samplesite.example/samplesite-api/v1/posts/" + postId);

                                postFragment.setArguments(args);

                                // The current fragment is hidden before the replace.
                                transaction.hide(fragment);
                                transaction.replace(R.id.container, postFragment);
                                transaction.addToBackStack(null);
                                transaction.commitAllowingStateLoss();

                                // The entry's click URL is still requested in the background so
                                // the service records the click; its result is only logged.
                                final StringRequest request = new StringRequest("http:" + rec.getClickUrl(), new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {

                                        Log.d("success", "related click ads success");

                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {

                                        Log.d("error", "related click ads error");

                                    }
                                });
                                request.setRetryPolicy(new DefaultRetryPolicy(2500, 10,
                                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                                request.setTag("zaki");
                                ((ZakiApplication) activity.getApplication()).getRequestQueue().add(request);

                                ((ZakiApplication) activity.getApplication()).createEvent("openRelatedPost",
                                        "post", "click", "openPost");

                                Bundle bundle = new Bundle();
                                bundle.putString(
                                        FirebaseAnalytics.Param.ITEM_ID, postId);
                                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "related_post");
                                ((ZakiApplication) activity.getApplication()).getmFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                            } else {
                                // URLs that cannot open in-app are logged to Crashlytics and
                                // reported, and the click does nothing else.
                                FirebaseCrashlytics.getInstance().log(rec.getUrl());
                                HandleErrorsUtility.reportToAnalytics(activity, "url problem");
                            }
                        } else {
                            FirebaseCrashlytics.getInstance().log(rec.getUrl());
                            HandleErrorsUtility.reportToAnalytics(activity, "url problem");
                        }


                    }
                }

            });


        } else {

            final Post post = getItem(position);
            Featured_image featured_image = post.getFeatured_image();


            if (featured_image != null && featured_image.getAttachment_meta() != null) {
                // Asks for a thumbnail suited to 160 dp converted to pixels, e.g. 320 px on a
                // screen with density 2.
                final Thumbnail thumbnail = WordPressUtil.getThumbnail(post,
                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160,
                                fragment.getResources().getDisplayMetrics()));
                if (thumbnail != null) {
                    String thumbnailUrl = thumbnail.getUrl();
                    if (thumbnailUrl != null) {
                        try {
                            // Only the file name after the last slash is URL-encoded, so the host
                            // and folders stay as they are.
                            thumbnailUrl = thumbnailUrl.substring(0, thumbnailUrl.lastIndexOf("/") + 1)
                                    + URLEncoder.encode(thumbnailUrl.substring(thumbnailUrl.lastIndexOf("/") + 1), "utf-8");

                            Picasso.get().load(thumbnailUrl)
                                    .placeholder(R.drawable.place_holder)
                                    .error(android.R.drawable.ic_dialog_alert)
                                    .fit()
                                    .centerCrop()
                                    .into(holder.image);
                        } catch (Exception e) {
                            // Any failure while building or loading the URL is reported to
                            // analytics instead of ending the bind with an exception.
                            HandleErrorsUtility.reportToAnalytics(activity, e);

                        }
                    } else {
                        // Rows without a usable thumbnail are cleared so a recycled view does not
                        // keep an older image.
                        holder.image.setImageBitmap(null);
                    }
                } else {
                    holder.image.setImageBitmap(null);
                }

            } else {

                holder.image.setImageBitmap(null);
            }


            holder.title.setText(Html.fromHtml(post.getTitle()));


            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    final FragmentTransaction transaction = activity.getSupportFragmentManager()
                            .beginTransaction();
                    Fragment postFragment = new PostFragment();
                    Bundle args = new Bundle();
                    // The position is looked up at click time, so the clicked post is the one now
                    // at this row even if items were inserted after binding.
                    int selectedPosition = holder.getAdapterPosition();
                    Post item = getItem(selectedPosition);
                    args.putSerializable("post", item);

                    postFragment.setArguments(args);
                    PostFragment.showPostHeader(post, activity);
                    transaction.replace(R.id.container, postFragment);
                    transaction.addToBackStack(null);
                    transaction.commitAllowingStateLoss();

                    ((ZakiApplication) activity.getApplication()).createEvent("openRelatedPost",
                            "post", "click", "openPost");

                    Bundle bundle = new Bundle();
                    bundle.putString(
                            FirebaseAnalytics.Param.ITEM_ID, String.valueOf(item.getID()));
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, item.getTitle());
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "related_post");
                    ((ZakiApplication) activity.getApplication()).getmFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                }
            });

        }
    }


    @Override
    public long getItemId(int position) {
        // Uses the ID of the post in relatedPosts as the row id.
        return getItem(position).getID();
    }

    @Override
    public int getItemCount() {
        if (relatedPostType.equals("postsquare")) {

            // In postsquare mode the count is 0 until the first recommendation batch has arrived.
            return relatedPostsPostSquare == null ? 0 : relatedPostsPostSquare.getRecs().size();
        } else {
            return relatedPosts.size();
        }
    }

    /**
     * Fixed page size of 5, used for the page index, the posts_per_page filter and the short-page
     * test.
     */
    public int getPageSize() {

        return 5;
    }

    /**
     * Caches the image and title views of a related_post row so binding does not look them up
     * again.
     */
    class PostItemHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView title;

        public PostItemHolder(View row) {
            super(row);
            image = row.findViewById(R.id.related_post_image);
            title = row.findViewById(R.id.related_post_title);

        }

    }

}
