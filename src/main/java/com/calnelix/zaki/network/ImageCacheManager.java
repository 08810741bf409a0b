package com.calnelix.zaki.network;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Holds the one image cache of the process: on disk through DiskLruImageCache, or in memory
 * through BitmapLruImageCache.
 */
public class ImageCacheManager {

  public enum CacheType {
    DISK, MEMORY
  }

  private static ImageCacheManager mInstance;
  private Object mImageCache;

  public static ImageCacheManager getInstance() {
    if (mInstance == null) {
      mInstance = new ImageCacheManager();
    }
    return mInstance;
  }

  /**
   * Each call replaces the cache built before; any type but DISK, null included, gives a memory
   * cache.
   */
  public void init(Context context, String uniqueName, int cacheSize, Bitmap.CompressFormat compressFormat, int quality, CacheType type) {
    if (type == CacheType.DISK) {
      mImageCache = new DiskLruImageCache(context, uniqueName, cacheSize, compressFormat, quality);
    } else {
      mImageCache = new BitmapLruImageCache(cacheSize);
    }
  }
}
