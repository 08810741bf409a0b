package com.calnelix.zaki;

import androidx.recyclerview.widget.RecyclerView;

import com.calnelix.zaki.view.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric: the launcher intent from the manifest opens MainActivity with
 * the back-end stand-in up; the screen is saved under target/screens and its texts printed.
 * Not a *Test class, so the test run leaves it out; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        MainActivity activity = TestSupport.launch(MainActivity.class, TestSupport.launcherIntent()).get();
        TestSupport.waitFor(() -> {
            RecyclerView list = activity.findViewById(R.id.listView);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 1;
        });
        TestSupport.idleFor(2000);
        System.out.println("screen saved: " + TestSupport.screenshot(activity, "main"));
        System.out.println("title: " + activity.getTitle());
        System.out.println(TestSupport.texts(activity.getWindow().getDecorView()));
    }
}
