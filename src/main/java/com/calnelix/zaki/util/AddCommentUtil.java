/*
 * Builds a comment dialog, checks its fields and posts the new comment as JSON through the
 * application's Volley queue. getAlertDialog fills in and locks the author field from the
 * "LOGGED_USER" preferences. On save it builds a NewComment and hands it to addComment, which
 * attaches a bearer token when one is stored. AddComment turns a success reply into a snackbar
 * that depends on the approval status. AddCommentError and unparseable replies go through
 * HandleErrorsUtility with a retry action that calls addComment again with the same NewComment
 * object.
 */
package com.calnelix.zaki.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.calnelix.model.NewComment;
import com.calnelix.model.User;
import com.calnelix.model.v2.Comment;
import com.calnelix.zaki.R;
import com.calnelix.zaki.ZakiApplication;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AddCommentUtil {

    /**
     * Volley calls getBody and getHeaders when it sends the request, not here, so the JWT is read
     * from preferences at send time and a retry serializes the same NewComment again.
     */
    public static void addComment(NewComment comment,Activity activity){
        Response.Listener<String> addCommentListener = new AddComment(comment,activity);
        Response.ErrorListener addCommentError = new AddCommentError(comment,activity);
        Request<String> request = new StringRequest(Request.Method.POST, "https://www.bookapp.example/wp-api/wp/v2/comments", addCommentListener, addCommentError) {
            @Override
            public byte[] getBody() {
                Gson gson = new Gson();
                String jsonComment = gson.toJson(comment);
                Log.d("title",jsonComment);
                return jsonComment.getBytes();

            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Without a stored token no headers are sent, so the comment goes out anonymously
                // and relies on the author name and URL set in getAlertDialog.
                SharedPreferences settings = activity.getSharedPreferences("LOGGED_USER", Context.MODE_PRIVATE);
                String jwt_token = settings.getString("jwt_token", null);
                if(jwt_token != null) {
                    Map<String,String> headers = new HashMap<String, String>();
                    headers.put("Authorization", "Bearer " + jwt_token);
                    return headers;
                }
                return Collections.<String, String>emptyMap();

            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        // The reply is kept out of Volley's cache.
        request.setShouldCache(false);
        // One attempt of up to 360000 ms, so a slow server never receives the same comment twice.
        request.setRetryPolicy( new DefaultRetryPolicy( 360000, 0, 1f) );
        // The tag lets all requests marked "zaki" be cancelled together through the queue's
        // cancelAll(tag).
        request.setTag("zaki");
        ((ZakiApplication) activity.getApplication()).getRequestQueue().add(request);
    }


    /**
     * Returns the dialog created but not shown, so the caller must call show(); id becomes the
     * comment's post and parentCommentDBId its parent.
     */
    public static AlertDialog getAlertDialog(final Activity activity
            ,final Long id, final Long parentCommentDBId){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
        LayoutInflater inflater = activity.getLayoutInflater();
        final SharedPreferences preference = activity.getSharedPreferences("LOGGED_USER", Context.MODE_PRIVATE);
        View dialogView = inflater.inflate(R.layout.edit_comment, null);
        final TextInputLayout comment = (TextInputLayout) dialogView.findViewById(R.id.comment);
        final TextInputLayout author = (TextInputLayout) dialogView.findViewById(R.id.author);
        // Author priority: the name in the authorized_user JSON of a logged-in user, then the
        // "user" name saved by an earlier anonymous comment; in both cases the field is disabled,
        // and with neither it stays editable.
        String authorizedUserJson = preference.getString("authorized_user",null);
        String user = preference.getString("user",null);
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.log("userForTest "+user+" end of json");

        crashlytics.log("userForTest "+user+" end of json");
        if(authorizedUserJson != null) {
            Gson gson = new Gson();
            User user_obj = gson.fromJson(authorizedUserJson, User.class);
            author.getEditText().setText(user_obj.getName());
            author.setEnabled(false);
        }else if(user != null){
            author.getEditText().setText(user);
            author.setEnabled(false);
        }
        dialogBuilder.setView(dialogView);
        // Registered empty only so the button appears with its label; the working handler is
        // attached in onShow.
        dialogBuilder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        final AlertDialog alertDialog = dialogBuilder.create();
        // The positive button's click is overridden here so the dialog stays open on invalid input
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                // Dialog buttons exist only after the dialog is shown, which is why the button is
                // fetched inside onShow.
                Button positive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String commentMessage = comment.getEditText().getText().toString();
                        String authorName = author.getEditText().getText().toString();
                        // Both fields are checked before deciding, so an empty comment and an
                        // empty author show their errors together.
                        boolean isComplete = true;
                        if(commentMessage.equals("")){
                            comment.setErrorEnabled(true);
                            comment.setError(activity.getResources().getString(R.string.empty_field));
                            isComplete = false;
                        }
                        if(authorName.equals("")){
                            author.setErrorEnabled(true);
                            author.setError(activity.getResources().getString(R.string.empty_field));
                            isComplete = false;
                        }
                        if(isComplete) {
                            NewComment newComment = new NewComment();
                            newComment.setContent(commentMessage);
                            SharedPreferences settings = activity.getSharedPreferences("LOGGED_USER", Context.MODE_PRIVATE);
                            String jwt_token = settings.getString("jwt_token", null);
                            if(jwt_token == null) {
                                newComment.setAuthor(0L);
                                newComment.setAuthorName(authorName);
                                SharedPreferences.Editor editor = preference.edit();
                                editor.putString("user",authorName);
                                editor.apply();
                                newComment.setAuthorURL("http://" + FirebaseInstanceId.getInstance().getToken() +"."+ DeviceUtil.getDeviceUniqueID(activity) + "." + "bookapp.example");
                            }
                            newComment.setPost(id);
                            newComment.setParent(parentCommentDBId);
                            addComment(newComment,activity);
                            // The dialog closes as soon as the request is queued; the outcome is
                            // reported later by snackbar.
                            alertDialog.dismiss();
                        }
                    }
                });
            }
        });

        return alertDialog;
    }

    /**
     * Keeps the comment and activity so the snackbar's retry action can resend the identical
     * comment; LENGTH_INDEFINITE keeps that action visible until the user acts.
     */
    static class AddCommentError implements Response.ErrorListener {
        private NewComment comment;
        private Activity activity;

        public AddCommentError(NewComment _comment,Activity _activity){
            comment = _comment;
            activity = _activity;
        }
        @Override
        public void onErrorResponse(VolleyError error) {
            error.printStackTrace();
            HandleErrorsUtility.handleError(error, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addComment(comment,activity);
                }
            }, Snackbar.LENGTH_INDEFINITE,activity);
        }
    }

    static class AddComment implements Response.Listener<String> {
        private NewComment comment;
        private Activity activity;
        public AddComment(NewComment _comment,Activity _activity){
            comment = _comment;
            activity = _activity;
        }
        @Override
        public void onResponse(String s) {
            // The outer catch handles NullPointerException, e.g. an empty body makes Gson return
            // null so getStatus fails; it is only reported to analytics, with no message to the
            // user.
            try {
                try {
                    Gson gson = new Gson();
                    Comment responsePost = gson.fromJson(s, Comment.class);
                    Log.d("response", s);
                    Log.d("response", responsePost.getStatus()+" ");
                    int info;
                    if(responsePost.getStatus() !=null && responsePost.getStatus().equals("approved")) {
                        info = R.string.comment_added;
                    }
                    else {
                        info = R.string.comment_added_and_need_approve;
                    }
                    Snackbar snackbar = Snackbar
                            .make(activity.findViewById(android.R.id.content), info, Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(activity.getResources().getColor(R.color.colorPrimary));
                    // setLayoutDirection exists only from API 17, so older devices keep the
                    // default direction.
                    if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        snackbar.getView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                    }
                    snackbar.show();
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                    HandleErrorsUtility.reportToAnalytics(activity,s);
                    HandleErrorsUtility.handleError(activity.getResources().getString(R.string.no_internet), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            addComment(comment,activity);
                        }
                    }, Snackbar.LENGTH_INDEFINITE,activity);
                }
            }catch (NullPointerException npe){
                if(activity != null)
                 HandleErrorsUtility.reportToAnalytics(activity,npe);
            }
        }
    }
}
