/*
 * Opens the store listing for a given package name, showing a short toast instead when the launch
 * fails.
 */
package com.calnelix.zaki.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.calnelix.zaki.R;

public class UpdateUtil {

    public static void openMyApp(Context context, String packageName) {
        Uri uri = Uri.parse("market://details?id=" + packageName);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK lets a non-Activity context, such as an application or service, start this
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_INCLUDE_STOPPED_PACKAGES is added only on API levels below 12.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            // Any failure, such as no installed app handling the market scheme, shows the
            // unexist_market toast rather than propagating.
            Toast.makeText(context, context.getResources().getString(R.string.unexist_market), Toast.LENGTH_SHORT).show();
        }
    }

}
