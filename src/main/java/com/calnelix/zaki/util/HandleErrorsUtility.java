/*
 * Shows error snackbars on an activity's R.id.root_coordinator view and reports non-fatal
 * exceptions. The VolleyError entry point turns the error into text through VolleyErrorHandler.
 * Auth failures get a sign-in action, and every other error goes to the retry variant. Every
 * snackbar gets the primary color and, on API 17 and up, a right-to-left layout. The latest
 * snackbar sits in one static field so dismissSnackbar can close it from anywhere. Exceptions go
 * both to the ZakiApplication analytics tracker as non-fatal hits and to Crashlytics.
 */
package com.calnelix.zaki.util;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.View.OnClickListener;

import com.android.volley.AuthFailureError;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders.ExceptionBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.calnelix.common.R;
import com.calnelix.zaki.ZakiApplication;
import com.calnelix.zaki.network.AnalyticsExceptionParser;

public class HandleErrorsUtility {

    /**
     * Only the last snackbar made by any handleError is held; once a newer one replaces it, an
     * earlier one can no longer be dismissed through this class.
     */
    private static Snackbar snackbar;

    public static void dismissSnackbar() {
        // isShownOrQueued filters out snackbars already gone, so a second call, or one before any
        // error was shown, does nothing.
        if (snackbar != null && snackbar.isShownOrQueued()) {
            snackbar.dismiss();
        }
    }

    /**
     * Auth failures get a sign-in action that fires the "com.calnelix.login" intent; every other
     * error falls through to the retry variant with the given listener.
     */
    public static void handleError(VolleyError volleyError, final OnClickListener listener, int duration, final Activity activity) {
        try {
            // The message is resolved before the branch, so the sign-in and retry snackbars show
            // the same text for the same error.
            String message = VolleyErrorHandler.getMessage(volleyError, activity);
            if (volleyError instanceof AuthFailureError) {
                snackbar = Snackbar.make(activity.findViewById(R.id.root_coordinator), message, duration);
                snackbar.setAction(R.string.signin, new OnClickListener() {
                    public void onClick(View view) {
                        activity.startActivity(new Intent("com.calnelix.login"));
                    }
                });
                snackbar.getView().setBackgroundColor(activity.getResources().getColor(R.color.colorPrimary));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    snackbar.getView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                }
                snackbar.show();
                // Returning here keeps an auth failure from also reaching the retry snackbar
                // below.
                return;
            }
            handleError(message, listener, duration, activity);
        } catch (NullPointerException e) {
            // A null activity ends up here through activity.findViewById and is dropped without
            // any report, since there is no application to report through.
            if (activity != null) {
                reportToAnalytics(activity, e);
            }
        }
    }

    public static void handleError(String message, OnClickListener listener, int duration, Activity activity) {
        try {
            snackbar = Snackbar.make(activity.findViewById(R.id.root_coordinator), message, duration);
            snackbar.setAction(R.string.retry, listener);
            snackbar.getView().setBackgroundColor(activity.getResources().getColor(R.color.colorPrimary));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                snackbar.getView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            }
            snackbar.show();
        } catch (NullPointerException e) {
            if (activity != null) {
                reportToAnalytics(activity, e);
            }
        }
    }

    /**
     * Same display as the retry variant, but with no action button.
     */
    public static void handleError(String message, int duration, Activity activity) {
        try {
            snackbar = Snackbar.make(activity.findViewById(R.id.root_coordinator), message, duration);
            snackbar.getView().setBackgroundColor(activity.getResources().getColor(R.color.colorPrimary));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                snackbar.getView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            }
            snackbar.show();
        } catch (NullPointerException e) {
            if (activity != null) {
                reportToAnalytics(activity, e);
            }
        }
    }

    public static void reportToAnalytics(Activity context, Exception e) {
        // The description carries the current thread's name. The Activity overload below swallows
        // a null activity, yet the Crashlytics record on the next line still happens.
        reportToAnalytics(context,new AnalyticsExceptionParser().getDescription(Thread.currentThread().getName(), e));
        FirebaseCrashlytics.getInstance().recordException(e);
    }

    public static void reportToAnalytics(Activity context,String description) {
        try {
            reportToAnalytics(context.getApplication(),description);
        }catch (NullPointerException ignored){}
    }

    /**
     * app must be a ZakiApplication, or the cast throws ClassCastException; the hit is always
     * marked non-fatal.
     */
    public static void reportToAnalytics(Application app, String description) {
        ((ZakiApplication) app).getTracker().send(new ExceptionBuilder().setDescription(description).setFatal(false).build());
    }



    /**
     * Unlike the Activity overload, no NullPointerException is caught here, so a null app throws
     * to the caller.
     */
    public static void reportToAnalytics(Application app, Exception e) {
        ((ZakiApplication) app).getTracker().send(new ExceptionBuilder().setDescription(new AnalyticsExceptionParser().getDescription(Thread.currentThread().getName(), e)).setFatal(false).build());
        FirebaseCrashlytics.getInstance().recordException(e);
    }
}
