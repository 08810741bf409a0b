/*
 * Checks the main activity's shell: its tabs, how the title and header follow screen-change
 * events, links that open a post, sign-in and the actions it unlocks, the answer to an
 * authentication failure, and Back on the recipe editor. The static shown and menu helpers are
 * shared with the editor and post tests and read the container's fragment and the action-bar menu
 * without laying out an action bar. Activities are launched through TestSupport and finished after
 * each test.
 */
package com.calnelix.zaki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;

import com.calnelix.htmleditor.view.DraftsFragment;
import com.calnelix.htmleditor.view.NewRecipeFragment;
import com.calnelix.signin.SignInActivity;
import com.calnelix.zaki.event.ScreenChangeEvent;
import com.calnelix.zaki.util.BusProvider;
import com.calnelix.zaki.view.MainActivity;
import com.calnelix.zaki.view.PostFragment;
import com.evernote.android.job.JobManager;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @After
    public void finish() {
        TestSupport.finishAll();
    }

    static Fragment shown(MainActivity activity) {
        // The fragment filling the main container, which is the one the user sees.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * The options menu as the action bar builds it.
     */
    static Menu menu(MainActivity activity) {
        Menu menu = new MenuBuilder(activity);
        // Builds the menu and then prepares it, in the order the framework uses, so that anything
        // the prepare step changes, such as which items are visible, is reflected.
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void startShowsTheFiveTabs() {
        MainActivity activity = TestSupport.launch(MainActivity.class, TestSupport.launcherIntent()).get();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // Five tabs, and the one at index 4 is selected at start.
        assertEquals(5, tabs.getTabCount());
        assertEquals("حسابي", tabs.getTabAt(0).getText().toString());
        assertEquals("الأحدث", tabs.getTabAt(4).getText().toString());
        assertEquals(4, tabs.getSelectedTabPosition());
        // A fragment tagged "backend" is attached as soon as the activity starts.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("backend"));
    }

    @Test
    public void screenChangeEventSetsTitleAndHeader() {
        MainActivity activity = TestSupport.launch(MainActivity.class, TestSupport.launcherIntent()).get();
        // A title with inline HTML and an image URL yields a plain-text title and a visible
        // header.
        BusProvider.bus().post(new ScreenChangeEvent("https://www.news.example/wp-content/uploads/kabsa.png", "كبسة <b>الدجاج</b>", 2, true));
        assertEquals("كبسة الدجاج", activity.getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.header_image).getVisibility());
        // A null image URL hides the header.
        BusProvider.bus().post(new ScreenChangeEvent(null, "التصنيفات", 0, true));
        assertEquals("التصنيفات", activity.getTitle().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.header_image).getVisibility());
    }

    @Test
    public void postLinkAndPostUriOpenThatPost() {
        Intent fromNotification = new Intent(TestSupport.launcherIntent()).putExtra("post_link", "https://api.news.example/app-api/v1/posts/3");
        MainActivity activity = TestSupport.launch(MainActivity.class, fromNotification).get();
        // The post_link extra opens a PostFragment at once, but its title arrives later, hence the
        // wait.
        assertTrue(shown(activity) instanceof PostFragment);
        assertTrue(TestSupport.waitFor(() -> "شوربة العدس".equals(String.valueOf(activity.getTitle()))));

        // A view intent whose data is a post link also opens that post, here the one with id 4.
        Intent fromLink = new Intent(activity, MainActivity.class).setData(Uri.parse("https://www.calnelix.com/post/4/hummus"));
        MainActivity linked = TestSupport.launch(MainActivity.class, fromLink).get();
        assertTrue(TestSupport.waitFor(() -> "حمص بالطحينة".equals(String.valueOf(linked.getTitle()))));
    }

    @Test
    public void signInStoresTheTokenAndShowsTheSignedInActions() {
        SignInActivity refused = TestSupport.signIn("zaki", "");
        assertFalse(refused.isFinishing());
        // The password field is the second child of the content root's first child, and a refusal
        // sets an error on it.
        assertNotNull(((EditText) ((android.view.ViewGroup) ((android.view.ViewGroup) refused.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1)).getError());
        // A refused sign-in stores no token.
        assertNull(TestSupport.loggedUser().getString("jwt_token", null));

        MainActivity activity = TestSupport.launch(MainActivity.class, TestSupport.launcherIntent()).get();
        // The drafts action is hidden before sign-in.
        assertFalse(menu(activity).findItem(R.id.action_drafts).isVisible());

        assertTrue(TestSupport.signIn("zaki", "zaki123").isFinishing());
        // A JSON Web Token has three dot-separated parts.
        assertEquals(3, TestSupport.loggedUser().getString("jwt_token", "").split("\\.").length);
        assertTrue(TestSupport.loggedUser().getLong("token_expires", 0) > System.currentTimeMillis());
        assertTrue(TestSupport.loggedUser().getString("authorized_user", "").contains("\"id\":1"));
        // Signing in schedules exactly one token refresh job.
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag("refresh_token_tag").size());

        Menu menu = menu(activity);
        assertTrue(menu.findItem(R.id.action_drafts).isVisible());
        assertTrue(menu.findItem(R.id.action_notifications).isVisible());
        activity.onOptionsItemSelected(menu.findItem(R.id.action_drafts));
        TestSupport.idleFor(100);
        assertTrue(shown(activity) instanceof DraftsFragment);
    }

    @Test
    public void anAuthFailureOffersTheSignInScreen() {
        // A stored token the server will reject, with a stored user so that the app acts as signed
        // in.
        TestSupport.loggedUser().edit().putString("jwt_token", "expired").putString("authorized_user", "{\"id\":1}").commit();
        MainActivity activity = TestSupport.launch(MainActivity.class, TestSupport.launcherIntent()).get();
        activity.onOptionsItemSelected(menu(activity).findItem(R.id.action_notifications));
        // Opening notifications fails authentication, and the app answers with a snackbar whose
        // action is awaited.
        assertTrue(TestSupport.waitFor(() -> activity.findViewById(com.google.android.material.R.id.snackbar_action) != null));
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Intent signIn = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        // The started intent is resolved through the package manager, so the check holds whether
        // it names SignInActivity directly or reaches it through the manifest.
        assertEquals(SignInActivity.class.getName(), activity.getPackageManager().resolveActivity(signIn, 0).activityInfo.name);
    }

    @Test
    public void backLeavesAnUnchangedEditorAndIsHeldWithUnsavedEdits() {
        MainActivity activity = TestSupport.launch(MainActivity.class, TestSupport.launcherIntent()).get();
        // The drafts list is put on the back stack by hand, so that Back has somewhere to return
        // to.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, new DraftsFragment()).addToBackStack(null).commit();
        TestSupport.idleFor(100);
        activity.findViewById(R.id.write_recipe).performClick();
        TestSupport.idleFor(100);
        assertTrue(shown(activity) instanceof NewRecipeFragment);
        // Back from an unchanged editor returns to the drafts list.
        activity.onBackPressed();
        TestSupport.idleFor(100);
        assertTrue(shown(activity) instanceof DraftsFragment);

        activity.findViewById(R.id.write_recipe).performClick();
        TestSupport.idleFor(100);
        ((EditText) activity.findViewById(R.id.title)).setText("عدس");
        // With a title typed in, Back keeps the editor on screen.
        activity.onBackPressed();
        TestSupport.idleFor(100);
        assertTrue(shown(activity) instanceof NewRecipeFragment);
    }
}
