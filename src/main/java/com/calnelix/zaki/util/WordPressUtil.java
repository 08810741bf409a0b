/*
 * Picks the featured-image size of a post that fits a display width given in density-independent
 * pixels.
 */
package com.calnelix.zaki.util;

import android.app.Activity;
import android.util.Log;

import com.calnelix.model.Featured_image;
import com.calnelix.model.Post;
import com.calnelix.model.Thumbnail;

public class WordPressUtil {

    public static Thumbnail getThumbnail(Activity activity, Post post) {
        // Screen width in dp: 1080 px at density 3.0 gives 360.
        float dpWidth = activity.getResources().getDisplayMetrics().widthPixels / activity.getResources().getDisplayMetrics().density;
        Log.d("width", "" + ((int) dpWidth));

        return getThumbnail(post, (int) dpWidth);
    }

    public static Thumbnail getThumbnail(Post post, int width) {
        Thumbnail ths = null;
        Featured_image fi = post.getFeatured_image();
        if ((fi != null && fi.getAttachment_meta() != null && fi.getAttachment_meta().getSizes() != null)) {
            // Takes the first of thumbnail, thumb_small and thumb_medium whose width is strictly
            // greater than the target, else thumb_large, which may be null. Example with target
            // 360 and widths 150, 300 and 768: the first two fail, so thumb_medium is returned.
            ths = fi.getAttachment_meta().getSizes().getThumbnail() != null && fi.getAttachment_meta().getSizes().getThumbnail().getWidth() > width ?
                    fi.getAttachment_meta().getSizes().getThumbnail() :
                    fi.getAttachment_meta().getSizes().getThumb_small() != null && fi.getAttachment_meta().getSizes().getThumb_small().getWidth() > width ?
                            fi.getAttachment_meta().getSizes().getThumb_small() :
                            fi.getAttachment_meta().getSizes().getThumb_medium() != null && fi.getAttachment_meta().getSizes().getThumb_medium().getWidth() > width ?
                                    fi.getAttachment_meta().getSizes().getThumb_medium() :
                                    fi.getAttachment_meta().getSizes().getThumb_large();
        }
        // Null when the post has no featured image, attachment meta or size list.
        return ths;
    }
}
