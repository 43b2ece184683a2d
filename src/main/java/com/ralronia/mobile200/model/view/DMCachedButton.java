/*
 * A Button whose background comes from the db_bg attribute, decoded through the shared bitmap
 * cache when the button is constructed. When no bitmap results, the background from the usual XML
 * attributes stays in place.
 */
package com.ralronia.mobile200.model.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Cached Button.
 */
public class DMCachedButton extends Button {

    private DMCachedBitmapViewUtils utils;

    public DMCachedButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        utils = new DMCachedBitmapViewUtils(context, attrs);

        // set cached background image
        Bitmap bitmap = utils.getBackgroundBitmap();
        if (bitmap != null) {
            setBackgroundDrawable(new BitmapDrawable(bitmap));
        }
    }

}
