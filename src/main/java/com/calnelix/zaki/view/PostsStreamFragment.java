/*
 * onCreate reads the stream's filters from the arguments. onCreateView builds a NewPostAdapter
 * with those filters, hands it the cached post list from the "backend" fragment and attaches it to
 * an endless list. The search action opens a new stream for the submitted text and pushes it onto
 * the back stack, together with a ScreenChangeEvent titled with that text.
 */
package com.calnelix.zaki.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.calnelix.model.Category;
import com.calnelix.model.Post;
import com.calnelix.zaki.R;
import com.calnelix.zaki.controller.NewPostAdapter;
import com.calnelix.zaki.endless.EndlessRecyclerView;
import com.calnelix.zaki.event.ScreenChangeEvent;
import com.calnelix.zaki.util.BusProvider;

import java.util.ArrayList;

/**
 * A stream of posts, 25 a page: recent, of one category, of one author, or the results of a
 * search ("query"). The list is kept in the "backend" fragment, so it survives recreation.
 */
public class PostsStreamFragment extends Fragment {

    private Category category;
    private String query;
    private String orderBy;
    private int author;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every creator must set arguments. Category, query and author may be absent, and then
        // read as null, null and 0.
        Bundle args = getArguments();
        category = (Category) args.getSerializable("category");
        query = args.getString("query");
        // Falls back to "date" when no order is given.
        orderBy = args.getString("orderBy", "date");
        author = args.getInt("author");
        // Without this call, onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        EndlessRecyclerView listView = (EndlessRecyclerView) inflater.inflate(R.layout.fragment_posts_stream, container, false);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        NewPostAdapter adapter = new NewPostAdapter(this, category, query, orderBy, author);
        // Inflated against listView so it gets suitable layout params, but not attached here.
        adapter.setAdView(inflater.inflate(R.layout.ad_layout, listView, false));
        BackendFragment backendFragment = (BackendFragment) getActivity().getSupportFragmentManager().findFragmentByTag("backend");
        // Looked up on the activity's manager, where MainActivity adds it with commitNow before
        // any screen is built, so the lookup finds it.
        ArrayList<Post> posts = backendFragment.getPosts(category, query, orderBy, author);
        // Written back under the same four keys, so the cache holds the very list object the
        // adapter appends to.
        backendFragment.setPosts(category, query, orderBy, author, posts);
        // The adapter appends to the cached list itself, so the cache follows every page loaded.
        adapter.setPosts(posts);
        listView.setEndlessAdapter(adapter);
        return listView;
    }

    /**
     * Searches within this stream's own category or author.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_favoriate, menu);
        final MenuItem searchItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // orderBy is reset to "date" whatever this stream used, and any current query is
                // replaced by the new text.
                Fragment fragment = new PostsStreamFragment();
                Bundle args = new Bundle();
                args.putString("orderBy", "date");
                args.putString("query", s);
                args.putSerializable("category", category);
                args.putInt("author", author);
                fragment.setArguments(args);
                // Collapses the search box before leaving, so it is closed if this screen comes
                // back.
                searchItem.collapseActionView();
                // commitAllowingStateLoss lets a submit that arrives after the state was saved
                // still go through. The cost is that the transaction is lost if the activity is
                // then recreated.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, fragment).addToBackStack(null).commitAllowingStateLoss();
                // Pushed, so MainActivity adds an entry titled with the query. Back pops the
                // fragment, and the back-stack listener then drops that entry.
                BusProvider.bus().post(new ScreenChangeEvent(null, s, 0, true));
                // Returning true marks the submit as handled, so the SearchView takes no default
                // action.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Returning false leaves text changes to the SearchView's default handling, so
                // results appear only on submit.
                return false;
            }
        });
    }
}
