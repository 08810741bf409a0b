/*
 * Robolectric tests that drive MainActivity through user profiles: an author's profile opened from
 * a post, the profile tab for a guest and then a signed-in user, the top-chefs list, and the
 * notifications list. Each test starts the app with PostsTest.start, moves by clicks, Back presses
 * and pager changes, and then runs the main looper with TestSupport's waitFor or idleFor before it
 * reads views, because replies only reach the screen while the looper runs. The After hook tears
 * down every activity a test launched, so no test depends on another's screens.
 */
package com.calnelix.zaki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.calnelix.zaki.controller.PostAdapter;
import com.calnelix.zaki.view.BadgesFragment;
import com.calnelix.zaki.view.MainActivity;
import com.calnelix.zaki.view.NotificationsFragment;
import com.calnelix.zaki.view.PostFragment;
import com.calnelix.zaki.view.PostsStreamFragment;
import com.calnelix.zaki.view.UserProfileFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {

    @After
    public void finish() {
        // Destroys each activity that TestSupport launched and releases the shared database
        // helper, so the next test opens its own database.
        TestSupport.finishAll();
    }

    /**
     * Returns the pager of the fragment now shown, once its adapter is set. The result of waitFor
     * is ignored, so after a 20-second timeout the pager is still returned and the later
     * assertions fail instead.
     */
    static ViewPager profilePager(MainActivity activity) {
        ViewPager pager = MainScreenTest.shown(activity).getView().findViewById(R.id.user_pager);
        TestSupport.waitFor(() -> pager.getAdapter() != null);
        return pager;
    }

    @Test
    public void anAuthorsProfileShowsTheirRecipesAndBadges() {
        MainActivity activity = PostsTest.start();
        PostAdapter post = PostsTest.openPost(activity, 1);
        // The opened post's adapter must hold more than three items before the first row of
        // listView is clicked; that click is expected to open the author's profile, as the next
        // assertions check.
        TestSupport.waitFor(() -> post.getItemCount() > 3);
        ((RecyclerView) activity.findViewById(R.id.listView)).findViewHolderForAdapterPosition(0).itemView.performClick();
        TestSupport.idleFor(100);
        assertTrue(MainScreenTest.shown(activity) instanceof UserProfileFragment);
        ViewPager pager = profilePager(activity);
        assertEquals("زكي", ((TextView) activity.findViewById(R.id.name)).getText().toString());
        assertEquals("زكي", activity.getTitle().toString());
        // Two pages: the recipes are read at index 0, and index 1 is switched to below to find the
        // badges.
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(TestSupport.waitFor(() -> PostsTest.titles(activity).size() >= 2));
        assertTrue(PostsTest.titles(activity).containsAll(java.util.List.of("شوربة العدس", "كبسة الدجاج")));
        // Only this author's recipes are listed. The title checked here exists, because the search
        // at the end finds it.
        assertTrue(PostsTest.titles(activity).stream().noneMatch("كنافة بالجبن"::equals));

        // Passing false skips the smooth scroll; idleFor then lets the badges page attach before
        // its views are read.
        pager.setCurrentItem(1, false);
        TestSupport.idleFor(200);
        // The badges page is a child fragment of the profile, and get() throws if it has not
        // attached yet.
        Fragment badges = MainScreenTest.shown(activity).getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof BadgesFragment).findFirst().get();
        RecyclerView list = badges.getView().findViewById(R.id.badges);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(View.GONE, badges.getView().findViewById(R.id.empty).getVisibility());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The latest dialog shown is taken as the one the first badge's click opened, and it must
        // contain that badge's text.
        Dialog detail = ShadowDialog.getLatestDialog();
        assertTrue(TestSupport.texts(detail.getWindow().getDecorView()).contains("نشر عشر وصفات"));

        // the row, rebound to the badge without content, opens nothing
        detail.dismiss();
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        // Binds the holder already on screen to position 1 in place, so the click below goes
        // through the second badge's binding.
        list.getAdapter().bindViewHolder(row, 1);
        row.itemView.performClick();
        // Compares identity: no newer dialog appeared, so the dismissed one is still the latest.
        assertTrue(ShadowDialog.getLatestDialog() == detail);

        // Back shows the post's title and header again
        activity.onBackPressed();
        TestSupport.idleFor(200);
        assertEquals("كبسة الدجاج", activity.getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.header_image).getVisibility());

        // the recent tab below still searches every author
        activity.onBackPressed();
        TestSupport.idleFor(200);
        // After the second Back, the stream fragment is looked up among the main screen's child
        // fragments, then searched.
        PostsTest.search(activity, MainScreenTest.shown(activity).getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof PostsStreamFragment).findFirst().get(), "كنافة");
        assertEquals("كنافة بالجبن", PostsTest.titles(activity).get(0));
    }

    @Test
    public void theProfileTabOffersSignInToAGuestAndShowsTheSignedInUser() {
        MainActivity activity = PostsTest.start();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0, false);
        TestSupport.idleFor(200);
        View signIn = activity.findViewById(R.id.signin);
        assertEquals(View.VISIBLE, signIn.getVisibility());
        signIn.performClick();
        // Robolectric records the started intent instead of running it, so only its action is
        // checked.
        assertEquals("com.calnelix.login", shadowOf(activity).getNextStartedActivity().getAction());

        // Signs in through the real sign-in screen, then starts a fresh MainActivity so that it
        // reads the stored user.
        TestSupport.signIn("ahmad", "ahmad123");
        TestSupport.finishAll();
        MainActivity again = PostsTest.start();
        ((ViewPager) again.findViewById(R.id.pager)).setCurrentItem(0, false);
        // The name arrives asynchronously, so the test waits for non-empty text before comparing.
        TestSupport.waitFor(() -> ((TextView) again.findViewById(R.id.name)).getText().length() > 0);
        assertEquals("أحمد", ((TextView) again.findViewById(R.id.name)).getText().toString());
        assertEquals(View.GONE, again.findViewById(R.id.signin).getVisibility());
    }

    @Test
    public void topChefsAreListedByPointsAndOpenTheirProfile() {
        MainActivity activity = PostsTest.start();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(3, false);
        RecyclerView chefs = activity.findViewById(R.id.chefs);
        // The result of waitFor is asserted, so a timeout fails here rather than at the row reads.
        assertTrue(TestSupport.waitFor(() -> chefs.getAdapter() != null && chefs.getChildCount() == 3));
        // texts joins each visible non-empty text view with a trailing newline, so a row reads
        // name, points, newline; 120 comes before 80 because the chefs are ordered by points,
        // highest first.
        assertEquals("زكي\n120\n", TestSupport.texts(chefs.getChildAt(0)));
        assertEquals("سارة\n80\n", TestSupport.texts(chefs.getChildAt(1)));
        chefs.getChildAt(1).performClick();
        TestSupport.idleFor(100);
        assertTrue(MainScreenTest.shown(activity) instanceof UserProfileFragment);
        // Called only to wait for the profile's pager adapter; the returned pager is not used.
        profilePager(activity);
        assertEquals("سارة", ((TextView) activity.findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void notificationsListCommentsOnMyPostsAndOpenThePostAtItsComments() {
        // Signs in before the activity starts, so the notifications request carries that user's
        // token.
        TestSupport.signIn("zaki", "zaki123");
        MainActivity activity = PostsTest.start();
        // Calls the menu handler directly with the item from the activity's menu, instead of
        // clicking the toolbar.
        activity.onOptionsItemSelected(MainScreenTest.menu(activity).findItem(R.id.action_notifications));
        TestSupport.idleFor(100);
        assertTrue(MainScreenTest.shown(activity) instanceof NotificationsFragment);
        RecyclerView list = activity.findViewById(R.id.listView);
        assertTrue(TestSupport.waitFor(() -> list.getChildCount() >= 3));
        String shown = TestSupport.texts(list);
        assertTrue(shown, shown.contains("أحمد علّق على شوربة العدس"));
        assertTrue(shown.contains("سارة علّق على كبسة الدجاج"));
        // The signed-in user's own comments on their posts must not appear.
        assertTrue(!shown.contains("زكي علّق"));

        list.getChildAt(0).performClick();
        TestSupport.idleFor(100);
        Fragment post = MainScreenTest.shown(activity);
        assertTrue(post instanceof PostFragment);
        // A post opened from a notification is asked to jump to its comments, and its link points
        // into the app API's posts path.
        assertTrue(post.getArguments().getBoolean("go_to_comments"));
        assertTrue(post.getArguments().getString("post_link").startsWith("https://api.news.example/app-api/v1/posts/"));
    }
}
