/*
 * Reads the device's ANDROID_ID and uploads the Firebase push token once to the logged-in user's
 * profile. updateUserToken reads the "LOGGED_USER" preferences and sends only when
 * authorized_user, jwt_token and the push token are all non-empty and token_sent is false. The
 * token travels inside a URL built from the token and device ID, in the same format that
 * AddCommentUtil uses for anonymous authors. A reply that parses as JSON sets token_sent, so later
 * calls do nothing. Errors are only reported to analytics and leave the flag false, so the next
 * call tries again.
 */
package com.calnelix.zaki.util;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.calnelix.model.User;
import com.calnelix.zaki.ZakiApplication;

import java.util.HashMap;
import java.util.Map;

public class DeviceUtil {

    public static String getDeviceUniqueID(Context context){
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }
    public static void updateUserToken(final Context context,final Application application){
        String token = FirebaseInstanceId.getInstance().getToken();
        final SharedPreferences settings = context.getSharedPreferences("LOGGED_USER", Context.MODE_PRIVATE);
        // Empty-string defaults let a missing entry fail the equals("") checks instead of causing
        // a null comparison.
        String authorizedUserJson = settings.getString("authorized_user", "");
        final String jwt_token = settings.getString("jwt_token", "");
        boolean tokenSent = settings.getBoolean("token_sent",false);
        // Send the push token only for a logged-in user and only once
        if(!authorizedUserJson.equals("") && !jwt_token.equals("") && token!= null && !token.equals("")&& !tokenSent) {
            Gson gson = new Gson();
            // The request body is a fresh User carrying only this URL; the stored user is parsed
            // only to supply its id for the endpoint path.
            final User user_json_wrapper = new User();
            user_json_wrapper.setUrl("http://"+token+"."+ DeviceUtil.getDeviceUniqueID(context)+".bookapp.example");
            User user = gson.fromJson(authorizedUserJson, User.class);

            Response.Listener<String> updateTokenListener = new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    // Any reply that fails to parse is silently ignored, so token_sent stays false
                    // and the upload repeats on the next call.
                    try {
                        JsonParser parser = new JsonParser();
                        parser.parse(s);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean("token_sent", true);
                        editor.apply();
                    } catch (Exception e) {

                    }
                }
            };
            Response.ErrorListener updateTokenError = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    HandleErrorsUtility.reportToAnalytics(application,VolleyErrorHandler.getMessage(error,application));
                }
            };
            Request<String> request  = new StringRequest(Request.Method.POST, "https://www.bookapp.example/wp-api/wp/v2/users/" + user.getId(), updateTokenListener, updateTokenError) {
                @Override
                public byte[] getBody() {
                    Gson gson = new Gson();
                    String jsonComment = gson.toJson(user_json_wrapper);
                    return jsonComment.getBytes();

                }
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String,String> headers = new HashMap<String, String>();
                    headers.put("Authorization","Bearer "+jwt_token);
                    return headers;
                }

                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }
            };
            // Up to 10 retries, each with a 360000 ms timeout, and a backoff multiplier of 1, so
            // the timeout does not grow between attempts.
            request.setRetryPolicy( new DefaultRetryPolicy( 360000, 10, 1f) );
            request.setTag("zaki");
            ((ZakiApplication) application).getRequestQueue().add(request);
        }

    }
}
