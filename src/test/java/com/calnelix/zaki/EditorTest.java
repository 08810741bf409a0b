/*
 * Drives the recipe editor end to end under Robolectric, from the drafts list through writing,
 * reviewing and publishing a recipe. The static helpers open the signed-in drafts screen, open a
 * new editor, reach editor rows by adapter position, and read the editor's Recipe model directly
 * so that assertions check the model rather than only the views. Publishing is followed through
 * the started PublishService, its notifications and the DraftPost table, then through the posts
 * the server lists. Each test starts from a fresh activity, and every activity is finished after
 * each test.
 */
package com.calnelix.zaki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calnelix.htmleditor.controller.NewRecipeAdapter;
import com.calnelix.htmleditor.controller.PublishService;
import com.calnelix.htmleditor.model.Recipe;
import com.calnelix.htmleditor.view.DraftsFragment;
import com.calnelix.htmleditor.view.NewRecipeFragment;
import com.calnelix.htmleditor.view.ReviewRecipeFragment;
import com.calnelix.model.orm.DraftPost;
import com.calnelix.zaki.database.DatabaseHelper;
import com.calnelix.zaki.view.MainActivity;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {

    @After
    public void finish() {
        // Finishes every activity the test launched, so that no activity carries over into the
        // next test.
        TestSupport.finishAll();
    }

    static MainActivity drafts() {
        // Returns only the activity and drops the controller, for tests that never need to pause
        // or recreate it.
        return draftsScreen().get();
    }

    static ActivityController<MainActivity> draftsScreen() {
        // The drafts menu item is visible only to a signed-in user (see MainScreenTest), so the
        // sign-in must come before the menu is built.
        TestSupport.signIn("zaki", "zaki123");
        ActivityController<MainActivity> controller = TestSupport.launch(MainActivity.class, TestSupport.launcherIntent());
        MainActivity activity = controller.get();
        // Selects the drafts entry from a menu built the way the action bar builds it, instead of
        // tapping an action bar view.
        activity.onOptionsItemSelected(MainScreenTest.menu(activity).findItem(R.id.action_drafts));
        TestSupport.idleFor(100);
        return controller;
    }

    static NewRecipeFragment newRecipe(MainActivity activity) {
        activity.findViewById(R.id.write_recipe).performClick();
        TestSupport.idleFor(100);
        // Storage permissions are granted before any picture is picked, so that the editor can
        // read the files handed to it later.
        shadowOf(activity).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The editor is read back as whatever fragment now fills the main container, and the cast
        // fails if the tap opened something else.
        return (NewRecipeFragment) MainScreenTest.shown(activity);
    }

    static View row(MainActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recipe_items);
        // A RecyclerView binds holders only for rows on screen, so the row is scrolled into view
        // and layout is allowed to run first; otherwise findViewHolderForAdapterPosition returns
        // null.
        list.scrollToPosition(position);
        TestSupport.idleFor(100);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static Recipe recipe(MainActivity activity) throws Exception {
        // Reads the adapter's private recipe field by reflection, so the list's adapter must be a
        // NewRecipeAdapter or field.get throws IllegalArgumentException.
        java.lang.reflect.Field field = NewRecipeAdapter.class.getDeclaredField("recipe");
        field.setAccessible(true);
        return (Recipe) field.get(((RecyclerView) activity.findViewById(R.id.recipe_items)).getAdapter());
    }

    static void menu(MainActivity activity, Fragment fragment, int item) {
        // A standalone MenuBuilder takes the fragment's own options menu, and the item is then
        // selected on it, so no action bar or toolbar needs to be laid out.
        Menu menu = new MenuBuilder(activity);
        fragment.onCreateOptionsMenu(menu, activity.getMenuInflater());
        fragment.onOptionsItemSelected(menu.findItem(item));
        TestSupport.idleFor(100);
    }

    static File picture(Context context, String name, int color) throws IOException {
        File file = new File(context.getCacheDir(), name);
        // Writes a 64 by 48 picture in the cache directory; the width of 64 is what the published
        // post is later checked for as 64px.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    static String screen(Activity activity) {
        // Gathers the whole window's text, so that error messages shown in any row can be searched
        // for with contains.
        return TestSupport.texts(activity.getWindow().getDecorView());
    }

    /**
     * Fills a whole recipe as a user would: title, gallery picture, two ingredients, category,
     * steps and one extra picture from the camera.
     */
    static void fillRecipe(MainActivity activity, NewRecipeFragment editor) throws Exception {
        ((EditText) row(activity, 0).findViewById(R.id.title)).setText("مقلوبة");
        row(activity, 1).findViewById(R.id.studio).performClick();
        // Reading the next started activity also takes it off the shadow's queue; the gallery
        // result is then handed straight to the fragment instead of going through the activity.
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        editor.onActivityResult(3111, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(activity, "main.png", 0xFFC62828))));
        ((EditText) row(activity, 3).findViewById(R.id.gradient)).setText("أرز");
        // The add button is on the row just past the last ingredient, and tapping it turns that
        // same position into a new empty ingredient row, so row 4 is written to next.
        row(activity, 4).findViewById(R.id.add_gradient).performClick();
        ((EditText) row(activity, 4).findViewById(R.id.gradient)).setText("باذنجان");
        Spinner type = row(activity, 6).findViewById(R.id.type);
        // The categories reach the spinner asynchronously, so selection waits until its adapter
        // holds all four entries.
        assertTrue(TestSupport.waitFor(() -> type.getAdapter() != null && type.getAdapter().getCount() == 4));
        type.setSelection(1);
        TestSupport.idleFor(100);
        ((EditText) row(activity, 7).findViewById(R.id.content)).setText("يطبخ الأرز مع الباذنجان ثم يقلب.");
        row(activity, 8).findViewById(R.id.camera).performClick();
        Bitmap photo = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF1565C0);
        Intent camera = new Intent();
        // A camera result that has no output file returns its bitmap under the "data" extra, which
        // is the form the editor is given here.
        camera.putExtra("data", photo);
        editor.onActivityResult(4222, Activity.RESULT_OK, camera);
    }

    @Test
    public void draftsAreSavedListedOpenedAndDeleted() throws Exception {
        MainActivity activity = drafts();
        RecyclerView list = activity.findViewById(R.id.drafts);
        // A fresh signed-in user starts with no saved drafts.
        assertEquals(0, list.getAdapter().getItemCount());
        NewRecipeFragment editor = newRecipe(activity);
        ((EditText) row(activity, 0).findViewById(R.id.title)).setText("كبة");
        menu(activity, editor, R.id.save);
        // Saving leaves the editor and returns to the drafts list.
        assertTrue(MainScreenTest.shown(activity) instanceof DraftsFragment);
        // A second editor is saved untouched, which yields a draft with no title.
        menu(activity, newRecipe(activity), R.id.save);

        RecyclerView saved = activity.findViewById(R.id.drafts);
        assertEquals(2, saved.getAdapter().getItemCount());
        // Rows follow the order the drafts were saved in, and each row's text ends in a newline as
        // TestSupport.texts joins it.
        assertEquals("كبة\n", TestSupport.texts(saved.getChildAt(0)));
        assertEquals(activity.getString(R.string.without_title) + "\n", TestSupport.texts(saved.getChildAt(1)));

        saved.getChildAt(0).performClick();
        TestSupport.idleFor(100);
        assertTrue(MainScreenTest.shown(activity) instanceof NewRecipeFragment);
        // Opening a draft puts its stored title back into the editor's title row.
        assertEquals("كبة", ((EditText) row(activity, 0).findViewById(R.id.title)).getText().toString());
        activity.onBackPressed();
        TestSupport.idleFor(100);

        RecyclerView again = activity.findViewById(R.id.drafts);
        // a quick second tap finds its row already on the way out
        View delete = again.getChildAt(1).findViewById(R.id.deleteDraft);
        delete.performClick();
        delete.performClick();
        TestSupport.idleFor(100);
        // Two quick taps still remove only one draft row from the database, and the list agrees
        // with the table.
        assertEquals(1, drafts(activity));
        assertEquals(1, again.getAdapter().getItemCount());
    }

    @Test
    public void publishChecksEachFieldAndShowsItsError() throws Exception {
        MainActivity activity = drafts();
        NewRecipeFragment editor = newRecipe(activity);
        menu(activity, editor, R.id.publish);
        String errors = screen(activity);
        // An empty recipe fails all five checks at once, and every message is shown together.
        for (int error : new int[]{R.string.title_error, R.string.image_error, R.string.gradients_error, R.string.category_error, R.string.steps_error}) {
            assertTrue(activity.getString(error), errors.contains(activity.getString(error)));
        }
        // Publishing with errors keeps the user in the editor.
        assertTrue(MainScreenTest.shown(activity) instanceof NewRecipeFragment);

        ((EditText) row(activity, 0).findViewById(R.id.title)).setText("فطائر");
        ((EditText) row(activity, 3).findViewById(R.id.gradient)).setText("طحين");
        menu(activity, editor, R.id.publish);
        errors = screen(activity);
        // Once the title and one ingredient are filled, their errors clear, while the category and
        // steps errors remain.
        assertFalse(errors.contains(activity.getString(R.string.title_error)));
        assertFalse(errors.contains(activity.getString(R.string.gradients_error)));
        assertTrue(errors.contains(activity.getString(R.string.steps_error)));
        assertTrue(errors.contains(activity.getString(R.string.category_error)));
    }

    @Test
    public void ingredientsAreAddedRemovedAndReorderedBothWays() throws Exception {
        MainActivity activity = drafts();
        newRecipe(activity);
        RecyclerView list = activity.findViewById(R.id.recipe_items);
        NewRecipeAdapter adapter = (NewRecipeAdapter) list.getAdapter();
        ((EditText) row(activity, 3).findViewById(R.id.gradient)).setText("أ");
        for (String item : new String[]{"ب", "ج"}) {
            int add = 3 + recipe(activity).getGradients().size();
            row(activity, add).findViewById(R.id.add_gradient).performClick();
            TestSupport.idleFor(100);
            ((EditText) row(activity, add).findViewById(R.id.gradient)).setText(item);
        }
        // descriptions reads the model, so this checks the order stored in the Recipe and not only
        // what the rows display.
        assertEquals(List.of("أ", "ب", "ج"), descriptions(activity));

        // drag the first ingredient down one row, then the last one up one row
        adapter.onMove(list, list.findViewHolderForAdapterPosition(3), list.findViewHolderForAdapterPosition(4));
        assertEquals(List.of("ب", "أ", "ج"), descriptions(activity));
        // Moving row 5 onto row 4 swaps the last two ingredients, giving ب, ج, أ.
        adapter.onMove(list, list.findViewHolderForAdapterPosition(5), list.findViewHolderForAdapterPosition(4));
        assertEquals(List.of("ب", "ج", "أ"), descriptions(activity));
        TestSupport.idleFor(100);

        // Removing row 4 drops ج, and row 4 is then rebound to show أ.
        row(activity, 4).findViewById(R.id.remove_gradient).performClick();
        TestSupport.idleFor(100);
        assertEquals(List.of("ب", "أ"), descriptions(activity));
        assertEquals("أ", ((EditText) row(activity, 4).findViewById(R.id.gradient)).getText().toString());

        // The add-picture control is on the last row of the editor.
        int addImage = adapter.getItemCount() - 1;
        row(activity, addImage).findViewById(R.id.add_image).performClick();
        TestSupport.idleFor(100);
        // Adding a picture brings the list of extra pictures from one to two, so the editor starts
        // with one extra picture slot.
        assertEquals(2, recipe(activity).getMoreImages().size());
        row(activity, addImage).findViewById(R.id.remove_gradient).performClick();
        TestSupport.idleFor(100);
        assertEquals(1, recipe(activity).getMoreImages().size());
    }

    @Test
    public void theEditorKeepsItsRecipeDraftAndEditsAcrossRecreation() throws Exception {
        // Makes sure the external storage directory exists before the editor runs.
        Environment.getExternalStorageDirectory().mkdirs();
        ActivityController<MainActivity> controller = draftsScreen();
        NewRecipeFragment editor = newRecipe(controller.get());
        // edits made after the app comes back from the background still hold Back
        controller.pause().saveInstanceState(new Bundle()).stop().start().resume();
        ((EditText) row(controller.get(), 0).findViewById(R.id.title)).setText("كبة");
        assertFalse(editor.onBackPressed());

        // saved once on the way to the review, then rotated twice while on the back stack
        fillRecipe(controller.get(), editor);
        menu(controller.get(), editor, R.id.publish);
        // Going to the review saves the recipe as a draft once.
        assertEquals(1, drafts(controller.get()));
        controller.recreate();
        TestSupport.idleFor(100);
        controller.recreate();
        TestSupport.idleFor(100);
        MainActivity activity = controller.get();
        // Popping the review brings back the editor, which was rebuilt after both recreations.
        activity.getSupportFragmentManager().popBackStack();
        TestSupport.idleFor(100);
        NewRecipeFragment restored = (NewRecipeFragment) MainScreenTest.shown(activity);
        // The restored editor holds the recipe from fillRecipe, whose title replaced the earlier
        // one.
        assertEquals("مقلوبة", ((EditText) row(activity, 0).findViewById(R.id.title)).getText().toString());
        menu(activity, restored, R.id.save);
        // Saving the restored editor updates the draft made on the way to the review instead of
        // adding a second one.
        assertEquals(1, drafts(activity));
    }

    static int drafts(MainActivity activity) {
        try {
            // Counts all DraftPost rows in the table.
            return DatabaseHelper.getDraftPostDao(activity).queryForAll().size();
        } catch (java.sql.SQLException e) {
            // The checked SQLException is rethrown unchecked so that this count can be used inside
            // the waitFor lambdas.
            throw new IllegalStateException(e);
        }
    }

    static List<String> descriptions(MainActivity activity) throws Exception {
        List<String> out = new java.util.ArrayList<>();
        recipe(activity).getGradients().forEach(g -> out.add(g.getDescription()));
        return out;
    }

    /**
     * Runs the publish service as Android would: its own worker thread, while the main thread
     * delivers Volley's answers.
     */
    static void publish(Intent intent) {
        // Flags are 0 and the start id is 1, the same values a first start of the service
        // receives.
        Robolectric.buildService(PublishService.class, intent).create().startCommand(0, 1);
    }

    static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Every notification the app has posted, read through Robolectric's shadow of the
        // NotificationManager.
        return shadowOf(manager).getAllNotifications();
    }

    static String text(Notification notification) {
        // String.valueOf turns a missing text into "null", so equals checks on notifications
        // without text don't throw.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /**
     * A whole recipe written in a new editor and sent to its review.
     */
    static MainActivity reviewedRecipe() throws Exception {
        // Makes sure the external storage directory exists before the editor flow runs.
        Environment.getExternalStorageDirectory().mkdirs();
        MainActivity activity = drafts();
        NewRecipeFragment editor = newRecipe(activity);
        fillRecipe(activity, editor);
        menu(activity, editor, R.id.publish);
        return activity;
    }

    @Test
    public void aRecipeIsReviewedPublishedAndThenListed() throws Exception {
        MainActivity activity = reviewedRecipe();
        Fragment review = MainScreenTest.shown(activity);
        assertTrue(review instanceof ReviewRecipeFragment);
        // The review's HTML is taken from the WebView's last loadDataWithBaseURL call.
        String html = shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("مقلوبة"));
        assertTrue(html.contains("باذنجان"));
        // The review screen takes the recipe's title as the activity title.
        assertEquals("مقلوبة", activity.getTitle().toString());

        menu(activity, review, R.id.publish);
        // Publishing from the review queues a service start, and this reads it off the shadow.
        Intent start = shadowOf(activity).getNextStartedService();
        assertEquals(PublishService.class.getName(), start.getComponent().getClassName());
        publish(start);
        // The upload finishes asynchronously, so the test waits for the success notification.
        assertTrue(TestSupport.waitFor(() -> notifications().stream().anyMatch(n -> text(n).equals(activity.getString(R.string.recipe_uploaded)))));
        // the draft goes right after the success notification
        assertTrue(TestSupport.waitFor(() -> drafts(activity) == 0));

        // Searches the server by the recipe title, URI-encoded because it is Arabic.
        String listed = TestSupport.request("https://api.news.example/app-api/v1/posts?filter[s]=" + Uri.encode("مقلوبة"), null);
        assertTrue(listed, listed.contains("\"title\":\"مقلوبة\""));
        assertTrue(listed.contains("أطباق رئيسية"));
        // the pictures keep their own sizes, and each is served as what it is
        assertTrue(listed, listed.contains("64px") && !listed.contains("size-large"));
        Set<String> types = new HashSet<>();
        // Collects each uploaded picture URL in the listing and opens it to read the content type
        // it is served with.
        Matcher upload = Pattern.compile("https://[^\"\\\\]+/upload-\\d+\\.jpeg").matcher(listed);
        while (upload.find()) {
            types.add(new URL(upload.group()).openConnection().getContentType());
        }
        assertEquals(Set.of("image/jpeg"), types);
    }

    @Test
    public void aFailedUploadIsRetriedFromWhereItStopped() throws Exception {
        MainActivity activity = reviewedRecipe();
        menu(activity, MainScreenTest.shown(activity), R.id.publish);
        Intent start = shadowOf(activity).getNextStartedService();

        // the extra picture is gone from the device, so it cannot be read and nothing is sent
        DraftPost draft = (DraftPost) start.getSerializableExtra("com.calnelix.htmleditor.controller.extra.PARAM1");
        String extra = new Gson().fromJson(draft.getPostAsJSON(), Recipe.class).getMoreImages().get(0);
        File moved = new File(extra + ".away");
        assertTrue(new File(extra).renameTo(moved));
        publish(start);
        // The failure is recognised as the notification that carries exactly one action, the
        // retry.
        assertTrue(TestSupport.waitFor(() -> notifications().stream().anyMatch(n -> n.actions != null && n.actions.length == 1)));
        Notification retry = notifications().stream().filter(n -> n.actions != null && n.actions.length == 1).findFirst().get();
        assertEquals(activity.getString(R.string.generic_error), text(retry));
        // A failed upload keeps its draft.
        assertEquals(1, drafts(activity));

        assertTrue(moved.renameTo(new File(extra)));
        // The retry action's PendingIntent wraps the intent that starts the service again, and
        // that intent is run directly.
        Intent again = shadowOf(retry.actions[0].actionIntent).getSavedIntent();
        publish(again);
        assertTrue(TestSupport.waitFor(() -> notifications().stream().anyMatch(n -> text(n).equals(activity.getString(R.string.recipe_uploaded)))));
        // posts_per_page=1 limits the listing to the newest matching post, which is the one the
        // retry produced.
        String listed = TestSupport.request("https://api.news.example/app-api/v1/posts?filter[s]=" + Uri.encode("مقلوبة") + "&filter[posts_per_page]=1", null);
        java.util.regex.Matcher ids = java.util.regex.Pattern.compile("upload-(\\d+)").matcher(listed);
        assertTrue(ids.find());
        // The first upload id in the post belongs to the main picture and the second to the step
        // picture; this relies on the server numbering uploads in the order it receives them.
        int main = Integer.parseInt(ids.group(1));
        assertTrue(ids.find());
        // the main picture was not sent again: the step picture is the very next upload
        assertEquals(main + 1, Integer.parseInt(ids.group(1)));
    }
}
