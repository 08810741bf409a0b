/*
 * Shows favorite posts from the local database in a ListView through PostsAdapterLocal, and hands
 * the adapter an inflated ad layout. onActivityCreated builds the first unfiltered query. The
 * options menu's SearchView swaps in a full-text filtered adapter on submit and restores the
 * unfiltered one on collapse, and each rebuild also inflates a fresh ad layout. The query field
 * carries the submitted term, so a recreated menu reopens the search. onResume picks the ad
 * network from a remote config value and loads an ad, and SQL failures are reported to analytics
 * while the current adapter stays in place.
 */
package com.calnelix.zaki.view;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.calnelix.model.orm.FavoritePost;
import com.calnelix.zaki.R;
import com.calnelix.zaki.ZakiApplication;
import com.calnelix.zaki.controller.PostsAdapterLocal;
import com.calnelix.zaki.database.DatabaseHelper;
import com.calnelix.zaki.util.HandleErrorsUtility;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the locally stored favorite posts, newest first, and lets the user
 * search them through the options menu.
 */
public final class FavoritePostsStreamFragment extends Fragment {

    /**
     * Last submitted search term, or null while the list is unfiltered; it is set on submit and
     * cleared on collapse.
     */
    private String query;
    /**
     * Replaced as a whole on each search or collapse rather than filtered in place; it stays null
     * until a query has been prepared successfully.
     */
    private PostsAdapterLocal adapter;
    private PublisherAdView publisherAdView;
    ListView listView;
    /**
     * Row layout holding both ad views. It is inflated against listView to get list layout params
     * and is then given to the adapter.
     */
    private View adLayout;
    /**
     * AdMob view inside adLayout, held as View and cast to AdView wherever it is loaded, resumed,
     * paused or destroyed.
     */
    private View adView;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called for the fragment, so the search item
        // would not appear.
        setHasOptionsMenu(true);
    }


    @Override
    public void onStart() {
        super.onStart();
        final Activity activity = getActivity();
        if (activity != null) {
            final ZakiApplication application = (ZakiApplication) activity.getApplication();
            // Reports the screen view under a fixed screen name; it is skipped when the fragment
            // is detached, because getActivity() then returns null.
            application.createScreen("\u0627\u0644\u0645\u0641\u0636\u0644\u0629", activity);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_posts_stream_local, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {


        super.onActivityCreated(savedInstanceState);
        // The adapter is built on first creation and whenever none exists. When state is restored
        // on an instance that still holds an adapter, that adapter is reused.
        if (savedInstanceState == null || adapter == null) {
            try {
                final FragmentActivity activity = getActivity();
                DatabaseHelper.getHelper(getActivity());
                PreparedQuery<FavoritePost> favoritesQuery = DatabaseHelper.getFavoritePostDao(getActivity()).queryBuilder()
                        .selectColumns("docid", "_id", "addedDate", "postAsJSON") // retrieve only the field we need for display
                        .orderBy("addedDate", false) // sort on it
                        .prepare();
                // The query is prepared once here and run by the adapter, so changing the filter
                // needs a new adapter.
                adapter = new PostsAdapterLocal(activity, favoritesQuery, this);
            } catch (final SQLException e) {
                final FragmentActivity activity = getActivity();
                if (activity != null) {
                    List<String> packages = new ArrayList<String>();
                    packages.add("com.calnelix.zaki");
                    // On failure at first load the adapter stays null, so no adapter is set below
                    // and the list remains empty. The report joins the parser's description, which
                    // includes the thread name, with the exception message.
                    HandleErrorsUtility.reportToAnalytics(activity,
                            new StandardExceptionParser(activity, packages) // Context and optional collection of package names
                                    // to be used in reporting the exception.
                                    .getDescription(Thread.currentThread().getName(),  // The name of the thread on which the exception occurred.
                                            e) +
                            " \nmessage"+ e.getMessage() // The exception.
                    );


                }
            }

        }
        // getView() is non-null here because onCreateView has already returned the inflated
        // layout.
        listView = (ListView) getView().findViewById(R.id.posts);

        // listView is passed as parent only to get layout params; attachToRoot is false, so
        // placing the row is left to the adapter.
        adLayout = getActivity().getLayoutInflater().inflate(R.layout.ad_layout, listView, false);
        adView = adLayout.findViewById(R.id.adView);

        if (adapter != null) {
            adapter.setAdView(adLayout);
            listView.setAdapter(adapter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adLayout != null) {
            publisherAdView = (PublisherAdView) adLayout.findViewById(R.id.publisherAdView);

            // "dfp" in any case shows the Publisher view and hides the AdMob one, while "admob"
            // and every other value show the AdMob view. For example, "DFP" takes the first branch
            // and "AdMob" takes the second.
            String adName = FirebaseRemoteConfig.getInstance().getString("ad_type2");
            Log.d("mFirebaseRemoteConfig", "Rami " + adName);
            if (adName.equalsIgnoreCase("dfp")) {
                // A new request is built and loaded on every resume, so each return to the
                // fragment fetches a fresh ad.
                PublisherAdRequest request = new PublisherAdRequest.Builder().build();

                publisherAdView.setVisibility(View.VISIBLE);
                publisherAdView.loadAd(request);
                adView.setVisibility(View.GONE);
            } else if (adName.equalsIgnoreCase("admob")) {
                adView.setVisibility(View.VISIBLE);
                publisherAdView.setVisibility(View.GONE);
                AdRequest request = new AdRequest.Builder().build();
                ((com.google.android.gms.ads.AdView) adView).loadAd(request);
            } else {
                adView.setVisibility(View.VISIBLE);
                publisherAdView.setVisibility(View.GONE);
                AdRequest request = new AdRequest.Builder().build();
                ((com.google.android.gms.ads.AdView) adView).loadAd(request);
            }
        }
        if (adView != null) {
            ((com.google.android.gms.ads.AdView) adView).resume();
        }
        // publisherAdView is assigned above only when adLayout exists, so it can still be null
        // here.
        if (publisherAdView != null) {
            publisherAdView.resume();
        }

    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {

        inflater.inflate(R.menu.menu_favoriate, menu);
        super.onCreateOptionsMenu(menu, inflater);

        // SearchView code
        final MenuItem searchItem = menu.findItem(R.id.search);
        final SearchView searchView = (SearchView) searchItem.getActionView();
        // The searchable info ties the SearchView to this activity's searchable configuration.
        final SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        // A non-null query means a search was submitted and not cleared, for example before the
        // menu was recreated. The view reopens with that text, setQuery with false does not
        // resubmit, and clearFocus keeps the keyboard closed.
        if (query != null) {
            searchItem.expandActionView();
            searchView.setQuery(query, false);
            searchView.clearFocus();
        }
        searchView.setOnQueryTextListener
                (new SearchView.OnQueryTextListener() {
                     // Logs the term to both analytics paths, then builds a new adapter over a
                     // MATCH query and swaps it into the list.
                     @Override
                     public boolean onQueryTextSubmit(final String s) {
                         ((ZakiApplication)getActivity().getApplication()).createEvent("search", "search", "click", s);

                         Bundle bundle = new Bundle();
                         bundle.putString(FirebaseAnalytics.Param.SEARCH_TERM, s);
                         ((ZakiApplication) getActivity().getApplication()).getmFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SEARCH, bundle);

                         try {
                             final SelectArg selectArg = new SelectArg();
                             // Names the column the argument belongs to, so ORMLite converts the
                             // value by that column's type.
                             selectArg.setMetaInfo("postAsJSON");
                             // The term is stored before the query is prepared, so it is kept even
                             // if the SQL below throws.
                             query = s;
                             // The trailing "*" makes the full-text MATCH a prefix search, so
                             // "abc" also matches "abcdef". The term goes in as a bound argument
                             // and is not spliced into the SQL text.
                             selectArg.setValue(query + "*");
                             DatabaseHelper.getHelper(getActivity());
                              QueryBuilder<FavoritePost, Long> queryBuilder = DatabaseHelper.getFavoritePostDao(getActivity()).queryBuilder()
                                     .selectColumns("docid", "_id", "addedDate", "postAsJSON");
                             queryBuilder.where().raw("postAsJSON match ?", selectArg);
                              adapter = new PostsAdapterLocal(getActivity(), queryBuilder
                                     .orderBy("addedDate", false) // sort on it
                                     .prepare(), FavoritePostsStreamFragment.this);
                         } catch (final SQLException e) {
                             final FragmentActivity activity = getActivity();
                             if (activity != null) {
                                 List<String> packages = new ArrayList<String>();
                                 packages.add("com.calnelix.zaki");
                                 HandleErrorsUtility.reportToAnalytics(activity,
                                         new StandardExceptionParser(activity, packages) // Context and optional collection of package names
                                                 // to be used in reporting the exception.
                                                 .getDescription(Thread.currentThread().getName(),  // The name of the thread on which the exception occurred.
                                                         e) +
                                         " \nmessage"+ e.getMessage() // The exception.
                                 );


                             }
                         }

                           // The list is looked up again, and a fresh adLayout and adView are
                           // inflated for the new adapter; the adView field now points to the new
                           // view.
                           listView = (ListView) getView().findViewById(R.id.posts);

                         adLayout = getActivity().getLayoutInflater().inflate(R.layout.ad_layout, listView, false);
                         adView = adLayout.findViewById(R.id.adView);
                         // If the query above failed, adapter still holds the previous one, or
                         // null if none was ever built; then the list is left as it is.
                         if (adapter != null) {
                             adapter.setAdView(adLayout);
                             listView.setAdapter(adapter);
                         }


                         searchItem
                                 .getActionView()
                                 .clearFocus();
                         // Returning true marks the submit as handled, so SearchView does not send
                         // its own search intent.
                         return true;
                     }

                     @Override
                     public boolean onQueryTextChange(final String s) {
                         // Returning false leaves typing to SearchView's default handling, so the
                         // list changes only on submit.
                         return false;
                     }
                 }
                );

        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionCollapse(final MenuItem item) {
                // Only a submitted search has changed the list, so collapsing without one leaves
                // the adapter untouched. Clearing query first also keeps a recreated menu from
                // reopening the search.
                if (query != null) {

                    query = null;
                    try {

                        DatabaseHelper.getHelper(getActivity());
                        QueryBuilder<FavoritePost, Long> builder = DatabaseHelper.getFavoritePostDao(getActivity()).queryBuilder()
                                .selectColumns("docid", "_id", "addedDate", "postAsJSON"); // retrieve only the field we need for display
                        // This is the same unfiltered query as the first load, newest first.
                        adapter = new PostsAdapterLocal(getActivity(), builder
                                .orderBy("addedDate", false) // sort on it
                                .prepare(), FavoritePostsStreamFragment.this);
                    } catch (final SQLException e) {
                        final FragmentActivity activity = getActivity();
                        if (activity != null) {
                            List<String> packages = new ArrayList<String>();
                            packages.add("com.calnelix.zaki");
                            HandleErrorsUtility.reportToAnalytics(activity,
                                    new StandardExceptionParser(activity, packages) // Context and optional collection of package names
                                            // to be used in reporting the exception.
                                            .getDescription(Thread.currentThread().getName(),  // The name of the thread on which the exception occurred.
                                                    e) +
                            " \nmessage"+ e.getMessage() // The exception.
                            );


                        }
                    }

                    listView = (ListView) getView().findViewById(R.id.posts);

                    adLayout = getActivity().getLayoutInflater().inflate(R.layout.ad_layout, listView, false);
                    adView = adLayout.findViewById(R.id.adView);
                    if (adapter != null) {
                        adapter.setAdView(adLayout);
                        listView.setAdapter(adapter);
                    }

                }
                return true; // Return true to collapse action view
            }

            @Override
            public boolean onMenuItemActionExpand(final MenuItem item) {
                return true; // Return true to expand action view
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Either ad view may be null if onActivityCreated or onResume never assigned it.
        if (adView != null) {
            ((com.google.android.gms.ads.AdView) adView).pause();
        }
        if (publisherAdView != null) {
            publisherAdView.pause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the ad views that the fields currently reference, after the fragment's own
        // teardown.
        if (adView != null) {
            ((com.google.android.gms.ads.AdView) adView).destroy();
        }
        if (publisherAdView != null) {
            publisherAdView.destroy();
        }
    }
}
