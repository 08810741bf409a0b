/*
 * The constructor opens a DiskLruCache in a directory named uniqueName under the app's internal
 * cache directory. It uses app version 1, one value per entry and a limit of diskCacheSize bytes.
 */
package com.calnelix.zaki.network;

import android.content.Context;
import android.graphics.Bitmap;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;

/**
 * Opens a disk LRU cache in a subdirectory of the app's cache directory.
 */
public class DiskLruImageCache {

  public DiskLruImageCache(Context context, String uniqueName, int diskCacheSize,
                           Bitmap.CompressFormat compressFormat, int quality) {
    try {
      final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
      final int cacheSize = maxMemory / 8;
      File diskCacheDir = getDiskCacheDir(context, uniqueName);
      // DiskLruCache creates the directory if it is absent; passing a different app version would
      // make it discard existing entries.
      DiskLruCache.open(diskCacheDir, 1, 1, diskCacheSize);
    } catch (IOException e) {
      // An IOException is printed and the constructor still returns normally.
      e.printStackTrace();
    }
  }

  private File getDiskCacheDir(Context context, String uniqueName) {
    final String cachePath = context.getCacheDir().getPath();
    return new File(cachePath + File.separator + uniqueName);
  }

}
