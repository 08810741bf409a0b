package com.calnelix.zaki.network;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

/**
 * Implementation of a {@link LruCache} that allows storage of Bitmaps.
 */
public class BitmapLruImageCache extends LruCache<String, Bitmap> {
  public BitmapLruImageCache(int maxSize) {
    super(maxSize);
  }

  @Override
  protected int sizeOf(String key, Bitmap bitmap) {
    // Size in bytes, so the maxSize given to the constructor is a byte budget, not an entry count.
    return bitmap.getRowBytes() * bitmap.getHeight();
  }
}
