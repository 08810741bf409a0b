/*
 * Checks the posts side of the app under Robolectric: the recent stream with its ad rows,
 * categories and search, the post screen with its rows, font size, image export, links and
 * favourites, and behaviour without a network. The shared static controller lets openPost send new
 * intents to the activity that start launched. titles reads the stream model through the footer
 * adapter so that waits can poll it. Some tests change JVM system properties for the proxy or the
 * related-post source, and those are cleared again after the test.
 */
package com.calnelix.zaki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.calnelix.model.Post;
import com.calnelix.model.orm.FavoritePost;
import com.calnelix.zaki.controller.NewPostAdapter;
import com.calnelix.zaki.controller.PostAdapter;
import com.calnelix.zaki.database.DatabaseHelper;
import com.calnelix.zaki.endless.FooterRecyclerViewAdapter;
import com.calnelix.zaki.view.MainActivity;
import com.calnelix.zaki.view.PostFragment;
import com.calnelix.zaki.view.PostsStreamFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PostsTest {

    @After
    public void finish() {
        // The offline tests set these proxy properties, and clearing them keeps the network
        // blocked for no later test.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        TestSupport.finishAll();
    }

    /**
     * Set by start and used by openPost, so openPost works only after start in the same test.
     */
    static ActivityController<MainActivity> controller;

    static MainActivity start() {
        controller = TestSupport.launch(MainActivity.class, TestSupport.launcherIntent());
        MainActivity activity = controller.get();
        // Waits until the stream has more than one row, which means loading has begun to fill it.
        TestSupport.waitFor(() -> titles(activity).size() > 1);
        return activity;
    }

    /**
     * The titles of the stream shown in the container, ad rows as "ad".
     */
    static List<String> titles(MainActivity activity) {
        List<String> titles = new ArrayList<>();
        RecyclerView list = activity.findViewById(R.id.listView);
        // Any other screen in the container yields an empty list, so waits that poll titles stay
        // false until the stream shows.
        if (list != null && list.getAdapter() instanceof FooterRecyclerViewAdapter
                && ((FooterRecyclerViewAdapter) list.getAdapter()).getWrappedAdapter() instanceof NewPostAdapter) {
            for (Post post : ((NewPostAdapter) ((FooterRecyclerViewAdapter) list.getAdapter()).getWrappedAdapter()).getItems()) {
                // A post id of 0 marks an ad row.
                titles.add(post.getID() == 0 ? "ad" : post.getTitle());
            }
        }
        return titles;
    }

    static PostAdapter openPost(MainActivity activity, long id) {
        Intent intent = new Intent(activity, MainActivity.class).putExtra("post_link", "https://api.news.example/app-api/v1/posts/" + id);
        // Delivers the link as a new intent to the running activity, the way a tap on a
        // notification would reach it.
        controller.newIntent(intent);
        // The post's list adapter is set asynchronously, and the cast below needs it in place.
        TestSupport.waitFor(() -> MainScreenTest.shown(activity) instanceof PostFragment
                && ((RecyclerView) activity.findViewById(R.id.listView)).getAdapter() != null);
        RecyclerView list = activity.findViewById(R.id.listView);
        return (PostAdapter) ((FooterRecyclerViewAdapter) list.getAdapter()).getWrappedAdapter();
    }

    @Test
    public void recentStreamShowsNewestFirstWithAdRowsAndOpensAPost() {
        MainActivity activity = start();
        List<String> titles = titles(activity);
        // The fourth row is an ad.
        assertEquals("ad", titles.get(3));
        assertTrue(titles.indexOf("سلطة الفتوش") < titles.indexOf("حمص بالطحينة"));
        assertTrue(titles.indexOf("شوربة العدس") < titles.indexOf("كبسة الدجاج"));

        RecyclerView list = activity.findViewById(R.id.listView);
        // Position 3 is scrolled into view so that its holder is bound before the ad view is
        // looked up.
        list.scrollToPosition(3);
        TestSupport.idleFor(100);
        assertNotNull(list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.adView));
        list.scrollToPosition(0);
        TestSupport.idleFor(100);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        TestSupport.idleFor(200);
        assertTrue(MainScreenTest.shown(activity) instanceof PostFragment);
        // The opened post's title replaces the stream's title.
        assertEquals(titles.get(0), activity.getTitle().toString());

        // Back: each post once, under the tab's own title and no header
        activity.onBackPressed();
        TestSupport.idleFor(500);
        // Returning gives the same list, with no post repeated.
        assertEquals(titles, titles(activity));
        assertEquals(activity.getString(R.string.recent), activity.getTitle().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.header_image).getVisibility());
    }

    static void search(MainActivity activity, Fragment stream, String query) {
        Menu menu = new MenuBuilder(activity);
        stream.onCreateOptionsMenu(menu, activity.getMenuInflater());
        ((SearchView) menu.findItem(R.id.search).getActionView()).setQuery(query, true);
        // A search result is a new fragment with exactly one title.
        assertTrue(TestSupport.waitFor(() -> MainScreenTest.shown(activity) != stream && titles(activity).size() == 1));
    }

    @Test
    public void categoriesComeFromTheServerAndOpenTheirStreamWhereSearchStays() {
        MainActivity activity = start();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1, false);
        RecyclerView categories = activity.findViewById(R.id.categories);
        // The three categories come from the server, so the test waits for them.
        assertTrue(TestSupport.waitFor(() -> categories.getAdapter().getItemCount() == 3));
        categories.scrollToPosition(2);
        TestSupport.idleFor(100);
        assertEquals("مقبلات", TestSupport.texts(categories.findViewHolderForAdapterPosition(2).itemView).trim());

        categories.findViewHolderForAdapterPosition(2).itemView.performClick();
        TestSupport.waitFor(() -> MainScreenTest.shown(activity) instanceof PostsStreamFragment && titles(activity).size() > 2);
        assertEquals("مقبلات", activity.getTitle().toString());
        List<String> inCategory = titles(activity);
        // Only the first three titles are checked in order.
        assertEquals(List.of("سلطة الفتوش", "حمص بالطحينة", "شوربة العدس"), inCategory.subList(0, 3));

        ((RecyclerView) activity.findViewById(R.id.listView)).findViewHolderForAdapterPosition(0).itemView.performClick();
        TestSupport.idleFor(200);
        // An opened post shows the header image.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.header_image).getVisibility());
        activity.onBackPressed();
        TestSupport.idleFor(500);
        // Back returns to the same category list, with its title and without the header.
        assertEquals(inCategory, titles(activity));
        assertEquals("مقبلات", activity.getTitle().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.header_image).getVisibility());

        search(activity, MainScreenTest.shown(activity), "طحينة");
        assertEquals("حمص بالطحينة", titles(activity).get(0));
        assertEquals("طحينة", activity.getTitle().toString());
        // Back from the search returns to the category, and a second Back returns to the
        // categories tab.
        activity.onBackPressed();
        TestSupport.idleFor(200);
        assertEquals("مقبلات", activity.getTitle().toString());
        activity.onBackPressed();
        TestSupport.idleFor(200);
        assertEquals(activity.getString(R.string.categories), activity.getTitle().toString());
    }

    @Test
    public void postScreenShowsTheRecipeAuthorRelatedPostsAndComments() throws Exception {
        MainActivity activity = start();
        PostAdapter adapter = openPost(activity, 1);
        RecyclerView list = activity.findViewById(R.id.listView);
        assertTrue(TestSupport.waitFor(() -> adapter.getItemCount() > 4));
        TestSupport.idleFor(300);
        assertEquals("كبسة الدجاج", activity.getTitle().toString());
        // Row 0 shows the author.
        assertEquals("زكي", TestSupport.texts(list.findViewHolderForAdapterPosition(0).itemView).trim());
        WebView header = (WebView) list.findViewHolderForAdapterPosition(1).itemView;
        ShadowWebView.LoadDataWithBaseURL html = shadowOf(header).getLastLoadDataWithBaseURL();
        assertTrue(html.data.contains("دجاجة كاملة"));
        // 14px is the default font size, the same default the font-size test reads back.
        assertTrue(html.data.contains("font-size:14px"));
        // Row 3 is the related-posts list.
        RecyclerView related = (RecyclerView) list.findViewHolderForAdapterPosition(3).itemView;
        assertTrue(TestSupport.waitFor(() -> related.getAdapter().getItemCount() > 1));
        // newest first, and the reply to the first comment is not listed at the top
        assertEquals(6, adapter.getItemCount());
        assertEquals("كم دقيقة للطبخ؟", adapter.getItem(4).getContent());
        assertEquals("وصفة رائعة!", adapter.getItem(5).getContent());

        // a recommendation of the site's own post opens inside the app
        related.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(TestSupport.waitFor(() -> "كنافة بالجبن".equals(String.valueOf(activity.getTitle()))));
        assertTrue(MainScreenTest.shown(activity) instanceof PostFragment);
    }

    @Test
    public void fontSizeGrowsAndShrinksByFiveButNotBelowFiveAndKeepsTheComments() {
        MainActivity activity = start();
        PostAdapter loaded = openPost(activity, 3);
        TestSupport.waitFor(() -> loaded.getItemCount() > 4);
        TestSupport.idleFor(300);
        int rows = loaded.getItemCount();
        PostFragment post = (PostFragment) MainScreenTest.shown(activity);
        Menu menu = new MenuBuilder(activity);
        post.onCreateOptionsMenu(menu, activity.getMenuInflater());
        post.onOptionsItemSelected(menu.findItem(R.id.increase_font));
        // Default 14 plus 5 gives 19.
        assertEquals(19, activity.getPreferences(Context.MODE_PRIVATE).getInt("fontSize", 14));
        post.onOptionsItemSelected(menu.findItem(R.id.decrease_font));
        post.onOptionsItemSelected(menu.findItem(R.id.decrease_font));
        // Two decreases from 19 give 14 and then 9.
        assertEquals(9, activity.getPreferences(Context.MODE_PRIVATE).getInt("fontSize", 14));
        post.onOptionsItemSelected(menu.findItem(R.id.decrease_font));
        // A further decrease would give 4, which is below 5, so the size stays at 9.
        assertEquals(9, activity.getPreferences(Context.MODE_PRIVATE).getInt("fontSize", 14));
        TestSupport.idleFor(300);
        RecyclerView list = activity.findViewById(R.id.listView);
        // Changing the font leaves the comment rows in place.
        assertEquals(rows, ((FooterRecyclerViewAdapter) list.getAdapter()).getWrappedAdapter().getItemCount());
    }

    static Menu postMenu(MainActivity activity) {
        Menu menu = new MenuBuilder(activity);
        // The container fragment's own options menu, built without an action bar.
        MainScreenTest.shown(activity).onCreateOptionsMenu(menu, activity.getMenuInflater());
        return menu;
    }

    @Test
    public void createImageIsOfferedToThePostsAuthorAndSavesThePostAsAnImage() {
        TestSupport.signIn("ahmad", "ahmad123");
        MainActivity activity = start();
        openPost(activity, 2);
        // Post 2 is not ahmad's, so the create-image action is hidden.
        assertFalse(postMenu(activity).findItem(R.id.action_create_image).isVisible());
        PostAdapter adapter = openPost(activity, 4);
        TestSupport.waitFor(() -> adapter.getItemCount() > 3);
        Menu menu = postMenu(activity);
        assertTrue(menu.findItem(R.id.action_create_image).isVisible());

        // the page has loaded, as the WebView would report it
        WebView header = (WebView) ((RecyclerView) activity.findViewById(R.id.listView)).findViewHolderForAdapterPosition(1).itemView;
        // Reports full progress to the WebView's chrome client, the way a finished page load
        // would.
        shadowOf(header).getWebChromeClient().onProgressChanged(header, 100);
        Environment.getExternalStorageDirectory().mkdirs();
        shadowOf(activity).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainScreenTest.shown(activity).onOptionsItemSelected(menu.findItem(R.id.action_create_image));
        // Exactly one non-empty file whose name starts with zaki_ is written to external storage.
        File[] images = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.startsWith("zaki_"));
        assertEquals(1, images.length);
        assertTrue(images[0].length() > 0);
    }

    @Test
    public void relatedPostsFromTheSiteShareThePostsCategory() {
        // Makes related posts come from the site; finally clears the property so that later tests
        // get the default.
        System.setProperty("related_post_type", "site");
        try {
            MainActivity activity = start();
            PostAdapter adapter = openPost(activity, 3);
            TestSupport.waitFor(() -> adapter.getItemCount() > 3);
            RecyclerView related = (RecyclerView) ((RecyclerView) activity.findViewById(R.id.listView)).findViewHolderForAdapterPosition(3).itemView;
            // Two related posts are expected, both from post 3's category.
            assertTrue(TestSupport.waitFor(() -> related.getAdapter().getItemCount() == 2));
            TestSupport.idleFor(100);
            String shown = TestSupport.texts(related);
            assertTrue(shown, shown.contains("حمص بالطحينة") && shown.contains("سلطة الفتوش"));
        } finally {
            System.clearProperty("related_post_type");
        }
    }

    @Test
    public void linksInThePostOpenThePostScreenOrGoOutside() {
        MainActivity activity = start();
        PostAdapter adapter = openPost(activity, 1);
        TestSupport.waitFor(() -> adapter.getItemCount() > 3);
        RecyclerView list = activity.findViewById(R.id.listView);
        WebView header = (WebView) list.findViewHolderForAdapterPosition(1).itemView;
        // A link to one of the site's posts is handled in the app and starts MainActivity with the
        // link as its data.
        assertTrue(shadowOf(header).getWebViewClient().shouldOverrideUrlLoading(header, "https://www.calnelix.com/post/4/hummus"));
        Intent inApp = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), inApp.getComponent().getClassName());
        assertEquals("/post/4/hummus", inApp.getData().getPath());
        // A foreign link is also intercepted, and it is handed to a view intent for outside the
        // app.
        assertTrue(shadowOf(header).getWebViewClient().shouldOverrideUrlLoading(header, "https://www.example.org/rice"));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("www.example.org", outside.getData().getHost());
    }

    @Test
    public void favouriteButtonTogglesTheLocalRowAndTheTabListsAndSearchesThem() throws Exception {
        TestSupport.signIn("ahmad", "ahmad123");
        MainActivity activity = start();
        openPost(activity, 2);
        // Marks posts 2 and 4 as favourites.
        activity.findViewById(R.id.fab).performClick();
        TestSupport.idleFor(500);
        openPost(activity, 4);
        activity.findViewById(R.id.fab).performClick();
        TestSupport.idleFor(500);
        assertEquals(2, favourites(activity).size());

        // A third tap on post 4 removes it, leaving one, and a fourth tap adds it back, which
        // makes post 4 the newest.
        activity.findViewById(R.id.fab).performClick();
        TestSupport.idleFor(500);
        assertEquals(1, favourites(activity).size());
        activity.findViewById(R.id.fab).performClick();
        TestSupport.idleFor(500);

        // signed in, the server keeps the same favourites
        assertEquals("{\"favorites\":[2,4]}", TestSupport.request("https://www.readerposts.example/wp-api/favorites/v1/post/4?favorite=true", ""));

        // Clears the back stack so that the pager tabs are on screen again.
        activity.getSupportFragmentManager().popBackStackImmediate(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2, false);
        TestSupport.idleFor(300);
        android.widget.ListView favourites = activity.findViewById(R.id.posts);
        // row 0 is the ad; the newest favourite comes first
        assertEquals(3, favourites.getAdapter().getCount());
        assertTrue(TestSupport.texts(favourites.getAdapter().getView(1, null, favourites)).contains("حمص بالطحينة"));
        assertTrue(TestSupport.texts(favourites.getAdapter().getView(2, null, favourites)).contains("كنافة بالجبن"));

        // Finds the favourites tab inside the pager's child fragments, since that tab, not the
        // activity, owns the search menu.
        Fragment tab = activity.getSupportFragmentManager().getFragments().get(1).getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof com.calnelix.zaki.view.FavoritePostsStreamFragment).findFirst().get();
        Menu menu = new MenuBuilder(activity);
        tab.onCreateOptionsMenu(menu, activity.getMenuInflater());
        ((SearchView) menu.findItem(R.id.search).getActionView()).setQuery("عكاوي", true);
        android.widget.ListView found = activity.findViewById(R.id.posts);
        // Only one favourite matches, so the list holds the ad and that one post.
        assertEquals(2, found.getAdapter().getCount());
        assertTrue(TestSupport.texts(found.getAdapter().getView(1, null, found)).contains("كنافة بالجبن"));
    }

    @Test
    public void aLongFavouritesListShowsEveryFavouriteBetweenItsAds() throws Exception {
        // Stores 19 favourites directly in the database; a larger id has a later addedDate, so
        // favourite 19 is the newest.
        for (int i = 1; i <= 19; i++) {
            FavoritePost favourite = new FavoritePost();
            favourite.setId(i);
            favourite.setDocid(i);
            favourite.setAddedDate(new java.util.Date(i * 1000L));
            favourite.setPostAsJSON("{\"ID\":" + i + ",\"title\":\"مفضلة " + i + "\"}");
            DatabaseHelper.getFavoritePostDao(RuntimeEnvironment.getApplication()).create(favourite);
        }
        MainActivity activity = start();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2, false);
        TestSupport.idleFor(300);
        android.widget.ListView favourites = activity.findViewById(R.id.posts);
        // an ad opens each run of ten rows: 0, 10 and 20; the oldest favourite comes last
        assertEquals(22, favourites.getAdapter().getCount());
        assertEquals("مفضلة 1\n", TestSupport.texts(favourites.getAdapter().getView(21, null, favourites)));
    }

    @Test
    public void aFavouritesTabWhoseQueriesFailKeepsRunningWhenSearched() throws Exception {
        // Dropping the table makes every favourites query fail.
        DatabaseHelper.getFavoritePostDao(RuntimeEnvironment.getApplication()).executeRaw("DROP TABLE `favoritepost`");
        MainActivity activity = start();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2, false);
        TestSupport.idleFor(300);
        Fragment tab = activity.getSupportFragmentManager().getFragments().get(1).getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof com.calnelix.zaki.view.FavoritePostsStreamFragment).findFirst().get();
        Menu menu = new MenuBuilder(activity);
        tab.onCreateOptionsMenu(menu, activity.getMenuInflater());
        ((SearchView) menu.findItem(R.id.search).getActionView()).setQuery("عكاوي", true);
        TestSupport.idleFor(100);
        // The search leaves the list without an adapter instead of stopping the app.
        assertNull(((android.widget.ListView) activity.findViewById(R.id.posts)).getAdapter());
    }

    static List<FavoritePost> favourites(MainActivity activity) throws Exception {
        // Selects these four columns explicitly; the result is used only for its size.
        return DatabaseHelper.getFavoritePostDao(activity).queryBuilder().selectColumns("docid", "_id", "addedDate", "postAsJSON").query();
    }

    /**
     * No network: a proxy on a closed port makes every https request fail.
     */
    static MainActivity startOffline() {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "9");
        MainActivity activity = TestSupport.launch(MainActivity.class, TestSupport.launcherIntent()).get();
        // Without a network, rows can still appear from local sources, so the wait asks only for
        // at least one.
        assertTrue(TestSupport.waitFor(() -> titles(activity).size() > 0));
        return activity;
    }

    @Test
    public void withNoNetworkTheStreamShowsTheBundledPostsThenTheCachedFirstPage() {
        // The first offline start shows the two bundled posts.
        assertEquals(List.of("شوربة العدس", "سلطة الفتوش"), titles(startOffline()));
        TestSupport.finishAll();
        // Clearing the host alone turns the proxy off, because the port is ignored without a host.
        System.clearProperty("https.proxyHost");

        List<String> online = new ArrayList<>(titles(start()));
        // The online run's list, without ads, should equal what a later offline start shows from
        // the cached first page.
        online.remove("ad");
        TestSupport.finishAll();
        assertEquals(online, titles(startOffline()));
    }

    @Test
    public void withTheNetworkBackTheRetryOnScreenBringsTheStreamBack() {
        MainActivity activity = startOffline();
        // the top chefs tab beside the stream fails as well, off screen
        TestSupport.idleFor(1000);
        System.clearProperty("https.proxyHost");
        // Taps the retry action on the snackbar.
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertTrue(TestSupport.waitFor(() -> titles(activity).contains("كبسة الدجاج")));
        // After the retry, the stream is full again with its ad at the fourth row.
        assertEquals("ad", titles(activity).get(3));
    }
}
