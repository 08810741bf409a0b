/*
 * Feeds an endless RecyclerView with pages of posts fetched over Volley from a JSON posts API,
 * filtered by category, search text, author and sort field. loadData works out the next page from
 * the posts already held and queues a request. postsListener parses the reply with Gson, weaves
 * empty Post objects in as ad slots and tells the list view whether more pages remain. On a
 * network or parse failure, moveToOffline shows a retry snackbar and, if nothing is on screen yet,
 * fills the list from the cached first page or from a bundled raw resource. The list view must be
 * set through setListView before any load, since loadData and both listeners call it.
 */
package com.calnelix.zaki.controller;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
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
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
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
import com.calnelix.zaki.util.VolleyErrorHandler;
import com.calnelix.zaki.util.WordPressUtil;
import com.calnelix.zaki.view.PostFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;

public class NewPostAdapter extends EndlessAdapterForRecyclerView {

    /**
     * Zero means no author filter; any other value adds filter[author] to the URL and marks the
     * analytics list type as author.
     */
    private final int author;
    private final Fragment fragment;
    private final Category category;
    /**
     * Null means no search; otherwise it is URL-encoded into filter[s] and adds a search suffix to
     * the analytics type.
     */
    private final String querySearch;
    /**
     * Sent as filter[orderby]. Only the value "date", with no other filter set, makes the first
     * page eligible for the offline cache.
     */
    private final String orderBy;
    /**
     * Read once, from the remote config key ad_position. It sets where in each block of ten rows
     * the ad placeholder falls.
     */
    private final int adPosition;
    /**
     * Holds real posts and ad placeholders (posts whose ID is 0) in display order; setPosts can
     * swap in another list, and getItems hands out this same list.
     */
    ArrayList<Post> posts = new ArrayList<>();
    /**
     * The single ad view shared by all ad rows; while it is null, ad rows stay empty frames.
     */
    private View adView;
    /**
     * Set by setListView; it tracks the online state and receives the end-of-data signal after
     * each page.
     */
    private EndlessRecyclerView endlessListView;

    public NewPostAdapter(Fragment fragment, Category category, String querySearch, String orderBy, int author) {
        this.fragment = fragment;
        this.category = category;
        this.querySearch = querySearch;
        this.orderBy = orderBy;
        this.author = author;
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        adPosition = (int) remoteConfig.getLong("ad_position");
    }

