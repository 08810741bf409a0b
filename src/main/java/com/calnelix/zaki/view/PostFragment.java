/*
 * Shows one post in a fragment. The post comes from the fragment arguments or, failing that, from
 * a Volley fetch of postLink that postListener decodes with Gson. Every display path funnels into
 * bindData, which starts an App Indexing view action, sets the favorite button from a local
 * ORMLite table, and rebuilds the PostAdapter list, optionally carrying over its loaded comments.
 * The options menu re-enters bindData after changing the shared "fontSize" preference, which
 * starts at 14 and moves in steps of 5, or after a refresh. The menu also drives sharing and a
 * storage-permission flow for image creation. Lifecycle callbacks pause, resume and destroy
 * whichever ad view was loaded, and onStop ends the indexing action through the same mClient that
 * bindData last connected.
 */
package com.calnelix.zaki.view;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.calnelix.model.Featured_image;
import com.calnelix.model.Post;
import com.calnelix.model.Thumbnail;
import com.calnelix.model.User;
import com.calnelix.model.orm.FavoritePost;
import com.calnelix.zaki.R;
import com.calnelix.zaki.ZakiApplication;
import com.calnelix.zaki.controller.PostAdapter;
import com.calnelix.zaki.database.DatabaseHelper;
import com.calnelix.zaki.endless.EndlessRecyclerView;
import com.calnelix.zaki.event.ScreenChangeEvent;
import com.calnelix.zaki.util.BusProvider;
import com.calnelix.zaki.util.CheatSheet;
import com.calnelix.zaki.util.HandleErrorsUtility;
import com.calnelix.zaki.util.WordPressUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PostFragment extends Fragment {
    /**
     * Root view inflated in onCreateView, kept so getView() can hand it to bindData even when the
     * framework's own view reference is not yet set.
     */
    private View view;
    private FloatingActionButton myFab;
    private Post post;
    /**
     * App Indexing client; bindData replaces it on every bind and onStop ends the action on it.
     */
    private GoogleApiClient mClient;
    private View adView;
    private PublisherAdView publisherAdView;

    private PostAdapter postAdapter;
    /**
     * Read from the "go_to_comments" argument and passed unchanged to every PostAdapter this
     * fragment creates.
     */
    private boolean moveToCommentSectionsDirectely;
    /**
     * URL of the post JSON, used by requestPost when no post object was supplied.
     */
    private String postLink;

    /**
     * Handles the body fetched by requestPost. It stores the decoded post, posts the header event,
     * binds the list with the saved font size, and asks for the menu to be rebuilt.
     */
    Response.Listener<String> postListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String s) {
            // May be null if the fragment was detached while the request was in flight; the
            // dereferences below then throw a NullPointerException, which the last catch reports.
            final FragmentActivity activity = getActivity();

            Gson gson = new Gson();
            try {
                // Replaces the post field, so later menu handlers and bindData all see the fetched
                // post.
                post = gson.fromJson(s, Post.class);

                // runOnUiThread runs the task at once if this callback is already on the UI
                // thread; otherwise it is queued and may run after bindData.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showPostHeader(post, activity);
                    }
                });


                // Same preference file and default (14) that the font menu items read and write.
                int fontSize = activity.getPreferences(Context.MODE_PRIVATE).getInt("fontSize", 14);
                bindData(getView(), fontSize, false);

                // Forces onCreateOptionsMenu to run again now that post is non-null, which
                // installs the share intent and decides whether create-image is visible.
                activity.invalidateOptionsMenu();

            } catch (JsonSyntaxException ex) {
                // The raw response text is reported before the null check on activity, so
                // unparsable bodies are recorded even when no UI is left to show the error.
                HandleErrorsUtility.reportToAnalytics(activity, s);
                if (activity != null) {
                    Resources resources = activity.getResources();
                    String message = resources.getString(R.string.no_internet);
                    // An indefinite snackbar whose action calls requestPost again, so the user can
                    // retry the whole fetch.
                    HandleErrorsUtility.handleError(message, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            requestPost();
                        }
                    }, Snackbar.LENGTH_INDEFINITE, activity);
                }
            } catch (NullPointerException ex) {
                // Covers a detached fragment (null activity or view) reached inside the success
                // path.
                HandleErrorsUtility.reportToAnalytics(activity, ex);
            }
        }
    };

    /**
     * Network failures from requestPost; the shared error handler shows an indefinite snackbar
     * whose action retries the same request. Nothing is shown if the fragment is detached.
     */
    Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(com.android.volley.VolleyError error) {
            final FragmentActivity activity = getActivity();
            if (activity != null) {
                HandleErrorsUtility.handleError(error, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        requestPost();
                    }
                }, Snackbar.LENGTH_INDEFINITE, activity);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Restores the post saved in onSaveInstanceState; a null post serialises to
        // the JSON text null and reads back as null.
        if (savedInstanceState != null) {

            String postJson = (String) savedInstanceState.getCharSequence("post");
            post = new Gson().fromJson(postJson, Post.class);
        }

        // Arguments are optional here, but onCreateView later reads them without a check, so the
        // fragment must still be created with a Bundle.
        if (getArguments() != null) {
            postLink = getArguments().getString("post_link");
            moveToCommentSectionsDirectely = getArguments().getBoolean("go_to_comments", false);
        }
        // Without this flag, onCreateOptionsMenu and onOptionsItemSelected would not be called for
        // this fragment.
        setHasOptionsMenu(true);
    }


    /**
     * Prefers the cached root view, which is available as soon as onCreateView assigns it;
     * super.getView() is only a fallback when the field is null.
     */
    @Override
    public View getView() {
        return view != null ? view : super.getView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Gson turns the post into a JSON string so it fits in the Bundle; onCreate reverses this.
        String postJson = new Gson().toJson(post);
        outState.putCharSequence("post", postJson);

    }

    /**
     * Inflates the layout, takes the post from the arguments, and loads one of the two ad views
     * chosen by remote config, hiding the other.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_post, container, false);
        // getSerializable returns null when the argument is missing; a null post here makes
        // onActivityCreated fetch it from postLink instead.
        post = (Post) getArguments().getSerializable("post");
        adView = view.findViewById(R.id.adView);
        publisherAdView = (PublisherAdView) view.findViewById(R.id.publisherAdView);

        // "dfp" selects the PublisherAdView and "admob" the AdView; the comparison ignores case.
        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        if (mFirebaseRemoteConfig.getString("ad_type1").equalsIgnoreCase("dfp")) {
            PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
            publisherAdView.setVisibility(View.VISIBLE);
            publisherAdView.loadAd(adRequest);
            adView.setVisibility(View.GONE);
        } else if (mFirebaseRemoteConfig.getString("ad_type1").equalsIgnoreCase("admob")) {
            adView.setVisibility(View.VISIBLE);
            publisherAdView.setVisibility(View.GONE);
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .addTestDevice("BB1A3EFCD09879D87EF680A57619C63A")
                    .build();
            ((AdView) adView).loadAd(adRequest);
        } else {
            // Any other config value falls back to the same AdMob setup as the "admob" branch.
            adView.setVisibility(View.VISIBLE);
            publisherAdView.setVisibility(View.GONE);
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .addTestDevice("BB1A3EFCD09879D87EF680A57619C63A")
                    .build();
            ((AdView) adView).loadAd(adRequest);
        }

        return view;


    }


    /**
     * By this point the view exists, so the post is either bound at once or requested over the
     * network.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Uses the stored font size, which defaults to 14 when it has never been set.
        if (post != null) {
            int fontSize = getActivity().getPreferences(Context.MODE_PRIVATE).getInt("fontSize", 14);
            bindData(getView(), fontSize, false);
        } else {
            requestPost();
            // Logs the URL being fetched so that a later crash report carries it.
            FirebaseCrashlytics.getInstance().log("postLink " + postLink);
        }
    }

    /**
     * Queues a GET for postLink on the application's shared request queue. Results arrive in
     * postListener or errorListener, and nothing is sent when the fragment has no activity.
     */
    private void requestPost() {
        final Activity activity = getActivity();

        if (activity != null) {
            Request<String> jsonRequest = new StringRequest(postLink, postListener, errorListener);
            final int socketTimeout = 2500;
            // DefaultRetryPolicy adds timeout × multiplier to the timeout on each retry, so with
            // 1.0 it doubles: 2.5 s, 5 s, 10 s and so on, for up to 10 retries after the first
            // attempt.
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 10, 1.0f);
            jsonRequest.setRetryPolicy(policy);
            // The tag lets every pending post fetch be cancelled together through
            // cancelAll("zakiPost").
            jsonRequest.setTag("zakiPost");
            ZakiApplication zakiApplication = ((ZakiApplication) activity.getApplication());
            zakiApplication.getRequestQueue().add(jsonRequest);
        }
    }

    /**
     * Binds the current post. It starts App Indexing, sets up the favorite button, and rebuilds
     * the list adapter. When newAdapter is false and an adapter already exists, the loaded
     * comments and scroll state carry over; when it is true, the list starts fresh. The post must
     * be non-null; a NullPointerException in the indexing and favorite part is reported, and the
     * list part still runs afterwards.
     */
    private void bindData(View view, final int fontSize, boolean newAdapter) {

        try {
            // A new client is built and connected on every bind, so mClient always refers to the
            // latest one, and onStop ends indexing and disconnects through that one only; the one
            // it replaces is disconnected here.
            if (mClient != null) {
                mClient.disconnect();
            }
            GoogleApiClient.Builder client = new GoogleApiClient.Builder(getActivity());
            client.addApi(AppIndex.APP_INDEX_API);
            mClient = client.build();

            mClient.connect();
            // The deep-link URI holds only the post ID; onStop rebuilds the same URI to end this
            // action.
            Uri appUri = Uri.parse("android-app://com.calnelix.zaki/http/www.readerposts.example/post/" + post.getID());
            Thing.Builder builder = new Thing.Builder();
            Thing thing = builder.setName(post.getTitle())
                    .setDescription(post.getContent())
                    .setUrl(appUri)
                    .build();
            Action action = new Action.Builder(Action.TYPE_VIEW)
                    .setObject(thing)
                    .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                    .build();
            // A failed start is only reported to analytics; viewing the post goes on regardless.
            AppIndex.AppIndexApi.start(mClient, action).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(@NonNull Status status) {
                    if (!status.isSuccess()) {
                        HandleErrorsUtility.reportToAnalytics(getActivity(), "at start " + status.toString());
                    }
                }
            });

            try {
                // The favorite button and screen tracking need a live activity and are skipped
                // entirely without one.
                final FragmentActivity activity = getActivity();
                if (activity != null) {
                    ((ZakiApplication) activity.getApplication()).createScreen(post.getTitle(), activity);

                    // Looks up whether a FavoritePost row with this post's ID as docid already
                    // exists, and picks the button icon from that.
                    final Dao<FavoritePost, Long> dao = DatabaseHelper.getFavoritePostDao(activity);
                    myFab = (FloatingActionButton) view.findViewById(R.id.fab);
                    QueryBuilder<FavoritePost, Long> queryBuilder = dao.queryBuilder();
                    queryBuilder.selectColumns("docid", "_id", "addedDate", "postAsJSON");
                    queryBuilder.where().eq("docid", post.getID());
                    List<FavoritePost> favoritePosts = dao.query(queryBuilder.prepare());
                    // A stored row gets the border icon, and no row gets the filled icon; the
                    // click handler below swaps to the same icons after each toggle.
                    if (favoritePosts.size() != 0) {
                        myFab.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_favorite_border_white_36dp));
                    } else {
                        myFab.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_favorite_white_36dp));
                    }
                    // Each click queries the table again instead of reusing the result above, so
                    // the toggle follows the stored state even after earlier clicks. No row means
                    // add, and an existing row means remove.
                    myFab.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            final int sdk = android.os.Build.VERSION.SDK_INT;
                            try {
                                final Dao<FavoritePost, Long> dao = DatabaseHelper.getFavoritePostDao(activity);
                                QueryBuilder<FavoritePost, Long> builder = dao.queryBuilder();
                                builder.selectColumns("docid", "_id", "addedDate", "postAsJSON");
                                builder.where().eq("docid", post.getID());
                                List<FavoritePost> favoritePosts = dao.query(builder.prepare());
                                if (favoritePosts.size() == 0) {
                                    ((ZakiApplication) activity.getApplication()).createEvent("favorite", "post", "click", "favoriteButton");
                                    // add FirebaseAnalytics
                                    FirebaseAnalytics mFirebaseAnalytics = ((ZakiApplication) getActivity().getApplication()).getmFirebaseAnalytics();
                                    Bundle bundle = new Bundle();
                                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(post.getID()));
                                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, String.valueOf(post.getTitle()));
                                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.ADD_TO_CART, bundle);
                                    // Both id and docid are set to the post ID. The whole post is
                                    // stored as JSON together with the time it was added.
                                    FavoritePost favoritePost = new FavoritePost();
                                    favoritePost.setId(post.getID());
                                    favoritePost.setDocid(post.getID());
                                    favoritePost.setAddedDate(new Date());
                                    String json = new Gson().toJson(post);
                                    favoritePost.setPostAsJSON(json);
                                    try {
                                        // The server sync through favorite(true) runs only after
                                        // the local insert succeeded; a SQLException skips it and
                                        // the animation.
                                        dao.create(favoritePost);
                                        favorite(true);
                                        if (sdk >= Build.VERSION_CODES.HONEYCOMB) {
                                            // Fades the button from alpha 0.8 to 0. When the fade
                                            // ends, the icon is swapped and the button fades back
                                            // to 0.8, so the icon change happens while the button
                                            // is invisible.
                                            ObjectAnimator animator = ObjectAnimator
                                                    .ofFloat(myFab, "alpha", 0.8f, 0f);
                                            animator.addListener(new Animator.AnimatorListener() {
                                                        @Override
                                                        public void onAnimationStart(Animator animation) {

                                                        }

                                                        @Override
                                                        public void onAnimationEnd(Animator animation) {
                                                            // avoiding null pointer exception
                                                            if (activity != null) {
                                                                // Border icon, the same one the initial check shows
                                                                // for a stored favorite.
                                                                myFab.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_favorite_border_white_36dp));

                                                                ObjectAnimator.ofFloat(myFab, "alpha", 0f, 0.8f).start();
                                                                Toast.makeText(activity, R.string.add_to_favorite, Toast.LENGTH_LONG).show();
                                                            }
                                                        }

                                                        @Override
                                                        public void onAnimationCancel(Animator animation) {

                                                        }

                                                        @Override
                                                        public void onAnimationRepeat(Animator animation) {

                                                        }
                                                    });
                                            animator.start();

                                        } else {
                                            myFab.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_favorite_border_white_36dp));
                                            Toast.makeText(activity, R.string.add_to_favorite, Toast.LENGTH_LONG).show();
                                        }
                                    } catch (SQLException e) {
                                        // An insert failure is reported with a description built
                                        // from the current thread name, plus the exception
                                        // message.
                                        e.printStackTrace();
                                        List<String> stringList = new ArrayList<String>();
                                        stringList.add("com.calnelix.zaki");
                                        final FragmentActivity activity = getActivity();
                                        if (activity != null) {
                                            HandleErrorsUtility.reportToAnalytics(activity, new StandardExceptionParser(activity, stringList) // Context and optional collection of package names
                                                            // to be used to find the root cause
                                                            // within your app
                                                            .getDescription(Thread.currentThread().getName(), e) // The name of the current
                                                            // thread
                                                            + " \nmessage" + e.getMessage()
                                            );
                                        }
                                    }

                                } else {
                                    try {
                                        // Deletes every row whose docid matches the post, so the
                                        // removal does not depend on how many rows exist.
                                        DeleteBuilder<FavoritePost, Long> deleteBuilder = dao.deleteBuilder();
                                        deleteBuilder.where().eq("docid", post.getID());
                                        deleteBuilder.delete();
                                        // Tells the server about the removal only after the local
                                        // delete returned without throwing.
                                        favorite(false);


                                        if (sdk >= Build.VERSION_CODES.HONEYCOMB) {
                                            ObjectAnimator animator = ObjectAnimator
                                                    .ofFloat(myFab, "alpha", 0.8f, 0f);
                                            animator.addListener(new Animator.AnimatorListener() {
                                                        @Override
                                                        public void onAnimationStart(Animator animation) {

                                                        }

                                                        @Override
                                                        public void onAnimationEnd(Animator animation) {
                                                            // Checks the activity captured when the button was
                                                            // bound, before touching resources and showing the
                                                            // toast.
                                                            if (activity != null) {
                                                                myFab.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_favorite_white_36dp));
                                                                ObjectAnimator.ofFloat(myFab, "alpha", 0f, 0.8f).start();
                                                                Toast.makeText(activity, R.string.remove_from_favorite, Toast.LENGTH_LONG).show();
                                                            }
                                                        }

                                                        @Override
                                                        public void onAnimationCancel(Animator animation) {

                                                        }

                                                        @Override
                                                        public void onAnimationRepeat(Animator animation) {

                                                        }
                                                    });
                                            animator.start();
                                        } else {
                                            myFab.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_favorite_white_36dp));
                                            Toast.makeText(activity, R.string.remove_from_favorite, Toast.LENGTH_LONG).show();
                                        }
                                    } catch (SQLException e) {
                                        // A delete failure is reported the same way as an insert
                                        // failure. No snackbar is shown, and the button keeps its
                                        // icon.
                                        List<String> stringList = new ArrayList<String>();
                                        stringList.add("com.calnelix.zaki");
                                        final FragmentActivity activity = getActivity();
                                        if (activity != null) {
                                            HandleErrorsUtility.reportToAnalytics(activity, new StandardExceptionParser(activity, stringList)
                                                            .getDescription(Thread.currentThread().getName(), e)
                                                            + " \nmessage" + e.getMessage()
                                            );
                                        }
                                    }
                                    ((ZakiApplication) activity.getApplication()).createEvent("favorite", "post", "click", "unFavoriteButton");

                                    // add FirebaseAnalytics
                                    FirebaseAnalytics mFirebaseAnalytics = ((ZakiApplication) getActivity().getApplication()).getmFirebaseAnalytics();
                                    // The unfavorite analytics run after the inner try, so they
                                    // are logged even when the delete threw.
                                    Bundle bundle = new Bundle();
                                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(post.getID()));
                                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, String.valueOf(post.getTitle()));
                                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.REMOVE_FROM_CART, bundle);
                                }
                            } catch (SQLException e) {
                                // Catches a failure of the re-query at the start of the click;
                                // neither add nor remove is attempted then.
                                List<String> stringList = new ArrayList<String>();
                                stringList.add("com.calnelix.zaki");

                                final FragmentActivity activity = getActivity();
                                if (activity != null) {
                                    HandleErrorsUtility.reportToAnalytics(activity, new StandardExceptionParser(activity, stringList) // Context and optional collection of package names
                                                    // to be used to find the root cause
                                                    // within your app
                                                    .getDescription(Thread.currentThread().getName(), e) // The name of the current
                                                    // thread
                                                    + " \nmessage" + e.getMessage()
                                    );
                                }
                            }
                        }
                    });
                }
            } catch (SQLException e) {
                // Catches a failure of the favorite lookup done while binding; the button then
                // keeps whatever icon and listener it had before.
                List<String> stringList = new ArrayList<String>();
                stringList.add("com.calnelix.zaki");

                final FragmentActivity activity = getActivity();
                if (activity != null) {
                    HandleErrorsUtility.reportToAnalytics(activity, new StandardExceptionParser(activity, stringList) // Context and optional collection of package names
                            // to be used to find the root cause
                            // within your app
                            .getDescription(Thread.currentThread().getName(), e) // The name of the current
                            // thread
                            + " \nmessage" + e.getMessage()
                    );
                }

            }

        } catch (NullPointerException ex) {
            // Reached for example when post or view is null; the list setup below still runs.
            final FragmentActivity activity = getActivity();
            if (activity != null) {
                HandleErrorsUtility.reportToAnalytics(activity, ex);
            }
        }
        // The list view is cast to EndlessRecyclerView, so the layout must use that class for this
        // ID.
        View listViewParent = view.findViewById(R.id.listView);
        listViewParent.setVisibility(View.VISIBLE);
        EndlessRecyclerView recyclerView = (EndlessRecyclerView) listViewParent;
        // Carried comments keep the list's state: its position, and whether their last page is in.
        Parcelable listState = recyclerView.onSaveInstanceState();
        // A new layout manager is set on every bind; the state captured above is what keeps the
        // scroll position across the swap.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setInitialPrefetchItemCount(5);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(false);

        // The previous adapter is kept only long enough to copy its comments into the new one.
        PostAdapter oldAdapter = postAdapter;
        postAdapter = new PostAdapter(this, post, moveToCommentSectionsDirectely);

        // Happens only when the caller asked to keep data and a previous adapter exists; the first
        // bind and a refresh both start with no comments.
        if (!newAdapter && oldAdapter != null) {
            postAdapter.setComments(oldAdapter.getComments());
        }
        recyclerView.setEndlessAdapter(postAdapter);
        // Restored after the new adapter is attached, under the same condition as the comment
        // copy, so position and loaded comments stay in step.
        if (!newAdapter && oldAdapter != null) {
            recyclerView.onRestoreInstanceState(listState);
        }
    }


    /**
     * Posts a ScreenChangeEvent on the bus carrying the title and an image URL chosen from the
     * featured image. It is static so the response listener can call it with only the post and
     * activity.
     */
    public static void showPostHeader(Post post, Activity activity) {
        final Featured_image featured_image;
        featured_image = post.getFeatured_image();
        // Needs both the featured image and its attachment metadata. Without either, the event
        // carries a null URL and 0 in place of 2.
        if (featured_image != null && featured_image.getAttachment_meta() != null) {
            String thumbnail_url;
            // Prefers the thumbnail URL from WordPressUtil and falls back to the featured image's
            // guid when that returns null.
            final Thumbnail thumbnail = WordPressUtil.getThumbnail(activity, post);
            if (thumbnail != null) {
                thumbnail_url = thumbnail.getUrl();
            } else {
                thumbnail_url = featured_image.getGuid();
            }

            BusProvider.bus().post(new ScreenChangeEvent(thumbnail_url, post.getTitle(),
                    2, true));
        } else {
            BusProvider.bus().post(new ScreenChangeEvent(null, post.getTitle(),
                    0, true));
        }
    }


    /**
     * Error listener for the favorite POST; it remembers which flag was sent so that its retry
     * sends the same one again.
     */
    class AddFavoriteError implements Response.ErrorListener {
        /**
         * Set before the request is queued: true for add, false for remove.
         */
        private boolean favorite;

        public void setFavorite(boolean favorite) {
            this.favorite = favorite;
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            // The snackbar action calls favorite(favorite) again, which builds a new request and
            // cancels any still-pending one first.
            final FragmentActivity activity = getActivity();

            HandleErrorsUtility.handleError(volleyError,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            PostFragment.this.favorite(favorite);
                        }
                    }
                    , Snackbar.LENGTH_INDEFINITE, activity);
        }
    }

    /**
     * Success listener for the favorite POST; the response body is ignored, because the local
     * table was already changed before the request was sent.
     */
    class AddFavorite implements Response.Listener<String> {
        @Override
        public void onResponse(String s) {

        }
    }

    /**
     * Syncs a favorite change to the server. It sends nothing when the fragment is detached or
     * when the stored "jwt_token" is missing or empty. Otherwise a POST is queued with the post ID
     * and like as a query flag, for example ".../post/42?favorite=true" to add.
     */
    public void favorite(boolean like) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        SharedPreferences preferences = activity.
                getSharedPreferences("LOGGED_USER", Context.MODE_PRIVATE);
        // The empty-string default makes a missing token and an empty token behave the same way.
        String value = preferences.getString("jwt_token", "");

        if (activity != null && !value.equals("")) {

            Response.Listener successResponse = new AddFavorite();
            AddFavoriteError addFavoriteError = new AddFavoriteError();
            addFavoriteError.setFavorite(like);

            // The request has no body; the add or remove choice travels only in the query string.
            Request<String> jsonRequest = new StringRequest(Request.Method.POST,
                    "https://www.readerposts.example/wp-api/favorites/v1/post/" + post.getID() + "?favorite=" + like, successResponse, addFavoriteError) {

                /**
                 * Passing some request headers
                 */
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // The header is built when Volley sends the request, so it reads the token as
                    // stored at that moment. This needs the fragment to still have an activity
                    // then.
                    HashMap<String, String> headers = new HashMap<String, String>();
                    final FragmentActivity activity1 = getActivity();
                    SharedPreferences preferences = activity1.
                            getSharedPreferences("LOGGED_USER", Context.MODE_PRIVATE);
                    headers.put("Authorization", "Bearer " + preferences.getString("jwt_token", null));
                    return headers;
                }

                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }


            };
            // 360000 ms is a 6-minute first timeout, which doubles on each of up to 10 retries
            // under DefaultRetryPolicy with multiplier 1.0.
            final int socketTimeout = 360000;
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 10, 1.0f);
            jsonRequest.setRetryPolicy(policy);
            jsonRequest.setTag("zaki-favoraite");
            RequestQueue queue = ((ZakiApplication) activity.getApplication()).getRequestQueue();
            // Cancelling every pending request with this tag before adding the new one means quick
            // repeated toggles leave only the latest one in flight.
            queue.cancelAll("zaki-favoraite");

            queue.add(jsonRequest);
        }
    }


    /**
     * Inflates the post menu and connects share, font, refresh and create-image actions. Parts
     * that need the post are skipped while it is null, and postListener calls
     * invalidateOptionsMenu to rerun this once the post arrives.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_post, menu);
        super.onCreateOptionsMenu(menu, inflater);
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            MenuItem action_share_item = menu.findItem(R.id.action_share);
            MenuItem action_create_image = menu.findItem(R.id.action_create_image);

            final ShareActionProvider mShareActionProvider;

            // With no post yet, no share intent is set and create-image keeps the visibility from
            // the menu resource.
            if (post != null) {
                mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(action_share_item);
                mShareActionProvider.setShareIntent(getDefaultIntent());

                // Only records analytics for the chosen share target, using the target's package
                // as content type. Returning false lets the provider go on and launch the share
                // intent.
                mShareActionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
                    @Override
                    public boolean onShareTargetSelected(ShareActionProvider shareActionProvider, Intent intent) {
                        if (post != null) {
                            if (intent != null) {
                                ((ZakiApplication) activity.getApplication()).createEvent("share", "share", "share", "share");
                                // add FirebaseAnalytics
                                FirebaseAnalytics mFirebaseAnalytics = ((ZakiApplication) activity.getApplication()).getmFirebaseAnalytics();
                                Bundle bundle = new Bundle();
                                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, intent.getPackage());
                                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(post.getID()));
                                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SHARE, bundle);
                            }
                        }
                        // return false will make shareIntent proceed as usual on the parent activity *
                        return false;
                    }
                });

                // The logged-in user is stored as Gson JSON under "authorized_user"; no stored
                // user means the item is hidden.
                SharedPreferences preferences = activity.getSharedPreferences("LOGGED_USER", Context.MODE_PRIVATE);
                String json = preferences.getString("authorized_user", null);
                if (json != null) {
                    User user = new Gson().fromJson(json, User.class);
                    // Create-image is shown when the user's ID equals the post author's ID, or
                    // when it is 1; every other user gets it hidden.
                    if (user.getId() == post.getAuthor().getID() || user.getId() == 1) {
                        action_create_image.setVisible(true);
                    } else {
                        action_create_image.setVisible(false);
                    }
                } else {
                    action_create_image.setVisible(false);
                }
            }

            // These items use ImageButton action views, and a click on an action view does not
            // reach onOptionsItemSelected on its own. Each listener therefore forwards its item
            // there, so all four buttons share one handler.
            final MenuItem increase_font_item = menu.findItem(R.id.increase_font);
            final ImageButton mb = (ImageButton) MenuItemCompat.getActionView(increase_font_item);
            mb.setImageDrawable(getResources().getDrawable(R.drawable.increase_font));
            CheatSheet.setup(mb, R.string.increase_font);
            mb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onOptionsItemSelected(increase_font_item);
                }
            });


            final MenuItem decrease_font_item = menu.findItem(R.id.decrease_font);
            final ImageButton dmb = (ImageButton) MenuItemCompat.getActionView(decrease_font_item);
            dmb.setImageDrawable(getResources().getDrawable(R.drawable.decrease_font));
            CheatSheet.setup(dmb, R.string.decrease_font);
            dmb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onOptionsItemSelected(decrease_font_item);
                }
            });

            // Refresh is routed through onOptionsItemSelected like the font buttons, which rebinds
            // with a new adapter.
            final MenuItem action_reload_item = menu.findItem(R.id.action_refresh);
            final ImageButton rmb = (ImageButton) MenuItemCompat.getActionView(action_reload_item);
            rmb.setImageDrawable(getResources().getDrawable(R.drawable.ic_cached_black_24dp));
            CheatSheet.setup(rmb, R.string.refresh);
            rmb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onOptionsItemSelected(action_reload_item);
                }
            });

            // The same item was fetched earlier as action_create_image; this lookup only sets up
            // its button.
            final MenuItem action_create_image_item = menu.findItem(R.id.action_create_image);
            final ImageButton cmb = (ImageButton) MenuItemCompat.getActionView(action_create_image_item);
            cmb.setImageDrawable(getResources().getDrawable(R.drawable.ic_camera_alt_black_24dp));
            CheatSheet.setup(cmb, R.string.create_image);
            cmb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onOptionsItemSelected(action_create_image_item);
                }
            });

        }
    }

    /**
     * Builds a plain-text share intent with the post link as text and the title as subject; the
     * post must be non-null.
     */
    private Intent getDefaultIntent() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, post.getLink());
        intent.putExtra(Intent.EXTRA_SUBJECT, post.getTitle());
        return intent;
    }

    /**
     * Handles the menu actions only when both a post and an activity exist; otherwise every item
     * goes straight to the superclass. Font changes persist in the activity's preferences and
     * rebind with the comments kept, while refresh rebinds with a fresh adapter.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (post != null && getActivity() != null) {
            if (id == R.id.action_share) {
                ((ZakiApplication) getActivity().getApplication()).createEvent("share", "share", "share", "share");
                // add FirebaseAnalytics
                FirebaseAnalytics mFirebaseAnalytics = ((ZakiApplication) getActivity().getApplication()).getmFirebaseAnalytics();
                Bundle bundle = new Bundle();
                // Uses the first category's name, so the post must have at least one category
                // here.
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, post.getCategories().get(0).getName());
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(post.getID()));
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SHARE, bundle);
                return super.onOptionsItemSelected(item);
            } else if (id == R.id.increase_font) {
                SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
                // No upper bound: from the default 14, successive taps give 19, 24, 29 and so on.
                int fontSize = preferences.getInt("fontSize", 14) + 5;
                SharedPreferences.Editor edit = preferences.edit();
                edit.putInt("fontSize", fontSize);
                edit.apply();

                bindData(getView(), fontSize, false);
                ((ZakiApplication) getActivity().getApplication()).createEvent("font", "font", "increase", "increase");

                FirebaseAnalytics mFirebaseAnalytics = ((ZakiApplication) getActivity().getApplication()).getmFirebaseAnalytics();
                Bundle bundle = new Bundle();
                bundle.putString("type", "increase");
                bundle.putString("size", String.valueOf(fontSize));
                mFirebaseAnalytics.logEvent("font", bundle);
            } else if (id == R.id.decrease_font) {
                SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
                int fontSize = preferences.getInt("fontSize", 14);
                int newFontSize = fontSize - 5;
                // Sizes below 5 are refused. From 14 the steps go 9 and then stop, because 9 − 5 =
                // 4 fails the check, and nothing is saved or rebound.
                if (newFontSize >= 5) {
                    SharedPreferences.Editor edit = preferences.edit();
                    edit.putInt("fontSize", newFontSize);
                    edit.apply();

                    bindData(getView(), newFontSize, false);
                    fontSize = newFontSize;
                }
                ((ZakiApplication) getActivity().getApplication()).createEvent("font", "font", "decrease", "decrease");
                FirebaseAnalytics mFirebaseAnalytics = ((ZakiApplication) getActivity().getApplication()).getmFirebaseAnalytics();
                Bundle bundle = new Bundle();
                bundle.putString("type", "decrease");
                // Logs the size in effect after the tap; when the decrease was refused, that is
                // the unchanged size.
                bundle.putString("size", String.valueOf(fontSize));
                mFirebaseAnalytics.logEvent("font", bundle);
            } else if (id == R.id.action_refresh) {
                ((ZakiApplication) getActivity().getApplication()).createEvent("refresh", "refresh", "refresh", "refresh");

                FirebaseAnalytics mFirebaseAnalytics = ((ZakiApplication) getActivity().getApplication()).getmFirebaseAnalytics();
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(post.getID()));
                mFirebaseAnalytics.logEvent("refresh", bundle);


                SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
                int fontSize = preferences.getInt("fontSize", 14);
                // Passing true rebuilds the list without the old adapter's comments or scroll
                // state; the post itself is not fetched again.
                bindData(getView(), fontSize, true);
            } else if (id == R.id.action_create_image) {
                ((ZakiApplication) getActivity().getApplication()).createEvent("create_image", "create_image", "create_image", "create_image");

                FirebaseAnalytics mFirebaseAnalytics = ((ZakiApplication) getActivity().getApplication()).getmFirebaseAnalytics();
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(post.getID()));
                mFirebaseAnalytics.logEvent("create_image", bundle);

                // Image creation only starts once storage permission is granted, either at once or
                // later through onRequestPermissionsResult.
                requestWritePermission();
            }
        }
        // Every path, handled or not, also goes through the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only successful results are handled. Code 3111 hands the picked image data to the adapter,
     * and any other code is passed to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 3111) {
                postAdapter.submitImagePicker(data);
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Code 100 comes from requestWritePermission in this fragment, and 101 from the image comment
     * flow; other codes are ignored. Either way, an empty grantResults array, which happens when
     * the request was interrupted, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.d("submitImagePicker", grantResults.toString());
        switch (requestCode) {
            // Only the first result is checked, which is READ_EXTERNAL_STORAGE in the order
            // requestWritePermission asks for.
            case 100: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    postAdapter.createImage();
                    // permission was granted
                } else {
                    final FragmentActivity activity = getActivity();
                    if (activity != null) {
                        String message = getString(R.string.permission_not_exist);
                        HandleErrorsUtility.handleError(
                                message,
                                Snackbar.LENGTH_LONG, activity);
                    }
                }
                return;
            }
            // 101 is the image comment's request; once granted, asking again opens the picker.
            case 101: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    postAdapter.requestWritePermission(1);
                }
                return;
            }
            default:
                break;

        }
    }

    /**
     * Checks only READ_EXTERNAL_STORAGE; if that is granted, the image is created at once.
     * Otherwise both storage permissions are requested with code 100, whose result
     * onRequestPermissionsResult handles. Both rationale branches make the same request.
     */
    private void requestWritePermission() {
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {

                // Calls the fragment's own requestPermissions so the result is delivered to this
                // fragment's onRequestPermissionsResult.
                requestPermissions(permissions,
                        100);

            } else {

                // No explanation needed, we can request the permission.

                requestPermissions(permissions,
                        100);
            }
        } else {
            // Permission has already been granted
            postAdapter.createImage();
        }
    }

    /**
     * Destroys both ad views. The hidden one is destroyed too, since only null is checked.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adView != null) {
            ((AdView) adView).destroy();
        }
        if (publisherAdView != null) {
            publisherAdView.destroy();
        }
    }

    /**
     * Resumes both ad views; each is skipped only when null, so the one left hidden in
     * onCreateView is resumed as well.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            ((AdView) adView).resume();
        }
        if (publisherAdView != null) {
            publisherAdView.resume();
        }
    }

    /**
     * Pauses both ad views, then stops any running animation on the favorite button.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (adView != null) {
            ((AdView) adView).pause();
        }
        if (publisherAdView != null) {
            publisherAdView.pause();
        }

        if (myFab != null) {
            final int sdk = android.os.Build.VERSION.SDK_INT;
            // The listener is cleared before clearAnimation so that this view animation's
            // callbacks no longer run once the fragment is paused.
            if (myFab.getAnimation() != null) {
                myFab.getAnimation().setAnimationListener(null);
            }
            myFab.clearAnimation();
            // animate().cancel() stops a ViewPropertyAnimator on the button, which clearAnimation
            // alone does not affect.
            if (sdk >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // This stops animation immediately.
                if (myFab.animate() != null) {
                    myFab.animate().cancel();
                }
            }
        }


    }

    /**
     * Ends the App Indexing view action begun in the last bindData, then disconnects that client.
     * This happens before super.onStop.
     */
    @Override
    public void onStop() {
        // Skipped when no bind ever happened or the post is still null, since there is then no
        // matching started action to end.
        if (mClient != null && post != null) {
            Uri appUri = Uri.parse("android-app://com.calnelix.zaki/http/www.readerposts.example/post/" + post.getID());
            Thing.Builder builder = new Thing.Builder();
            Thing thing = builder.setName(post.getTitle())
                    .setDescription(post.getContent())
                    .setUrl(appUri)
                    .build();
            Action action = new Action.Builder(Action.TYPE_VIEW)
                    .setObject(thing)
                    .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                    .build();
            // The action is rebuilt from the same ID, title and content as in bindData, so it
            // describes the same view the start call reported.
            AppIndex.AppIndexApi.end(mClient, action).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(@NonNull Status status) {
                    if (!status.isSuccess()) {
                        final FragmentActivity activity = getActivity();
                        if (activity != null) {
                            HandleErrorsUtility.reportToAnalytics(activity, "at end " + status.toString());
                        }
                    }
                }
            });
            // mClient keeps its reference after disconnecting; the next bindData disconnects it
            // again and then replaces it.
            mClient.disconnect();

        }
        super.onStop();
    }
}
