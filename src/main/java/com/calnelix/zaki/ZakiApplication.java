/*
 * Application subclass that sets up process-wide services once in onCreate: the job manager, the
 * notification channel, a Volley request queue, a disk image cache, the platform HTTP response
 * cache and the Google Analytics tracker. Other code reaches the queue and the analytics objects
 * through this instance's getters. The tracker and the Firebase instance are each created lazily
 * under the instance lock, so only one of each exists. createScreen reports a screen view to both
 * analytics services, while createEvent reports to Google Analytics only.
 */
package com.calnelix.zaki;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.multidex.MultiDexApplication;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.evernote.android.job.JobManager;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.calnelix.zaki.network.ImageCacheManager;

import java.io.File;

public class ZakiApplication extends MultiDexApplication {
    // volley
    private RequestQueue mRequestQueue;
    // disk cache
    private static int DISK_IMAGECACHE_SIZE = 1024 * 1024 * 10;
    /**
     * Together with the 10 MiB limit above (1024 * 1024 * 10 = 10,485,760 bytes), cached images
     * are written as JPEG at quality 50.
     */
    private static Bitmap.CompressFormat DISK_IMAGECACHE_COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;
    private static int DISK_IMAGECACHE_QUALITY = 50;
    // android analytics
    private Tracker tracker;
    // firebase analytics
    private FirebaseAnalytics mFirebaseAnalytics;

    public void onCreate() {
        super.onCreate();
        // Create a JobManager instance
        JobManager.create(this);
        // the channel of the push notifications
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only from API 26 (O), and notifications posted to the id
            // notification_received there need this channel; repeating the call on later launches
            // keeps the existing channel.
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    "notification_received", getString(R.string.notification_title), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // initialize volley request queue
        mRequestQueue = Volley.newRequestQueue(this);
        // initialize image cache
        ImageCacheManager.getInstance().init(this, this.getPackageCodePath(), DISK_IMAGECACHE_SIZE,
                DISK_IMAGECACHE_COMPRESS_FORMAT, DISK_IMAGECACHE_QUALITY, ImageCacheManager.CacheType.DISK);

        // android's http cache
        try {
            File httpCacheDir = new File(this.getCacheDir(), "http");
            long httpCacheSize = 10 * 1024 * 1024; // 10 MiB
            // The class is looked up by reflection, so the code runs where HttpResponseCache is
            // missing; any failure is swallowed and the app runs without an HTTP cache.
            Class.forName("android.net.http.HttpResponseCache")
                    .getMethod("install", File.class, long.class)
                    .invoke(null, httpCacheDir, httpCacheSize);
        } catch (Exception httpResponseCacheNotAvailable) {

        }

        Tracker t = getTracker();
        t.enableAdvertisingIdCollection(true);
        t.enableExceptionReporting(false);
    }

    public void onLowMemory() {
        super.onLowMemory();
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    /**
     * Synchronized so that concurrent first calls create only one Tracker.
     */
    synchronized public Tracker getTracker() {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            this.tracker = analytics.newTracker(com.calnelix.common.R.xml.global_tracker);
        }
        return tracker;
    }

    public void createScreen(String name, Activity activity) {
        Tracker t = getTracker();
        t.setScreenName(name);
        t.send(new HitBuilders.AppViewBuilder().build());
        getmFirebaseAnalytics().setCurrentScreen(activity, name, null);
    }

    public void createEvent(String name, String category, String action, String label) {
        Tracker t = getTracker();

        HitBuilders.EventBuilder event = new HitBuilders.EventBuilder();
        event.setCategory(category);
        event.setAction(action);
        event.setLabel(label);
        t.send(event.build());
    }

    synchronized public FirebaseAnalytics getmFirebaseAnalytics() {
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }
        return mFirebaseAnalytics;
    }

}
