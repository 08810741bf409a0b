/*
 * Supplies images for Html.fromHtml text: each getDrawable call returns an empty drawable at once
 * and lets Picasso fill it in later. The returned placeholder is also the Picasso Target, so when
 * the bitmap arrives it wraps it, takes the bitmap's size as its bounds and sets the TextView's
 * text again so the text is laid out anew around the image.
 */
package com.calnelix.zaki.controller;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class PicassoImgeGitter implements Html.ImageGetter {

    private final int width;
    private TextView textView = null;

    public PicassoImgeGitter(TextView t , int width){
        textView = t;
        this.width = width;
    }

    @Override
    public Drawable getDrawable(String source) {


        // Returned before the load finishes, so it draws nothing until onBitmapLoaded calls
        // setDrawable.
        BitmapDrawablePlaceHolder drawable = new BitmapDrawablePlaceHolder();

        Picasso.get()
                .load(source)
                .resize(width, 0)
                .centerCrop()
                .into(drawable);
        return drawable;
    }

    private class BitmapDrawablePlaceHolder extends BitmapDrawable implements Target {

        protected Drawable drawable;

        @Override
        public void draw(final Canvas canvas) {
            if (drawable != null) {
                drawable.draw(canvas);
            }
        }

        public void setDrawable(Drawable drawable) {
            this.drawable = drawable;
            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();
            // Both the inner drawable and this wrapper take the bitmap's intrinsic size, because
            // the span showing the image sizes itself from the wrapper's bounds.
            drawable.setBounds(0, 0, width, height);
            setBounds(0, 0, width, height);
            if (textView != null) {
                // Setting the same text again makes the TextView lay out its spans again, so the
                // new bounds show.
                textView.setText(textView.getText());
            }
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            BitmapDrawable bitmapDrawable = new BitmapDrawable(textView.getResources(), bitmap);
            setDrawable(bitmapDrawable);
        }

        /**
         * A failed load leaves the placeholder empty and without size.
         */
        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }

    }

}