    /**
     * Volley failures go straight to the offline fallback, unless the fragment is no longer
     * attached to an activity.
     */
    Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            FragmentActivity activity = fragment.getActivity();
            if (activity != null) {
                moveToOffline(VolleyErrorHandler.getMessage(error, activity), activity);
            }
        }
    };

    Response.Listener<String> postsListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            try {
                try {
                    Gson gson = new Gson();
                    Post[] newPosts = gson.fromJson(response, new TypeToken<Post[]>() {
                    }.getType());
                    int count = posts.size();
                    // Only the very first page of the unfiltered, date-ordered main list is
                    // cached, as raw JSON under temp_posts in the activity's private preferences;
                    // moveToOffline reads it back when the network fails. Later pages and filtered
                    // lists are never stored.
                    if (count==0 && category == null && querySearch == null && orderBy.equals("date") && author == 0) {
                        SharedPreferences.Editor editor = fragment.getActivity().getPreferences(Activity.MODE_PRIVATE).edit();
                        editor.putString("temp_posts", response);
                        editor.apply();
                    }
                    // While offline, the list shows cached or bundled posts. The first successful
                    // reply drops them, so the fresh page (requested as page 1) replaces them
                    // instead of being appended.
                    if (!endlessListView.isOnline()) {
                        endlessListView.setOnline(true);
                        posts.clear();
                    }
                    // An empty post marks an ad slot every ten items, offset by adPosition
                    for (Post newPost : newPosts) {
                        // With adPosition 3 the check passes at sizes 3, 13 and 23, so
                        // placeholders land at rows 3, 13 and 23 with nine posts between each.
                        // With adPosition 0 it passes at size 0, so the first row is a
                        // placeholder.
                        if ((posts.size() + (10 - adPosition)) % 10 == 0) {
                            posts.add(new Post());
                        }
                        posts.add(newPost);
                    }
                    // Passes true when the reply held fewer posts than the page size, e.g. 12 of
                    // 25, and false for a full page of 25.
                    endlessListView.addNewData(newPosts.length < getPageSize());

                    ((ZakiApplication) fragment.getActivity().getApplication()).createEvent("loadMore", "post", "scroll", "moreLoaded");
                } catch (JsonSyntaxException je) {
                    // A reply that is not a JSON post array is reported to analytics with its raw
                    // text and then handled like a network failure.
                    Activity activity = fragment.getActivity();
                    HandleErrorsUtility.reportToAnalytics(fragment.getActivity(), response);
                    moveToOffline(activity.getResources().getString(R.string.no_internet), activity);
                    ((ZakiApplication) fragment.getActivity().getApplication()).createEvent("loadMore", "post", "scroll", "loadParseError");
                }

            } catch (NullPointerException ne) {
                // Any NullPointerException in the block ends here. With the fragment detached (no
                // activity) it is dropped silently; otherwise it is reported and the offline
                // fallback runs.
                FragmentActivity activity = fragment.getActivity();
                if (activity != null) {
                    HandleErrorsUtility.reportToAnalytics(activity, ne);
                    moveToOffline(activity.getResources().getString(R.string.no_internet), activity);
                }

            }

        }
    };

    /**
     * The snackbar's retry action reruns loadData, which asks for page 1 again because the list is
     * then offline. Fallback data is loaded only when the list is empty, so posts already on
     * screen stay put and the online flag is left unchanged.
     */
    private void moveToOffline(String message, Activity activity) {

        HandleErrorsUtility.handleError(message,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        loadData();
                    }
                }, Snackbar.LENGTH_INDEFINITE, activity);

        if (posts.size() == 0) {
            SharedPreferences pref = activity.getPreferences(Activity.MODE_PRIVATE);
            String tempPosts = pref.getString("temp_posts", null);
            Gson gson = new Gson();

            // No cached page has been stored yet, so the posts bundled as the raw resource
            // default_posts are read instead.
            if (tempPosts == null) {


                Resources resources = activity.getResources();
                InputStream inputStream = null;
                BufferedReader reader = null;
                JsonReader jsonReader = null;
                try {
                    inputStream = resources.openRawResource(R.raw.default_posts);
                    reader = new BufferedReader(new InputStreamReader(inputStream));
                    jsonReader = new JsonReader(reader);

                    Post[] newPosts = gson.fromJson(jsonReader, new TypeToken<Post[]>() {
                    }.getType());

                    // Bundled posts get no ad placeholders; every added row is signalled.
                    Collections.addAll(posts, newPosts);
                    notifyItemRangeInserted(0, newPosts.length);
                } finally {
                    // Each stream is closed in its own try, so an IOException on one still lets
                    // the others close.
                    if (jsonReader != null) try {
                        jsonReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (reader != null) try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (inputStream != null) try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {

                // The cached JSON is the raw server reply, so these rows carry no ad placeholders
                // either. The count is 0 here because the list was empty.
                Post[] newPosts = gson.fromJson(tempPosts, new TypeToken<Post[]>() {
                }.getType());
                int count = posts.size();
                Collections.addAll(posts, newPosts);
                notifyItemRangeInserted(count, newPosts.length);
            }
            // Marks the list offline, so the next loadData requests page 1 and the next successful
            // reply clears these fallback rows.
            this.endlessListView.setOnline(false);

        }
    }


    @Override
    public void loadData() {
        // Stays 1 while offline, so the first reply after going back online replaces the fallback
        // rows.
        int page = 1;
        // Example: 50 posts with a page size of 25 gives page 3. Ad placeholders (ID 0) are not
        // posts of the server's pages, so they are left out of the count.
        if (endlessListView.isOnline()) {
            int postCount = 0;
            for (Post post : posts) {
                if (post.getID() != 0) postCount++;
            }
            page = postCount / getPageSize() + 1;
        }
        Log.d("load", "load data " + page + " count" + getPageSize());
        // The base query always asks for published posts, a page size of 25 and descending order;
        // the optional filters are appended after it.
        String url = "https://api.news.example/app-api/v1/posts?filter[post_status]=publish&page=" + page + "&filter[posts_per_page]=" + this.getPageSize() + "&filter[order]=desc&filter[orderby]=" + orderBy;
        if (category != null)
            url += "&filter[category_name]=" + category.getSlug();
        if (querySearch != null) {
            try {
                // UTF-8 is a charset that every Java platform must support, so this catch is not
                // expected to run.
                url += "&filter[s]=" + URLEncoder.encode(querySearch, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }
        if (author != 0) {
            url += "&filter[author]=" + author;
        }
        Log.d("uri", url);
        Request<String> request = new StringRequest(url, postsListener, errorListener);
        // Uses a 2500 ms initial timeout and up to 10 retries, with each timeout grown by Volley's
        // default backoff multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(
                2500,
                10,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
        // The tag lets this adapter's requests be picked out in the shared queue by the string
        // zaki.
        request.setTag("zaki");
        ((ZakiApplication) fragment.getActivity().getApplication()).getRequestQueue().add(request);

        ((ZakiApplication) fragment.getActivity().getApplication()).createEvent("loadMore", "post", "scroll", "loadMore");

        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(page));
        // Category wins over author when both are set, and a search adds a suffix. For example, a
        // category list with a search is logged as "category search".
        String type = "main";
        if (category != null) {
            type = "category";
        } else if (author != 0) {
            type = "author";
        }
        if (querySearch != null) {
            type += " search";
        }

        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, type);
        ((ZakiApplication) fragment.getActivity().getApplication()).getmFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.VIEW_ITEM_LIST, params);
    }

    @Override
    public void setListView(EndlessRecyclerView endlessRecyclerView) {
        this.endlessListView = endlessRecyclerView;
    }


    @Override
    public int getItemViewType(int position) {
        // Any post with ID 0 renders as an ad row, so bundled or cached posts need real IDs to
        // appear as posts.
        if (posts.get(position).getID() == 0)
            return 1;
        return 0;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // Type 0 inflates post_list_item; type 1 builds a bare frame in code.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.post_list_item, parent, false);
            holder = new PostItemHolder(view);
        } else if (viewType == 1) {
            // Each ad row has its own frame; the single adView set through setAdView moves into
            // the ad row bound last, so two ad rows never share it.
            FrameLayout frame = new FrameLayout(parent.getContext());
            frame.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            holder = new AdItemHolder(frame);
        } else {
            // getItemViewType returns only types 0 and 1.
            throw new RuntimeException("undefined type");
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Post post = posts.get(position);

        if (this.getItemViewType(position) == 0) {
            final FragmentActivity activity = fragment.getActivity();
            if (activity != null) {
                PostItemHolder postItemHolder = (PostItemHolder) holder;
                String imageUrl;
                final Featured_image image = post.getFeatured_image();
                // The thumbnail chosen by WordPressUtil is preferred, and the original image guid
                // is the fallback when it returns null.
                if (image != null && image.getAttachment_meta() != null) {
                    Thumbnail thumbnail = WordPressUtil.getThumbnail(activity, post);
                    if (thumbnail != null)
                        imageUrl = thumbnail.getUrl();
                    else
                        imageUrl = image.getGuid();
                    Log.d("imageorig", String.valueOf(imageUrl));
                    if (imageUrl != null) {
                        try {
                            // Only the file name after the last slash is percent-encoded.
                            // URLEncoder turns spaces into '+', which is swapped for %20 as a URL
                            // path expects; for example, .../my photo.jpg becomes
                            // .../my%20photo.jpg.
                            String url = imageUrl.substring(0, imageUrl.lastIndexOf("/") + 1) + URLEncoder.encode(imageUrl.substring(imageUrl.lastIndexOf("/") + 1), "utf-8").replace("+", "%20");
                            Log.d("image", url);
                            Picasso.get()
                                    .load(url)
                                    .placeholder(R.drawable.place_holder)
                                    .error(android.R.drawable.ic_dialog_alert)
                                    .fit()
                                    .centerInside()
                                    .into(postItemHolder.image);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }


                    } else {
                        // Cleared explicitly because holders are recycled and would otherwise keep
                        // the previous post's image.
                        postItemHolder.image.setImageBitmap(null);
                    }
                } else {
                    // Same reset for posts that have no featured image or no attachment metadata.
                    postItemHolder.image.setImageBitmap(null);
                }
                postItemHolder.title.setText(Html.fromHtml(post.getTitle()));
                postItemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                        Fragment postFragment = new PostFragment();
                        Bundle args = new Bundle();
                        // The post goes into the fragment arguments as a Serializable, so Post
                        // must implement Serializable.
                        args.putSerializable("post", post);
                        postFragment.setArguments(args);
                        PostFragment.showPostHeader(post, activity);
                        ft.replace(R.id.container, postFragment);
                        ft.addToBackStack(null);
                        // commitAllowingStateLoss lets the transaction run even after the activity
                        // has saved its state, accepting that the change may be lost on restore.
                        ft.commitAllowingStateLoss();

                        ((ZakiApplication) activity.getApplication()).createEvent("openPost", "post", "click", "openPost");

                        Bundle params = new Bundle();
                        params.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(post.getID()));
                        params.putString(FirebaseAnalytics.Param.ITEM_NAME, post.getTitle());
                        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "post");
                        ((ZakiApplication) activity.getApplication()).getmFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

                    }
                });
                // A null count hides the badge; a count of zero still shows "0".
                Integer commentCount = post.getComments_count();
                if (commentCount != null) {
                    postItemHolder.commentCount.setVisibility(View.VISIBLE);
                    postItemHolder.commentCount.setText(String.valueOf(commentCount));
                } else {
                    postItemHolder.commentCount.setVisibility(View.GONE);
                }
            }
        } else if (this.getItemViewType(position) == 1 && adView != null && adView.getParent() != holder.itemView) {
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            ((ViewGroup) holder.itemView).addView(adView);
        } else if (this.getItemViewType(position) != 1) {
            throw new RuntimeException("undefined type");
        }
    }

    public void setAdView(View adView) {
        this.adView = adView;
    }

    /**
     * Replaces the list reference itself, so the caller's list becomes the adapter's backing list,
     * and the whole list is redrawn.
     */
    public void setPosts(ArrayList<Post> posts) {
        this.posts = posts;
        this.notifyDataSetChanged();
    }

    /**
     * Returns the live list, ad placeholders included, so changes to it show up in the adapter.
     */
    public ArrayList<Post> getItems() {
        return this.posts;
    }

    @Override
    public int getItemCount() {
        return posts.size();
    }

    /**
     * Used for the request size, for the page number in loadData and for the short-page check in
     * postsListener.
     */
    public int getPageSize() {
        return 25;
    }

    public static final class PostItemHolder extends RecyclerView.ViewHolder {

        ImageView image;
        TextView title;
        TextView commentCount;

        public PostItemHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.image);
            title = (TextView) view.findViewById(R.id.title);
            commentCount = (TextView) view.findViewById(R.id.comment_count);
            // Visibility is set again for each post in onBindViewHolder; the crop scale type is
            // set once per holder.
            commentCount.setVisibility(View.VISIBLE);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

    }

    public static final class AdItemHolder extends RecyclerView.ViewHolder {

        public AdItemHolder(View view) {
            super(view);
        }
    }
}
