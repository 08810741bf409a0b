/*
 * Renews the login token in the background when it is close to expiring. The job reads the expiry
 * and token from its extras, and if renewal is due it queues a POST through the application's
 * shared request queue, blocks on a future until the reply arrives, and writes the new token,
 * expiry and raw user reply into the LOGGED_USER preferences. Failures are reported to analytics
 * when an application is reachable and end the run as FAILURE; a run where no renewal is due ends
 * as SUCCESS.
 */
package com.calnelix.zaki.controller.token;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.evernote.android.job.Job;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.calnelix.zaki.ZakiApplication;
import com.calnelix.zaki.util.HandleErrorsUtility;
import com.calnelix.zaki.util.VolleyErrorHandler;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class RefreshTokenJob extends Job {

    @Override
    protected Result onRunJob(final Params params) {
        long tokenExpires = params.getExtras().getLong("token_expires", 0);
        Date date = new Date(tokenExpires);

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Renewal starts five days before expiry: with an expiry on day 10, cal is day 5, so any
        // run after day 5 refreshes. A missing expiry reads as 0, the epoch, which lies in the
        // past, so the token refreshes at once.
        cal.add(Calendar.DATE, -5);
        if (cal.before(Calendar.getInstance())) {
            RequestFuture<String> future = RequestFuture.newFuture();
            // The future receives the response, so this job thread can wait for it. Errors are
            // reported through this listener and passed on to the future.
            StringRequest request = new StringRequest(Request.Method.POST, "https://www.recipes.example/wp-api/jwt-auth/v1/token/regen", future, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Ends the wait below with the error instead of leaving it to time out.
                    future.onErrorResponse(error);
                    Application application = getApplication();
                    if (application != null) {
                        HandleErrorsUtility.reportToAnalytics(application, VolleyErrorHandler.getMessage(error, application));
                    }
                }
            }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Authorization", "Bearer " + params.getExtras().getString("jwt_token", null));
                    return headers;
                }

                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }
            };
            // A 2500 ms timeout with one retry and multiplier 1: the retry waits up to 5000 ms,
            // since Volley adds the current timeout times the multiplier.
            request.setRetryPolicy(new DefaultRetryPolicy(
                    2500,
                    1,
                    1f));
            request.setTag("zaki");
            ((ZakiApplication) getContext().getApplicationContext()).getRequestQueue().add(request);
            try {
                // Errors passed to the future by the listener above arrive here as an
                // ExecutionException.
                String response = future.get(2500, TimeUnit.SECONDS); // this will block
                SharedPreferences sharedPref = getContext().getSharedPreferences("LOGGED_USER", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                JsonObject userJsonObject = new JsonParser().parse(response).getAsJsonObject();
                editor.putString("jwt_token", userJsonObject.get("token").getAsString());
                // The reply gives the expiry in seconds and the stored value is in milliseconds,
                // matching how the expiry is read as a Date at the top of this method: 600 becomes
                // 600000.
                editor.putLong("token_expires", userJsonObject.get("token_expires").getAsLong() * 1000);
                editor.putString("authorized_user", response);
                // apply writes to disk asynchronously; the in-memory preferences already hold the
                // new values when this returns.
                editor.apply();
            } catch (InterruptedException e) {
                Application application = getApplication();
                if (application != null) {
                    HandleErrorsUtility.reportToAnalytics(application, e);
                }
                return Result.FAILURE;
            } catch (ExecutionException e) {
                Application application = getApplication();
                if (application != null) {
                    HandleErrorsUtility.reportToAnalytics(application, e);
                }
                return Result.FAILURE;
            } catch (TimeoutException e) {
                Application application = getApplication();
                if (application != null) {
                    HandleErrorsUtility.reportToAnalytics(application, e);
                }
                return Result.FAILURE;
            }
        }
        return Result.SUCCESS;
    }

    private Application getApplication() {
        // Returns null when the job has no context, which is why every report above checks it
        // first.
        return getContext() != null ? (Application) getContext().getApplicationContext() : null;
    }

}
