/*
 * Turns incoming Firebase data messages into notifications that open MainActivity, and reports new
 * messaging tokens to a registration server. sendNotification picks a layout from the data keys
 * present: "post", "arMessage" and "image" give a picture notification with a text fallback,
 * "post" and "arMessage" give a text one, and anything else gives a plain fallback. The image
 * download and the token registration both go through the Volley RequestQueue held by
 * ZakiApplication. onNewToken checks a token stored under "registered_token" in default
 * SharedPreferences so the same token is not sent twice.
 */
package com.calnelix.zaki.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ImageView;

import androidx.core.app.NotificationCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.calnelix.zaki.R;
import com.calnelix.zaki.ZakiApplication;
import com.calnelix.zaki.util.GCMUtil;
import com.calnelix.zaki.view.MainActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class GcmIntentService extends FirebaseMessagingService {

    /**
     * Looked up again on every message, so it carries no state from one notification to the next.
     */
    private NotificationManager mNotificationManager;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            sendNotification(remoteMessage);
        } catch (UnsupportedEncodingException e) {
            // onMessageReceived cannot throw checked exceptions, so a decoding error for an
            // unsupported charset name is rethrown unchecked; UTF-8 is always supported, so this
            // path is not reached in practice.
            throw new RuntimeException(e);
        }
    }

    private void sendNotification(final RemoteMessage remoteMessage) throws UnsupportedEncodingException {
        // A value from 0 to 9999, used as both the notification id and the PendingIntent request
        // code. A fresh id usually keeps a new notification from replacing an earlier one. The
        // distinct request code also keeps PendingIntents, whose equality ignores extras, from
        // reusing an older "post_link". Ids can still collide.
        int id = (int) (Math.random() * 10000);
        Log.d("message", remoteMessage.getData().toString());
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(this, MainActivity.class);

        if (remoteMessage.getData().get("post") != null && remoteMessage.getData().get("arMessage") != null && remoteMessage.getData().get("image") != null) {
            // The "post" value arrives URL-encoded, for example "a%2Fb" decodes to "a/b", and is
            // handed to MainActivity as the "post_link" extra.
            String link = URLDecoder.decode(remoteMessage.getData().get("post"), "UTF-8");
            notificationIntent.putExtra("post_link", link);
            PendingIntent intent = PendingIntent.getActivity(this, id, notificationIntent, 0);

            String message = remoteMessage.getData().get("arMessage");
            message = URLDecoder.decode(message, "UTF-8");

            // Only the file name part of the image URL is encoded
            String imageUrl = remoteMessage.getData().get("image");
            // Example: "a/b/my pic.jpg" becomes "a/b/my%20pic.jpg"; everything up to the last
            // slash is kept as is.
            imageUrl = imageUrl.substring(0, imageUrl.lastIndexOf("/") + 1) + URLEncoder.encode(imageUrl.substring(imageUrl.lastIndexOf("/") + 1), "utf-8").replace("+", "%20");

            RequestFuture<Bitmap> requestFuture = RequestFuture.newFuture();
            // Width and height 0 ask Volley for the full-size image; RGB_565 uses two bytes per
            // pixel, half of ARGB_8888.
            // The future hears errors too, so a failed image ends the wait at once.
            ImageRequest imageRequest = new ImageRequest(imageUrl, requestFuture , 0, 0, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.RGB_565, requestFuture);

            ZakiApplication zakiApplication = (ZakiApplication) getApplication();
            RequestQueue requestQueue = zakiApplication.getRequestQueue();
            requestQueue.add(imageRequest);
            Bitmap bitmap = null;
            NotificationCompat.Style notificationStyle = null;
            try {
                // Blocks for at most 30 seconds. FirebaseMessagingService calls onMessageReceived
                // off the main thread, while Volley delivers results on the main thread, so this
                // wait does not block its own result.
                bitmap = requestFuture.get(30, TimeUnit.SECONDS);
                NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                bigPictureStyle.setSummaryText(message);
                bigPictureStyle.bigPicture(bitmap);

                notificationStyle = bigPictureStyle;
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.bigText(message);

                notificationStyle = bigTextStyle;
            }

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this, "notification_received");
            mBuilder.setSmallIcon(R.drawable.place_holder);
            mBuilder.setContentTitle(this.getResources().getString(R.string.notification_title));
            mBuilder.setStyle(notificationStyle);
            mBuilder.setContentText(message);
            // Tapping the notification fires the content intent and dismisses it.
            mBuilder.setAutoCancel(true);
            mBuilder.setContentIntent(intent);
            mNotificationManager.notify(id, mBuilder.build());
        } else if(remoteMessage.getData().get("post") != null && remoteMessage.getData().get("arMessage") != null){
            String link = URLDecoder.decode(remoteMessage.getData().get("post"), "UTF-8");
            notificationIntent.putExtra("post_link", link);
            PendingIntent intent = PendingIntent.getActivity(this, id, notificationIntent, 0);

            String message = remoteMessage.getData().get("arMessage");
            message = URLDecoder.decode(message, "UTF-8");

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this, "notification_received");
            mBuilder.setSmallIcon(R.drawable.place_holder);
            mBuilder.setContentTitle(this.getResources().getString(R.string.notification_title));
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(message);

            mBuilder.setStyle(bigTextStyle);
            mBuilder.setContentText(message);
            mBuilder.setAutoCancel(true);
            mBuilder.setContentIntent(intent);
            mNotificationManager.notify(id, mBuilder.build());
        } else {
            PendingIntent intent = PendingIntent.getActivity(this, id, notificationIntent, 0);

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this, "notification_received");
            mBuilder.setSmallIcon(R.drawable.notification_icon);
            mBuilder.setContentTitle(this.getResources().getString(R.string.notification_title));
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(remoteMessage.getData().get("arMessage") + " " + remoteMessage.getData().get("post"));

            mBuilder.setStyle(bigTextStyle);
            mBuilder.setContentText("test");
            mBuilder.setAutoCancel(true);
            mBuilder.setContentIntent(intent);
            mNotificationManager.notify(id, mBuilder.build());
        }
    }

    @Override
    public void onNewToken(String registrationID) {
        super.onNewToken(registrationID);

        Response.Listener<String> responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // The registered token is kept only after the server answers, so a failed
                // registration is retried on the next token.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(GcmIntentService.this).edit();
                editor.putString("registered_token", registrationID);
                editor.apply();
            }
        };

        // Failures that remain after all retries are dropped silently.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };

        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // A missing stored token reads as null and compares unequal, so the first non-empty
            // token is sent.
            boolean registered = registrationID.equals(preferences.getString("registered_token", null));
            // Registers each token once; a rotated token differs from the kept one and is sent.
            if(!registrationID.isEmpty() && !registered) {
                // The token and the sender id are appended to the query without URL encoding.
                StringRequest request = new StringRequest("http://push-registration.example/registergcmclient" + "?registrationId=" + registrationID + "&senderId=" + GCMUtil.SENDER_ID, responseListener, errorListener);
                // The first timeout is 2500 ms, with up to 10 retries. With the default backoff
                // multiplier the timeout doubles on each retry: 2500, 5000, 10000 ms and so on.
                request.setRetryPolicy(new DefaultRetryPolicy(2500, 10, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                ((ZakiApplication) getApplication()).getRequestQueue().add(request);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
