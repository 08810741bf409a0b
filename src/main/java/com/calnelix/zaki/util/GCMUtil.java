/*
 * Checks whether Google Play services are usable and returns true only on SUCCESS. When the
 * problem is one the user can fix, Google's error dialog is shown with request code 23164, so any
 * result reaches the activity's onActivityResult under that code. Cancelling the dialog does
 * nothing, and other errors are only logged. Every failure returns false.
 */
package com.calnelix.zaki.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class GCMUtil {
     public static String SENDER_ID = "YOUR_SENDER_ID";

    public static boolean checkPlayServices(Activity activity) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(activity, resultCode, 23164, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                })
                        .show();
            } else {
                Log.i("test", "This device is not supported.");
            }
            return false;
        }
        return true;
    }
}
