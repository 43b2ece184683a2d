/*
 * An ImageView that takes its image from the db_src attribute through the shared bitmap cache.
 * Later setImageResource calls go through the same cache instead of the framework's own loading.
 */
package com.ralronia.mobile200.model.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView with cached drawables.
 */
public class DMCachedImageView extends ImageView {

    private DMCachedBitmapViewUtils utils;

    public DMCachedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        utils = new DMCachedBitmapViewUtils(context, attrs);

        // set cached image to be displayed
        Bitmap bitmap = utils.getSourceBitmap();
        if (bitmap != null) {
            setImageBitmap(bitmap);
        }
    }

    @Override
    public void setImageResource(int resId) {
        // Updating srcResId first makes getSourceBitmap decode the new id. If that yields null,
        // the previously shown image stays, because the superclass's setImageResource is never
        // called.
        utils.srcResId = resId;
        Bitmap bitmap = utils.getSourceBitmap();
        if (bitmap != null) {
            setImageBitmap(bitmap);
        }
    }

}
