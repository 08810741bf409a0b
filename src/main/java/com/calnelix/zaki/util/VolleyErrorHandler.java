/*
 * Maps a Volley error to a user-facing string resource and reports unexpected ones to analytics.
 * Activity and Service callers are routed to the Application overload, which tests the error type
 * in a fixed order. Server errors go through handleServerError, which picks a text by HTTP status
 * and may use a "message" field that extractError parses from the JSON response body. Any
 * NullPointerException along the way is reported and replaced by a fixed fallback string.
 */
package com.calnelix.zaki.util;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.calnelix.common.R;

public class VolleyErrorHandler {

    public static String getMessage(VolleyError volleyError, Application app) {
        try {
            // Order matters: TimeoutError and AuthFailureError are checked before the broader
            // network and server checks. NoConnectionError extends NetworkError, so the
            // no_internet branch comes before the isNetworkProblem branch.
            if (volleyError instanceof TimeoutError) {
                return app.getResources().getString(R.string.connection_failed);
            }
            if (volleyError instanceof AuthFailureError) {
                return app.getResources().getString(R.string.authontication_error);
            }
            if (isNetworkConnectionProblem(volleyError)) {
                return app.getResources().getString(R.string.no_internet);
            }
            if (isNetworkProblem(volleyError)) {
                return app.getResources().getString(R.string.network_problem);
            }
            if (isServerProblem(volleyError)) {
                // The raw response body, or an empty string when there is none, is sent as the
                // analytics description before the status-based text is chosen.
                HandleErrorsUtility.reportToAnalytics(app, "Exception " + ((volleyError.networkResponse == null || volleyError.networkResponse.data == null) ? "" : new String(volleyError.networkResponse.data)));
                return handleServerError(volleyError, app);
            }
            // Errors matching no known type are reported the same way and get the generic text.
            HandleErrorsUtility.reportToAnalytics(app, "Exception " + (((volleyError.networkResponse != null) && (volleyError.networkResponse.data != null)) ? new String(volleyError.networkResponse.data) : ""));
            return app.getResources().getString(R.string.generic_error);
        } catch (NullPointerException e) {
            HandleErrorsUtility.reportToAnalytics(app, e);
            return "حصل خطأ فير متوقع";
        }
    }

    public static String getMessage(VolleyError volleyError, Service service) {
            // There is no NullPointerException guard here, so a null service throws to the caller,
            // unlike the Activity overload.
            return getMessage(volleyError, service.getApplication());
    }

    public static String getMessage(VolleyError volleyError, Activity context) {

        try {
            // A null activity is caught here. reportToAnalytics then has no application to send
            // to, so only Crashlytics records it.
            return getMessage(volleyError, context.getApplication());
        } catch (NullPointerException e) {
            HandleErrorsUtility.reportToAnalytics(context, e);
            return "حصل خطأ فير متوقع";
        }
    }


    public static boolean isNetworkProblem(Object error) {
        // Both checks log the error's toString at verbose level. A null error throws here, and
        // getMessage catches that.
        Log.v("error", error.toString());
        return (error instanceof NetworkError);
    }

    public static boolean isNetworkConnectionProblem(Object error) {
        Log.v("error", error.toString());
        return error instanceof NoConnectionError;
    }

    private static boolean isServerProblem(Object obj) {
        return (obj instanceof ServerError) || (obj instanceof AuthFailureError);
    }

    private static String handleServerError(VolleyError volleyError, Context context) {
        NetworkResponse response = volleyError.networkResponse;
        if (response != null) {
            // Example: a 422 whose body is {"message":"x"} returns x, a 503 returns
            // generic_server_down, and a 400 or 401 leaves the switch for the extraction below.
            switch (response.statusCode) {
                case 201:
                    return context.getResources().getString(R.string.created);
                case 409:
                    return context.getResources().getString(R.string.conflict);
                case 404:
                case 422:
                    String message;
                    return (message = extractError(volleyError, response)) != null ? message : context.getResources().getString(R.string.conflict);
                case 500:
                    String errorMessage;
                    if ((errorMessage = extractError(volleyError, response)) != null) {
                        return errorMessage;
                    } else {
                        // The body is logged and sent to Crashlytics as a log line only when it
                        // yields no message.
                        Log.d("error", new String(response.data));
                        FirebaseCrashlytics.getInstance().log(new String(response.data));
                        return context.getResources().getString(R.string.generic_server_down);
                    }
                default:
                    if (response.statusCode != 400
                            && response.statusCode != 401) {
                        return context.getResources().getString(R.string.generic_server_down);
                    }
            }
            String message;
            // Reached only for 400 and 401; without a usable message it falls back to the conflict
            // text.
            return ((message = extractError(volleyError, response)) != null) ? message : context.getResources().getString(R.string.conflict);
        }
        // An error carrying no response at all gets the generic text.
        return context.getResources().getString(R.string.generic_error);
    }

    private static String extractError(VolleyError error, NetworkResponse response) {
        try {
            // The body is decoded with the platform default charset; anything that is not a JSON
            // object throws, and the method returns null.
            JsonObject obj = new JsonParser().parse(new String(response.data)).getAsJsonObject();
            if (obj != null && obj.get("message") != null) {
                return obj.get("message").getAsString();
            }
            // A JSON object without a "message" field falls back to the error's own message. That
            // may itself be null, which sends the caller to its fallback text.
            return error.getMessage();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

}
