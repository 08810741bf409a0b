package com.calnelix.zaki;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.calnelix.zaki.view.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric: the launcher intent from the manifest opens MainActivity with
 * the back-end stand-in up; the screen is saved under target/screens and its texts printed. It then
 * visits the other tabs and, signed in as zaki, the drafts and notifications, saving each screen.
 * Not a *Test class, so the test run leaves it out; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        MainActivity activity = TestSupport.launch(MainActivity.class, TestSupport.launcherIntent()).get();
        // The result of the wait is not checked, so a slow start still saves a screen.
        TestSupport.waitFor(() -> {
            RecyclerView list = activity.findViewById(R.id.listView);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 1;
        });
        TestSupport.idleFor(2000);
        System.out.println("screen saved: " + TestSupport.screenshot(activity, "main"));
        System.out.println("title: " + activity.getTitle());
        System.out.println(TestSupport.texts(activity.getWindow().getDecorView()));

        ViewPager tabs = activity.findViewById(R.id.pager);
        // Tabs 0 to 3. The app starts on tab 4, which is already saved as "main".
        for (int tab = 0; tab < 4; tab++) {
            // false skips the smooth scroll, so the idle time is not spent on the animation.
            tabs.setCurrentItem(tab, false);
            TestSupport.idleFor(2000);
            System.out.println("screen saved: " + TestSupport.screenshot(activity, "tab-" + tab));
        }

        // Drafts and notifications are offered only once someone is signed in.
        TestSupport.signIn("zaki", "zaki123");
        for (int item : new int[]{R.id.action_drafts, R.id.action_notifications}) {
            activity.onOptionsItemSelected(MainScreenTest.menu(activity).findItem(item));
            TestSupport.idleFor(2000);
            // Each file is named after the menu item's resource entry name.
            System.out.println("screen saved: " + TestSupport.screenshot(activity, activity.getResources().getResourceEntryName(item)));
            // Back returns to the main screen before the next item is opened.
            activity.onBackPressed();
        }
    }
}
