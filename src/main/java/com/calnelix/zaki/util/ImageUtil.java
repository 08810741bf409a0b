/*
 * Draws the web view into a new ARGB_8888 bitmap of the same size and compresses it to a JPEG at
 * quality 90 in a file named with a timestamp. On success it shows the path in a toast and returns
 * the file. On an IOException it reports to analytics and returns null.
 */
package com.calnelix.zaki.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves what a web view shows as a JPEG at the root of the external storage.
 */
public class ImageUtil {

    public static File saveBitMap(FragmentActivity activity, WebView webView) {
        // Math.max(1, ...) is needed because createBitmap throws for a zero width or height, which
        // a view that has not been laid out reports.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, webView.getWidth()), Math.max(1, webView.getHeight()), Bitmap.Config.ARGB_8888);
        webView.draw(new Canvas(bitmap));
        // The millisecond timestamp keeps file names distinct between saves.
        File file = new File(Environment.getExternalStorageDirectory(), "zaki_" + System.currentTimeMillis() + ".jpg");
        // try-with-resources closes the stream on both the success path and the failure path.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            Toast.makeText(activity, file.getPath(), Toast.LENGTH_LONG).show();
            return file;
        } catch (IOException e) {
            HandleErrorsUtility.reportToAnalytics(activity, e);
            return null;
        }
    }
}
