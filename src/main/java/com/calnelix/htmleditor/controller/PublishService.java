/*
 * Publishes a saved recipe draft to a blog server in the background. The draft's JSON becomes a
 * Recipe; its featured image and then each extra image are re-encoded and uploaded, and a post
 * whose HTML content refers to the uploaded media is sent last. An UploadProgress travels in the
 * intent and records each media item as it is uploaded, so a later attempt skips uploads that
 * already succeeded. On a failure, a notification with a retry action re-sends the intent with the
 * current progress and updates the stored draft. On success, a completion notification is shown
 * and the draft is deleted from the database.
 */
package com.calnelix.htmleditor.controller;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.calnelix.htmleditor.R;
import com.calnelix.htmleditor.model.Recipe;
import com.calnelix.htmleditor.model.UploadProgress;
import com.calnelix.htmleditor.util.RecipeHTMLUtil;
import com.calnelix.model.Category;
import com.calnelix.model.Post;
import com.calnelix.model.media.Media;
import com.calnelix.model.orm.DraftPost;
import com.calnelix.zaki.ZakiApplication;
import com.calnelix.zaki.database.DatabaseHelper;
import com.calnelix.zaki.network.CategorySerializer;
import com.calnelix.zaki.network.ServiceGenerator;
import com.calnelix.zaki.network.rest.MediaClient;
import com.calnelix.zaki.util.HandleErrorsUtility;
import com.calnelix.zaki.util.VolleyErrorHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class PublishService extends IntentService {

    /**
     * Starts this service to perform action Foo with the given parameters. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startPublishing(Context context, DraftPost draftPost) {
        // A fresh UploadProgress has no media, so the first attempt uploads every image before
        // sending the post.
        Intent intent = new Intent(context, PublishService.class);
        intent.setAction("com.calnelix.htmleditor.controller.action.FOO");
        intent.putExtra("com.calnelix.htmleditor.controller.extra.PARAM1", draftPost);
        intent.putExtra("com.calnelix.htmleditor.controller.extra.PARAM2",new UploadProgress());
        context.startService(intent);
    }

    public PublishService() {
        super("PublishService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents and intents with any other action do nothing; IntentService runs each
        // accepted intent on its single worker thread, one after another.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.calnelix.htmleditor.controller.action.FOO".equals(action)) {
                final DraftPost draftPost = (DraftPost) intent.getSerializableExtra("com.calnelix.htmleditor.controller.extra.PARAM1");

                final UploadProgress uploadProgress = (UploadProgress) intent.getSerializableExtra("com.calnelix.htmleditor.controller.extra.PARAM2");
                handleActionPush(draftPost, uploadProgress);
            }
        }
    }

    /**
     * Handle action Foo in the provided background thread with the provided
     * parameters.
     */
    private void handleActionPush(DraftPost draftPost, UploadProgress uploadProgress) {
        // Clears this app's earlier notifications, such as a previous retry prompt, before a new
        // attempt posts its own.
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        // Notification channels exist only from API 26, and both the progress and the result
        // notifications use this channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel("recipe_saved",
                    getString(R.string.my_app_name), NotificationManager.IMPORTANCE_LOW));
        }

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, "recipe_saved")
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(getResources().getString(R.string.notification_title))
                        .setContentText(getString(R.string.recipe_uploading))
                        .setOngoing(true);
        Intent resultIntent = new Intent("com.calnelix.main");
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // A random request code in 0..9999 gives each PendingIntent its own identity.
        int randomInt = (int) (Math.random() * 10000);
        PendingIntent pIntent = PendingIntent.getActivity(this, randomInt, resultIntent, 0);


        mBuilder.setContentIntent(pIntent);
        // The service runs in the foreground with this ongoing notification before the long,
        // blocking uploads begin.
        startForeground(5816, mBuilder.build());
        addDraftPost(draftPost, uploadProgress);
    }


    private void addDraftPost(DraftPost draftPost, UploadProgress uploadProgress) {
        Gson gson = new Gson();
        final Recipe recipeToUpload = gson.fromJson(draftPost.getPostAsJSON(), Recipe.class);
        // An empty string is used when no token is stored; it is still sent as the bearer
        // credential.
        final String token = getSharedPreferences("LOGGED_USER", MODE_PRIVATE).getString("jwt_token", "");
        // No featured media yet means nothing was uploaded, so the order is featured image, extra
        // images, then the post. Each failure hands its message to retry and stops, leaving the
        // progress holding whatever already succeeded.
        if (uploadProgress.getMedia() == null) {
            try {
                uploadProgress.setMedia(addImage(token, recipeToUpload.getImageURL()));
            } catch (PublishException e) {
                e.printStackTrace();
                retry(draftPost, e, uploadProgress);
                return;
            }

            //add more images

            try {
                addMoreImages(recipeToUpload, token, uploadProgress);
                addRecipe(recipeToUpload, uploadProgress.getMedia(), uploadProgress.getMedias(), token, uploadProgress, draftPost);
            } catch (PublishException e) {
                e.printStackTrace();
                retry(draftPost, e, uploadProgress);
                return;
            }

        } else {
            // The featured image is done; fewer uploaded extras than the recipe lists means extras
            // are still pending. For example, 3 extra images with 1 uploaded resumes at index 1;
            // equal counts go straight to the post.
            if (uploadProgress.getMedias().size() != recipeToUpload.getMoreImages().size()) {
                try {
                    addMoreImages(recipeToUpload, token, uploadProgress);
                    addRecipe(recipeToUpload, uploadProgress.getMedia(), uploadProgress.getMedias(), token, uploadProgress, draftPost);
                } catch (PublishException e) {
                    e.printStackTrace();
                    retry(draftPost, e, uploadProgress);
                }
            } else {
                try {
                    addRecipe(recipeToUpload, uploadProgress.getMedia(), uploadProgress.getMedias(), token, uploadProgress, draftPost);
                } catch (PublishException e) {
                    e.printStackTrace();
                    retry(draftPost, e, uploadProgress);
                }
            }
        }

    }

    /**
     * Passes the exception's user-readable message on as the notification text.
     */
    private void retry(DraftPost draftPost, PublishException e, UploadProgress uploadProgress) {
        retry(draftPost, e.getMessage(), uploadProgress);
    }

    private void addMoreImages(Recipe recipeToUpload, String token, UploadProgress uploadProgress) throws PublishException {
        // Starting at the number already uploaded skips finished images. Each result is appended
        // as soon as it succeeds, so if image 2 of 3 fails, image 1 stays recorded for the next
        // attempt.
        for (int i = uploadProgress.getMedias().size(); i < recipeToUpload.getMoreImages().size(); ++i) {
            uploadProgress.getMedias().add(addImage(token, recipeToUpload.getMoreImages().get(i)));
        }
    }

    /**
     * Re-encodes the image as JPEG at quality 20 into a file with a random name in external
     * storage, then uploads and deletes that file. The result is the server's Media record.
     * Failures become PublishException carrying a message the user can read.
     */
    private Media addImage(String token, String imagePath) throws PublishException {
        // The temporary file sits at the root of external storage, named by a random number from 0
        // to 9999.
        String storageFolder = Environment.getExternalStorageDirectory().toString();
        int randomInt = (int) (Math.random() * 10000);
        File imageFile = new File(storageFolder + "/" + randomInt + ".jpeg");
        OutputStream fOut = null;
        Bitmap bitmap;
        try {
            FirebaseCrashlytics.getInstance().log("image url =" + imagePath);

            fOut = new FileOutputStream(imageFile);
            // decodeFile returns null when the path cannot be decoded as an image; the empty
            // temporary file is then deleted and a generic error is thrown.
            bitmap = BitmapFactory.decodeFile(imagePath);
            if (bitmap != null) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 20, fOut);
                fOut.flush();
                bitmap.recycle();

            } else {
                Exception e = new Exception("Can not decode image");
                FirebaseCrashlytics.getInstance().recordException(e);
                imageFile.delete();
                // PublishException is not an IOException, so it escapes the catch below; the
                // finally block still closes the stream.
                throw new PublishException(getString(R.string.generic_error), e);
            }
        } catch (IOException e) {

            HandleErrorsUtility.reportToAnalytics(getApplication(), e);
            throw new PublishException(getString(R.string.generic_error), e);

        } finally {
            try {
                if (fOut != null) fOut.close();
            } catch (IOException e) {

                HandleErrorsUtility.reportToAnalytics(getApplication(), e);
            }
        }


        // The upload reads the compressed temporary file, so the stream must be flushed and closed
        // first, as done above.
        final RequestBody requestFile =
                RequestBody.create(MediaType.parse("image/jpeg"),
                        imageFile
                );

        MediaClient mediaClient = ServiceGenerator.createService(MediaClient.class, token);
        Call<Media> call = mediaClient.upload(requestFile);

        try {

            // execute() is synchronous and blocks this worker thread until the server answers or
            // the connection fails.
            Response<Media> response = call.execute();
            // Retrofit leaves errorBody null for successful responses, so only then is the parsed
            // Media returned.
            if (response.errorBody() == null) {
                Gson gson = new Gson();
                Media media = response.body();
                Log.d("media", gson.toJson(media, Media.class));
                return media;

            } else {
                try {
                    // The server's error JSON supplies the user-facing text through its "message"
                    // field. A body that is not JSON, or lacks that field, falls back to the
                    // generic error.
                    String json = response.errorBody().string();
                    Log.d("requestCode", json);
                    JSONObject object = new JSONObject(json);
                    String message = object.getString("message");
                    // This exception matches none of the catches below, so it propagates with the
                    // server's message intact.
                    throw new PublishException(message);
                } catch (JSONException | IOException e) {

                    HandleErrorsUtility.reportToAnalytics(getApplication(), e);
                    throw new PublishException(getString(R.string.generic_error), e);
                } catch (NullPointerException e) {

                    HandleErrorsUtility.reportToAnalytics(getApplication(), e);
                    throw new PublishException(getString(R.string.generic_error), e);
                }

            }

        } catch (IOException e) {


            HandleErrorsUtility.reportToAnalytics(getApplication(), e);
            throw new PublishException(getString(R.string.generic_error), e);

        } finally {
            // Runs after the response is read on every path, so no temporary image is left behind.
            imageFile.delete();
        }
    }

    private void addRecipe(Recipe recipe, Media uploadedMedia,
                           final List<Media> uploadedMoreImages,
                           final String token,
                           final UploadProgress uploadProgress, final DraftPost draftPost) throws PublishException {
        final Post post = new Post();
        post.setTitle(recipe.getName());

        // The rendered guid of each uploaded media item is its public URL.
        String featuredImageURL = uploadedMedia.getGuid().getRendered();
        final List<String> moreImagesURL = new ArrayList<>();
        for (Media media : uploadedMoreImages) {
            moreImagesURL.add(media.getGuid().getRendered());
        }

        // The HTML body is built from the recipe together with the uploaded featured and extra
        // media.
        post.setContent(RecipeHTMLUtil.getRecipeAsHTML(recipe, uploadedMedia, uploadProgress.getMedias(), this));

        // The server expects the featured media id as an int, so the Long id is narrowed.
        post.setFeatured_media(uploadedMedia.getId().intValue());

        // The post carries exactly one category, the recipe's own.
        ArrayList<Category> categories = new ArrayList<>();
        categories.add(recipe.getCategory());


        post.setCategory(categories);

        // The future serves as both the success and the error listener, so get() below blocks
        // until Volley finishes the request either way.
        RequestFuture<String> future = RequestFuture.newFuture();

        StringRequest postRequest = new StringRequest(Request.Method.POST, "https://www.recipe-blog.example/wp-api/wp/v2/posts",
                future, future
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + token);

                return headers;
            }

            @Override
            public byte[] getBody() {

                // Categories need the custom serializer to take the shape the posts endpoint
                // expects.
                GsonBuilder gsonBuilder = new GsonBuilder();
                gsonBuilder.registerTypeAdapter(Category.class, new CategorySerializer());
                Gson gson = gsonBuilder.create();
                String postJson = gson.toJson(post);
                Log.d("post", postJson);
                // Android's default charset is UTF-8, which matches the declared content type.
                return postJson.getBytes();
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

        };
        // One try of up to 6 minutes: a post sent again would be created again.
        postRequest.setRetryPolicy
                (new DefaultRetryPolicy(360000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The tag lets queued requests be cancelled as a group through the queue's cancelAll.
        postRequest.setTag("zaki");
        // A POST that creates content must not be answered from cache.
        postRequest.setShouldCache(false);

        ((ZakiApplication) getApplication()).getRequestQueue().add(postRequest);
        try {

            // get() has no timeout of its own, so the wait ends only when the request policy's
            // timeout fires or a response arrives.
            String result = future.get();
            JsonParser parser = new JsonParser();
            // Parsing only checks that the reply is JSON; malformed text raises
            // JsonParseException, which is reported as a generic error.
            parser.parse(result);
            Log.d("post", result);

            // The success notification and draft deletion happen only after a reply that parsed
            // cleanly.
            notificationSentSuccessfully(draftPost);
        } catch (InterruptedException e) {

            throw new PublishException(getString(R.string.generic_error), e);
        } catch (ExecutionException e) {
            // Volley failures arrive wrapped in ExecutionException, and VolleyErrorHandler turns
            // them into a readable message.
            if (e.getCause() instanceof VolleyError) {
                throw new PublishException(VolleyErrorHandler.getMessage((VolleyError) e.getCause(), this), e);
            } else {
                throw new PublishException(getString(R.string.generic_error), e);
            }
        } catch (JsonParseException e) {

            throw new PublishException(getString(R.string.generic_error), e);
        }
    }


    private void notificationSentSuccessfully(DraftPost draftPost) {
        Intent resultIntent = new Intent("com.calnelix.main");
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        int randomInt = (int) (Math.random() * 10000);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, randomInt, resultIntent, 0);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, "recipe_saved")
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(getResources().getString(R.string.notification_title))
                        .setContentText(getString(R.string.recipe_uploaded))
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The random id posts a separate notification, so it does not replace the ongoing progress
        // notification.
        notificationManager.notify(randomInt, mBuilder.build());
        // With false, the foreground notification stays on screen when the service leaves
        // foreground state.
        stopForeground(false);
        try {
            // The draft is deleted only after the post was accepted. A database failure is
            // reported but does not undo the success.
            DatabaseHelper.getDraftPostDao(this).delete(draftPost);
        } catch (SQLException e) {

            HandleErrorsUtility.reportToAnalytics(getApplication(), e);
        }
    }


    private void retry(DraftPost draftPost, String message, UploadProgress uploadProgress) {

        Intent retryIntent = new Intent(this, PublishService.class);
        retryIntent.setAction("com.calnelix.htmleditor.controller.action.FOO");
        retryIntent.putExtra("com.calnelix.htmleditor.controller.extra.PARAM1", draftPost);
        // The current progress goes with the intent, so the next run resumes after the uploads
        // already recorded.
        retryIntent.putExtra("com.calnelix.htmleditor.controller.extra.PARAM2", uploadProgress);

        int randomInt = (int) (Math.random() * 10000);
        // getService delivers the retry intent straight back to onHandleIntent, with no activity
        // in between.
        PendingIntent pendingIntent = PendingIntent.getService(this, randomInt, retryIntent, 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, "recipe_saved")
                        .setOngoing(true)
                        .setSmallIcon(R.drawable.ic_notification)
                        .addAction(new NotificationCompat.Action(0, getString(R.string.retry), pendingIntent))
                        .setContentTitle(getResources().getString(R.string.notification_title))
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        notificationManager.notify(randomInt, mBuilder.build());
        try {
            // Persists the draft so it survives even if the user never taps retry.
            DatabaseHelper.getDraftPostDao(this).update(draftPost);
        } catch (SQLException e) {
            HandleErrorsUtility.reportToAnalytics(getApplication(), e);

        }

    }

    /**
     * Its message is always meant for the user, because retry shows it as the notification text.
     */
    public class PublishException extends Exception {
        public PublishException(String message, Exception e) {
            super(message, e);
        }

        public PublishException(String errorMessage) {
            super(errorMessage);
        }

    }
}
