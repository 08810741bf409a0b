/*
 * Robolectric tests for work that runs outside the screens. They cover push messages turned into
 * notifications, device-token registration, the token-refresh job, sending the device token to the
 * signed-in user's profile, and the ad viewability trackers writing to the log. Work the app
 * receives off the main thread runs on a single worker thread through offMain. Meanwhile the test
 * thread keeps waiting, so network answers can still be delivered on the main thread. finish stops
 * the worker and closes all activities after each test.
 */
package com.calnelix.zaki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.preference.PreferenceManager;

import com.briletix.adfalcon.android.sdk.viewability.moat.NativeDisplayMoatTracker;
import com.briletix.adfalcon.android.sdk.viewability.moat.VideoMoatTracker;
import com.calnelix.zaki.gcm.GcmIntentService;
import com.calnelix.zaki.view.MainActivity;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackgroundTest {
    /**
     * JUnit builds a fresh instance for each test, so every test gets its own single-thread
     * executor.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @After
    public void finish() {
        // shutdownNow interrupts any work still running, so a hung job cannot leak into the next
        // test.
        worker.shutdownNow();
        TestSupport.finishAll();
    }

    /**
     * Runs work on a thread of its own, as the host does for messages and jobs, while the main
     * thread delivers the network answers; returns its result.
     */
    <T> T offMain(Callable<T> work) throws Exception {
        // The test thread only polls isDone through waitFor, so it stays free while the work runs
        // on the worker.
        Future<T> result = worker.submit(work);
        assertTrue(TestSupport.waitFor(result::isDone));
        // get() rethrows any exception the work threw, wrapped in ExecutionException, so a failure
        // inside the work fails the test.
        return result.get();
    }

    Notification deliver(Map<String, String> data) throws Exception {
        // A fresh service is built for each message, and create() runs its onCreate as the system
        // would.
        GcmIntentService service = Robolectric.buildService(GcmIntentService.class).create().get();
        // Snapshot of the notifications already posted, so the difference taken afterwards is
        // exactly what this message added.
        java.util.List<Notification> before = EditorTest.notifications();
        offMain(() -> {
            service.onMessageReceived(new RemoteMessage(data));
            return null;
        });
        // Copied so that removeAll works on a list this method owns.
        java.util.List<Notification> after = new java.util.ArrayList<>(EditorTest.notifications());
        after.removeAll(before);
        // Each message must post exactly one notification; none, or more than one, fails the test
        // here.
        assertEquals(1, after.size());
        return after.get(0);
    }

    @Test
    public void pushMessagesGiveThreeKindsOfNotificationAndATapOpensThePost() throws Exception {
        TestSupport.awaitServer();
        // The post link arrives URL-encoded. The assertions below require that the tap intent
        // carries it decoded.
        String link = "https%3A%2F%2Fapi.news.example%2Fapp-api%2Fv1%2Fposts%2F2";
        // A message with a loadable image gives a notification whose extras hold EXTRA_PICTURE and
        // the decoded message text.
        Notification picture = deliver(Map.of("post", link, "arMessage", "%D9%83%D9%86%D8%A7%D9%81%D8%A9", "image", "https://www.news.example/wp-content/uploads/kunafa.png"));
        assertEquals("كنافة", picture.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(picture.extras.containsKey(Notification.EXTRA_PICTURE));
        Intent tap = shadowOf(picture.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://api.news.example/app-api/v1/posts/2", tap.getStringExtra("post_link"));

        long started = System.currentTimeMillis();
        // Second kind: per the assertions, this image URL fails to load. The notification still
        // arrives within ten seconds, without a picture and in big-text style.
        Notification missingImage = deliver(Map.of("post", link, "arMessage", "x", "image", "https://www.news.example/wp-content/uploads/none.png"));
        assertTrue("a failed image does not hold the notification back", System.currentTimeMillis() - started < 10000);
        assertFalse(missingImage.extras.containsKey(Notification.EXTRA_PICTURE));
        assertEquals("x", missingImage.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        Notification text = deliver(Map.of("post", link, "arMessage", "%D9%86%D8%B5"));
        assertEquals("نص", text.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("https://api.news.example/app-api/v1/posts/2", shadowOf(text.contentIntent).getSavedIntent().getStringExtra("post_link"));

        // With no "post" key, the notification text is the fixed "test" and the tap intent carries
        // no post_link.
        Notification plain = deliver(Map.of("arMessage", "مرحبا"));
        assertEquals("test", plain.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(shadowOf(plain.contentIntent).getSavedIntent().getStringExtra("post_link"));
        // On Android 8 and later a notification must name a channel, and this test expects it to
        // be notification_received.
        assertEquals("notification_received", plain.getChannelId());
    }

    static int registrations(String probe) throws Exception {
        String reply = TestSupport.request("http://push-registration.example/registergcmclient?registrationId=" + probe + "&senderId=probe", null);
        // The reply holds a registration count. Stripping every non-digit turns a reply such as
        // "count 12" into 12.
        return Integer.parseInt(reply.replaceAll("\\D", ""));
    }

    @Test
    public void eachNewTokenIsRegisteredOnce() throws Exception {
        TestSupport.awaitServer();
        // The probe registers a unique id, so the returned count includes the probe itself.
        int before = registrations("probe-" + System.nanoTime());
        GcmIntentService service = Robolectric.buildService(GcmIntentService.class).create().get();
        String first = "token-a-" + System.nanoTime();
        service.onNewToken(first);
        assertTrue(TestSupport.waitFor(() -> first.equals(PreferenceManager.getDefaultSharedPreferences(service).getString("registered_token", null))));
        // Sending the same token again must not register it again. idleFor gives any stray request
        // time to land before the count is taken.
        service.onNewToken(first);
        TestSupport.idleFor(1000);
        // a rotated token reaches the server too
        String second = "token-b-" + System.nanoTime();
        service.onNewToken(second);
        assertTrue(TestSupport.waitFor(() -> second.equals(PreferenceManager.getDefaultSharedPreferences(service).getString("registered_token", null))));
        // The total must rise by exactly 3: two distinct tokens plus the closing probe. A second
        // registration of the first token would make it 4.
        assertEquals(before + 3, registrations("probe-" + System.nanoTime()));
    }

    Job.Result runRefresh(long expiresMs, String token) throws Exception {
        PersistableBundleCompat extras = new PersistableBundleCompat();
        extras.putLong("token_expires", expiresMs);
        extras.putString("jwt_token", token);
        // Schedules a real job request so JobManager returns a stored JobRequest for the id. The
        // execution window of 1 to 60000 ms is there so the builder accepts it.
        int id = new JobRequest.Builder("refresh_token_tag").setExecutionWindow(1, 60000).setExtras(extras).build().schedule();
        JobRequest request = JobManager.instance().getJobRequest(id);
        // Runs the job directly through JobProxy.Common instead of waiting for the scheduler. It
        // runs on the worker thread, as real job work would, and its Result is returned.
        return offMain(() -> new JobProxy.Common(RuntimeEnvironment.getApplication(), new JobCat("test"), id).executeJobRequest(request, null));
    }

    @Test
    public void theRefreshJobRenewsTheTokenOnlyNearItsExpiry() throws Exception {
        TestSupport.signIn("sara", "sara123");
        String token = TestSupport.loggedUser().getString("jwt_token", null);
        // Clears the stored token and user, so any value seen afterwards was written by the job.
        TestSupport.loggedUser().edit().remove("jwt_token").remove("authorized_user").commit();

        long day = TimeUnit.DAYS.toMillis(1);
        // With six days left the job succeeds but does not refresh, so nothing is written back.
        assertEquals(Job.Result.SUCCESS, runRefresh(System.currentTimeMillis() + 6 * day, token));
        assertNull(TestSupport.loggedUser().getString("jwt_token", null));

        // With four days left the job renews the token. The new token has three dot-separated
        // parts, and the saved expiry lies more than six days ahead.
        assertEquals(Job.Result.SUCCESS, runRefresh(System.currentTimeMillis() + 4 * day, token));
        assertEquals(3, TestSupport.loggedUser().getString("jwt_token", "").split("\\.").length);
        assertTrue(TestSupport.loggedUser().getString("authorized_user", "").contains("\"name\":\"سارة\""));
        assertTrue(TestSupport.loggedUser().getLong("token_expires", 0) > System.currentTimeMillis() + 6 * day);

        long started = System.currentTimeMillis();
        // With one day left and an invalid token the refresh is refused, and the job reports
        // FAILURE within fifteen seconds.
        assertEquals(Job.Result.FAILURE, runRefresh(System.currentTimeMillis() + day, "not-a-token"));
        assertTrue("a refused refresh ends at once", System.currentTimeMillis() - started < 15000);
    }

    @Test
    public void theDeviceTokenGoesToTheSignedInUsersProfile() throws Exception {
        TestSupport.signIn("ahmad", "ahmad123");
        TestSupport.launch(MainActivity.class, TestSupport.launcherIntent());
        // Launching the main screen while signed in sends the device token. The token_sent flag is
        // awaited before the server is checked.
        assertTrue(TestSupport.waitFor(() -> TestSupport.loggedUser().getBoolean("token_sent", false)));
        String user = TestSupport.request("https://api.calnelix.com/zaki-api/v1/users/3", null);
        assertTrue(user, user.contains("\"url\":\"http://" + com.google.firebase.iid.FirebaseInstanceId.getInstance().getToken() + "."));
    }

    @Test
    public void theViewabilityTrackersPassTheAdAndItsEventsToMoat() throws Exception {
        // the README's example
        View adView = new View(RuntimeEnvironment.getApplication());
        // Plain views stand in as the ad and the player surface; the trackers only receive them
        // and print them in their log lines.
        View playerView = new View(RuntimeEnvironment.getApplication());
        // Registers a 30-second media file with the shadow player, so prepare() succeeds and
        // seekTo has a duration to move within.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("ad.mp4"), new ShadowMediaPlayer.MediaInfo(30000, 0));
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setDataSource("ad.mp4");
        mediaPlayer.prepare();
        HashMap<String, String> params = new HashMap<>();
        params.put("level1", "advertiser");

        NativeDisplayMoatTracker display = new NativeDisplayMoatTracker();
        display.prepareTracking();
        display.setParams(params);
        display.startTracking(adView);
        display.reportClick();
        display.stopTracking();

        VideoMoatTracker video = new VideoMoatTracker();
        // The video tracker gets the same params and the 30000 ms duration, and both appear in its
        // track log line.
        video.startTracking(params, 30000, playerView, mediaPlayer);
        video.reportStart();
        // 7500 ms is a quarter of 30000, so the first-quartile event is logged at that position.
        mediaPlayer.seekTo(7500);
        TestSupport.idleFor(100);
        video.reportFirstQuartile();
        video.stopTracking();

        // Collects the messages logged under the "Moat" tag. The assertions below fix the exact
        // format of each tracker event.
        List<String> moat = ShadowLog.getLogsForTag("Moat").stream().map(log -> log.msg).collect(Collectors.toList());
        assertTrue(moat.toString(), moat.contains("native display start " + adView + " {level1=advertiser}"));
        assertTrue(moat.toString(), moat.contains("native display CLICK"));
        assertTrue(moat.toString(), moat.contains("video <MOAT_NATIVE_VIDEO_PARTNER_CODE> track {level1=advertiser} duration 30000"));
        assertTrue(moat.toString(), moat.contains("video AD_EVT_START at 0"));
        assertTrue(moat.toString(), moat.contains("video AD_EVT_FIRST_QUARTILE at 7500"));
        assertTrue(moat.contains("video stop"));
    }
}
