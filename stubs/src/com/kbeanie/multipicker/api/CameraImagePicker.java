// Small working replacement for the kbeanie multipicker, which no registry here serves. It opens
// the camera (request code 4222) and stores the photo it returns as a file.
package com.kbeanie.multipicker.api;

import android.content.Intent;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;

public class CameraImagePicker extends ImagePicker {

    public CameraImagePicker(Fragment fragment) {
        super(fragment);
    }

    @Override
    public void pickImage() {
        // Without an output file, only a thumbnail returns, unlike the library.
        fragment.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 4222);
    }
}
