// Small working replacement for the kbeanie multipicker, which no registry here serves. It opens
// the system gallery (request code 3111) and, from the result, copies the image into the app's
// files so that ChosenImage carries a real file path.
package com.kbeanie.multipicker.api;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

public class ImagePicker {
    protected final Fragment fragment;
    private ImagePickerCallback callback;

    public ImagePicker(Fragment fragment) {
        this.fragment = fragment;
    }

    public void setImagePickerCallback(ImagePickerCallback callback) {
        this.callback = callback;
    }

    public void pickImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        fragment.startActivityForResult(intent, 3111);
    }

    /**
     * Takes the picker's result: an image URI, or for the camera a bitmap in the "data" extra.
     */
    public void submit(Intent data) {
        Context context = fragment.requireContext();
        File dir = new File(context.getFilesDir(), "pictures");
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        Uri uri = data == null ? null : data.getData();
        try {
            dir.mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                if (uri != null) {
                    try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                        byte[] buffer = new byte[8192];
                        for (int read; (read = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, read);
                        }
                    }
                } else {
                    Bitmap bitmap = data == null || data.getExtras() == null ? null : (Bitmap) data.getExtras().get("data");
                    if (bitmap == null) {
                        throw new IllegalArgumentException("no image in the result");
                    }
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
            }
        } catch (Exception e) {
            file.delete();
            if (callback != null) {
                callback.onError(String.valueOf(e.getMessage()));
            }
            return;
        }
        if (callback != null) {
            callback.onImagesChosen(Collections.singletonList(new ChosenImage(file.getAbsolutePath())));
        }
    }
}
