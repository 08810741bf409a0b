/*
 * Robolectric tests for a post's comment thread on the main screen. They cover reading comments
 * and replies, adding comments as a guest or a signed-in user, the per-comment options sheet,
 * paging through a long thread, and posting an image comment. Helpers at the top open a post, find
 * a comment's row in the RecyclerView and drive dialogs through their TextInputLayout fields. In
 * the post list, comments start at adapter position 4 and the add-comment controls sit in the row
 * at position 2. finish closes every activity after each test so no screen carries over.
 */
package com.calnelix.zaki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calnelix.zaki.controller.PostAdapter;
import com.calnelix.zaki.endless.FooterRecyclerViewAdapter;
import com.calnelix.zaki.view.CommentFragment;
import com.calnelix.zaki.view.MainActivity;
import com.calnelix.zaki.view.PostFragment;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommentsTest {

    @After
    public void finish() {
        TestSupport.finishAll();
    }

    /**
     * The row of the post screen's list that shows the comment with this text.
     */
    static View commentRow(MainActivity activity, PostAdapter adapter, String content) {
        // Searches from position 4, where comments begin, comparing content exactly; if several
        // comments share a text, the first row matches.
        RecyclerView list = activity.findViewById(R.id.listView);
        for (int position = 4; position < adapter.getItemCount(); position++) {
            if (content.equals(adapter.getItem(position).getContent())) {
                // Scrolling first lets the RecyclerView lay out that row, because
                // findViewHolderForAdapterPosition returns null for rows that are not laid out.
                list.scrollToPosition(position);
                TestSupport.idleFor(100);
                return list.findViewHolderForAdapterPosition(position).itemView;
            }
        }
        // Fails the test, rather than returning null, when no comment row has that text.
        throw new AssertionError("no comment " + content);
    }

    static PostAdapter openPostWithComments(MainActivity activity, long id, int rows) {
        PostAdapter adapter = PostsTest.openPost(activity, id);
        // rows counts every adapter item, including the four before the comments. For example, 6
        // means at least two comments have loaded.
        assertTrue(TestSupport.waitFor(() -> adapter.getItemCount() >= rows));
        return adapter;
    }

    static AlertDialog addCommentDialog(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.listView);
        list.scrollToPosition(2);
        TestSupport.idleFor(100);
        // The add_comment button is in the item at position 2; scrolling there first gives that
        // item a view holder.
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.add_comment).performClick();
        TestSupport.idleFor(100);
        // The dialog opened by the click is the latest one the dialog shadow recorded.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String field(Dialog dialog, int id) {
        // The fields are TextInputLayouts, so their text is read through the inner EditText.
        return ((TextInputLayout) dialog.findViewById(id)).getEditText().getText().toString();
    }

    static void type(Dialog dialog, int id, String text) {
        ((TextInputLayout) dialog.findViewById(id)).getEditText().setText(text);
    }

    static boolean shows(Activity activity, int text) {
        // Searches all texts in the window's view tree, so a message shown anywhere in it, such as
        // a snackbar, counts.
        return TestSupport.waitFor(() -> TestSupport.texts(activity.getWindow().getDecorView()).contains(activity.getString(text)));
    }

    @Test
    public void commentsListNewestFirstAndTheRepliesButtonOpensTheReplies() {
        MainActivity activity = PostsTest.start();
        PostAdapter adapter = openPostWithComments(activity, 1, 6);
        View first = commentRow(activity, adapter, "وصفة رائعة!");
        assertTrue(TestSupport.texts(first).contains("سارة"));
        first.findViewById(R.id.replys).performClick();
        TestSupport.idleFor(200);
        // The replies button replaces the post with a CommentFragment. It lists the replies but
        // not the parent comment.
        assertTrue(MainScreenTest.shown(activity) instanceof CommentFragment);
        RecyclerView replies = activity.findViewById(R.id.listView);
        assertTrue(TestSupport.waitFor(() -> TestSupport.texts(replies).contains("شكرًا لك")));
        assertFalse(TestSupport.texts(replies).contains("وصفة رائعة!"));
    }

    @Test
    public void aGuestMustFillBothFieldsAndTheCommentWaitsForApproval() {
        MainActivity activity = PostsTest.start();
        openPostWithComments(activity, 4, 3);
        AlertDialog dialog = addCommentDialog(activity);
        // With both fields empty, the positive button keeps the dialog open and marks the comment
        // field with empty_field.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.empty_field), ((TextInputLayout) dialog.findViewById(R.id.comment)).getError());
        type(dialog, R.id.comment, "لذيذ جدًا");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A comment without an author name is still refused, and the dialog stays open.
        assertTrue(dialog.isShowing());
        type(dialog, R.id.author, "منى");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(shows(activity, R.string.comment_added_and_need_approve));
        // The guest's name is saved under "user", and the next dialog fills the author field with
        // it.
        assertEquals("منى", TestSupport.loggedUser().getString("user", null));

        AlertDialog again = addCommentDialog(activity);
        assertEquals("منى", field(again, R.id.author));
    }

    @Test
    public void aSignedInUserCommentsUnderTheirOwnNameAndIsApproved() throws Exception {
        TestSupport.signIn("sara", "sara123");
        MainActivity activity = PostsTest.start();
        openPostWithComments(activity, 4, 3);
        AlertDialog dialog = addCommentDialog(activity);
        assertEquals("سارة", field(dialog, R.id.author));
        // When signed in, the author field holds the account's name and cannot be edited.
        assertFalse(dialog.findViewById(R.id.author).isEnabled());
        type(dialog, R.id.comment, "جربتها اليوم");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(shows(activity, R.string.comment_added));
        // The server lists the signed-in user's comment among approved comments, while a guest
        // comment waits for approval.
        assertTrue(TestSupport.request("https://api.calnelix.com/zaki-api/v1/posts/4/comments?filter[status]=approved", null).contains("جربتها اليوم"));
    }

    @Test
    public void optionsCopyReportWithAReasonAndDeleteOnlyTheAuthorsOwnComment() throws Exception {
        TestSupport.signIn("ahmad", "ahmad123");
        MainActivity activity = PostsTest.start();
        openPostWithComments(activity, 1, 5);
        AlertDialog add = addCommentDialog(activity);
        type(add, R.id.comment, "تعليق سيُحذف");
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shows(activity, R.string.comment_added);
        // The post is reopened to reload it. The new comment comes first at position 4, and the
        // row count rises to at least 7.
        PostAdapter adapter = openPostWithComments(activity, 1, 7);
        assertEquals("تعليق سيُحذف", adapter.getItem(4).getContent());

        commentRow(activity, adapter, "وصفة رائعة!").findViewById(R.id.other_options).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The delete item is hidden for another user's comment.
        assertEquals(View.GONE, sheet.findViewById(R.id.deleteCommentItem).getVisibility());
        sheet.findViewById(R.id.copyCommentItem).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("وصفة رائعة!", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        commentRow(activity, adapter, "وصفة رائعة!").findViewById(R.id.other_options).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.reportCommentItem).performClick();
        TestSupport.idleFor(100);
        AlertDialog report = (AlertDialog) ShadowDialog.getLatestDialog();
        // The reason "a b" is refused with the same empty_field error as an empty one, while
        // "spam" is accepted.
        type(report, R.id.reason, "a b");
        report.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idleFor(100);
        assertTrue(report.isShowing());
        assertEquals(activity.getString(R.string.empty_field), ((TextInputLayout) report.findViewById(R.id.reason)).getError());
        type(report, R.id.reason, "spam");
        report.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idleFor(100);
        assertFalse(report.isShowing());
        assertTrue(shows(activity, R.string.comment_reported));

        // The user's own comment shows the delete item. After deletion the older comments move up,
        // so position 4 holds the next comment.
        commentRow(activity, adapter, "تعليق سيُحذف").findViewById(R.id.other_options).performClick();
        Dialog own = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, own.findViewById(R.id.deleteCommentItem).getVisibility());
        own.findViewById(R.id.deleteCommentItem).performClick();
        assertTrue(shows(activity, R.string.comment_removed));
        assertEquals("كم دقيقة للطبخ؟", adapter.getItem(4).getContent());
        assertEquals("وصفة رائعة!", adapter.getItem(5).getContent());
        // The deleted comment is also gone from the server's list.
        assertFalse(TestSupport.request("https://api.calnelix.com/zaki-api/v1/posts/1/comments", null).contains("تعليق سيُحذف"));
    }

    static Set<Integer> commentIds(PostAdapter adapter) {
        Set<Integer> ids = new HashSet<>();
        for (int i = 0; i < adapter.getComments().getItemCount(); i++) {
            ids.add(adapter.getComments().getItem(i).getID());
        }
        return ids;
    }

    @Test
    public void aLongThreadPagesOnWithoutRepeatsAndIsOpenedAtItsCommentsOnce() throws Exception {
        TestSupport.signIn("zaki", "zaki123");
        // Adds 26 comments to post 2 through the request helper before the screen opens.
        for (int i = 1; i <= 26; i++) {
            TestSupport.request("https://www.bookapp.example/wp-api/wp/v2/comments", "{\"post\":2,\"content\":\"صفحة " + i + "\"}");
        }
        MainActivity activity = PostsTest.start();
        // The first load must reach the four leading rows plus 25 comments.
        PostAdapter adapter = openPostWithComments(activity, 2, 4 + 25);
        // a comment deleted from the first page does not bring that page back
        commentRow(activity, adapter, "صفحة 26").findViewById(R.id.other_options).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.deleteCommentItem).performClick();
        assertTrue(shows(activity, R.string.comment_removed));
        RecyclerView list = activity.findViewById(R.id.listView);
        // Scrolling to the last row makes the list load the next page of comments.
        list.scrollToPosition(adapter.getItemCount() - 1);
        assertTrue(TestSupport.waitFor(() -> adapter.getComments().getItemCount() >= 25));
        TestSupport.idleFor(200);
        // Exactly 25 comments with 25 distinct ids: no comment appears twice after the next page
        // loads.
        assertEquals(25, adapter.getComments().getItemCount());
        assertEquals(25, commentIds(adapter).size());

        // the post's author opens it from a notification at its comments, then reads on
        TestSupport.finishAll();
        TestSupport.signIn("sara", "sara123");
        MainActivity author = PostsTest.start();
        // Opens the notifications screen by handing the menu item straight to
        // onOptionsItemSelected, as a tap on it would.
        author.onOptionsItemSelected(MainScreenTest.menu(author).findItem(R.id.action_notifications));
        TestSupport.idleFor(100);
        RecyclerView notes = author.findViewById(R.id.listView);
        assertTrue(TestSupport.waitFor(() -> TestSupport.texts(notes).contains("كنافة بالجبن")));
        for (int i = 0; i < notes.getChildCount(); i++) {
            // Clicks only the first row that mentions the post, and stops there.
            if (TestSupport.texts(notes.getChildAt(i)).contains("كنافة بالجبن")) {
                notes.getChildAt(i).performClick();
                break;
            }
        }
        TestSupport.waitFor(() -> MainScreenTest.shown(author) instanceof PostFragment);
        RecyclerView thread = author.findViewById(R.id.listView);
        assertTrue(TestSupport.waitFor(() -> thread.getAdapter() != null && thread.getAdapter().getItemCount() >= 4 + 25));
        // The list's adapter is a footer wrapper, so the PostAdapter is taken from inside it.
        PostAdapter opened = (PostAdapter) ((FooterRecyclerViewAdapter) thread.getAdapter()).getWrappedAdapter();
        LinearLayoutManager manager = (LinearLayoutManager) thread.getLayoutManager();
        TestSupport.idleFor(200);
        // Opened from a notification, the list must show a comment row, at position 4 or later.
        assertTrue(manager.findLastVisibleItemPosition() >= 4);
        thread.scrollToPosition(opened.getItemCount() - 1);
        assertTrue(TestSupport.waitFor(() -> opened.getComments().getItemCount() >= 25));
        TestSupport.idleFor(200);
        // After the next page loads, the first visible row lies past the first comment, so the
        // list did not jump back to the top.
        assertTrue(manager.findFirstVisibleItemPosition() > 4);
    }

    @Test
    public void anImageCommentIsPickedUploadedAndPosted() throws Exception {
        TestSupport.signIn("zaki", "zaki123");
        MainActivity activity = PostsTest.start();
        openPostWithComments(activity, 5, 3);
        // the device's shared storage, where the app writes the image before its upload
        Environment.getExternalStorageDirectory().mkdirs();
        // A small 40×30 PNG is written to the cache directory to serve as the picked image.
        File picture = new File(activity.getCacheDir(), "dish.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF2E7D32);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        RecyclerView list = activity.findViewById(R.id.listView);
        View addImage = list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.add_image);
        assertEquals(View.VISIBLE, addImage.getVisibility());
        // Both storage permissions are granted, so the click goes straight to the picker without a
        // permission request.
        shadowOf(activity).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        addImage.performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());

        PostFragment post = (PostFragment) MainScreenTest.shown(activity);
        // Delivers the picked file to the fragment directly, with request code 3111, as if the
        // picker had returned it.
        post.onActivityResult(3111, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertTrue(shows(activity, R.string.comment_added));
        String comments = TestSupport.request("https://api.calnelix.com/zaki-api/v1/posts/5/comments", null);
        // The comment must contain the URL of the uploaded file, whose name ends in a number and
        // .jpeg.
        Matcher image = Pattern.compile("https://www.service.example/wp-content/uploads/upload-\\d+\\.jpeg").matcher(comments);
        assertTrue(comments, image.find());
        // the upload is served back as the JPEG the app made
        try (InputStream in = new URL(image.group()).openStream()) {
            byte[] jpeg = in.readAllBytes();
            // The first two bytes FF D8 are the JPEG start-of-image marker, which shows the PNG
            // was re-encoded as JPEG before upload.
            assertEquals((byte) 0xFF, jpeg[0]);
            assertEquals((byte) 0xD8, jpeg[1]);
        }
    }
}
