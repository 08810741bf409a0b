package com.calnelix.zaki.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.calnelix.htmleditor.view.DraftsFragment;
import com.calnelix.zaki.R;
import com.calnelix.zaki.event.ScreenChangeEvent;
import com.calnelix.zaki.util.BusProvider;
import com.calnelix.zaki.util.DeviceUtil;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Hosts every screen in R.id.container: the tabs first, then whatever a list opens on top of them.
 * Notification taps and links inside posts come in here with the post to show.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * The title and header of each screen in the back stack, the tabs first: a pushed screen adds
     * its own, a tab change replaces the last, and Back shows the one below again.
     */
    private ArrayList<ScreenChangeEvent> screens = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (savedInstanceState != null) {
            // Restores the titles, so the header still matches the back stack after recreation.
            screens = (ArrayList<ScreenChangeEvent>) savedInstanceState.getSerializable("screens");
        }
        // Registered before the tabs are built, so the first tab's title is kept as well.
        BusProvider.bus().register(this);
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Plus one because the tabs are not a back-stack entry. E.g. two pushed screens
                // give 3: with four titles kept, the last is dropped and the third is shown again.
                int count = getSupportFragmentManager().getBackStackEntryCount() + 1;
                if (screens.size() > count) {
                    screens.subList(count, screens.size()).clear();
                    showScreen(screens.get(count - 1));
                }
            }
        });
        // The headless fragment holds the post cache and the search scope; the tabs look it up
        // by its tag as soon as they are built.
        if (getSupportFragmentManager().findFragmentByTag("backend") == null) {
            // commitNow rather than commit, so the fragment is in place before the tabs'
            // transaction below runs. After recreation the fragment manager restores it, so it is
            // only ever added once.
            getSupportFragmentManager().beginTransaction().add(new BackendFragment(), "backend").commitNow();
        }
        // On recreation the fragment manager restores the screens itself, and the intent was
        // already handled the first time.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new MainFragment()).commit();
            // Committed after the tabs, so a post named by the launching intent opens on top of
            // them and Back returns to the tabs.
            openPost(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents delivered to the activity while it is running arrive here instead of in
        // onCreate.
        openPost(intent);
    }

    /**
     * Opens the post that a notification ("post_link") or a link ".../post/<id>" names.
     */
    private void openPost(Intent intent) {
        String postLink = intent.getStringExtra("post_link");
        Uri uri = intent.getData();
        // The notification extra wins when an intent carries both it and a link.
        if (postLink == null && uri != null) {
            List<String> segments = uri.getPathSegments();
            // E.g. ".../post/123" gives the segments [post, 123]; the second segment is appended
            // as it stands.
            if (segments.size() > 1 && "post".equalsIgnoreCase(segments.get(0))) {
                postLink = "https://api.news.example/app-api/v1/posts/" + segments.get(1);
            }
        }
        if (postLink != null) {
            Fragment postFragment = new PostFragment();
            Bundle args = new Bundle();
            args.putString("post_link", postLink);
            postFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.container, postFragment)
                    .addToBackStack(null).commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Every ScreenChangeEvent in the list must be Serializable for the list to be written
        // here.
        outState.putSerializable("screens", screens);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back from the sign-in screen shows the signed-in actions.
        invalidateOptionsMenu();
        DeviceUtil.updateUserToken(this, getApplication());
    }

    @Override
    protected void onDestroy() {
        // Pairs with the register in onCreate, so a destroyed activity gets no more screen events.
        BusProvider.bus().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onScreenChange(ScreenChangeEvent event) {
        // The first tab's title arrives while the list is empty, so it is added rather than set.
        if (event.isPush() || screens.isEmpty()) {
            screens.add(event);
        } else {
            screens.set(screens.size() - 1, event);
        }
        showScreen(event);
    }

    /**
     * Type 2 carries an image URL, type 1 a local file path and type 0 no image.
     */
    private void showScreen(ScreenChangeEvent event) {
        if (event.getName() != null) {
            // Parsed as HTML, so markup or entities in a name are rendered, not shown raw. A null
            // name keeps the current title.
            setTitle(Html.fromHtml(event.getName()));
        }
        ImageView header = findViewById(R.id.header_image);
        if (event.getType() == 2 && event.getImage() != null) {
            header.setVisibility(View.VISIBLE);
            Picasso.get().load(event.getImage()).placeholder(R.drawable.place_holder).into(header);
        } else if (event.getType() == 1 && event.getImage() != null) {
            header.setVisibility(View.VISIBLE);
            Picasso.get().load(new File(event.getImage())).placeholder(R.drawable.place_holder).into(header);
        } else {
            header.setVisibility(View.GONE);
        }
    }

    /**
     * A screen that implements BackButtonReceiver may hold the back press by returning false.
     */
    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        // Any other screen, or a true return, falls through to the normal handling, which pops the
        // back stack.
        if (fragment instanceof BackButtonReceiver && !((BackButtonReceiver) fragment).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Signed in means a non-empty stored token; a missing key reads as empty.
        boolean signedIn = !getSharedPreferences("LOGGED_USER", Context.MODE_PRIVATE).getString("jwt_token", "").equals("");
        menu.findItem(R.id.action_drafts).setVisible(signedIn);
        menu.findItem(R.id.action_notifications).setVisible(signedIn);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Fragment fragment;
        if (item.getItemId() == R.id.action_drafts) {
            fragment = new DraftsFragment();
        } else if (item.getItemId() == R.id.action_notifications) {
            fragment = new NotificationsFragment();
        } else {
            return super.onOptionsItemSelected(item);
        }
        // Posted before the commit, so the new title is already on the list when the back-stack
        // listener counts entries. Type 0 hides the header.
        BusProvider.bus().post(new ScreenChangeEvent(null, item.getTitle().toString(), 0, true));
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment)
                .addToBackStack(null).commit();
        return true;
    }
}
