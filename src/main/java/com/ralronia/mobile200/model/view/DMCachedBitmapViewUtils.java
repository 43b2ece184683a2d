/*
 * Reads three custom attributes from a view's XML: a source resource id, a background resource id
 * and a sampling factor. It turns them into bitmaps through the shared BitmapCache. decodeBitmap
 * first asks the cache for the resource id and only decodes from resources on a miss, then stores
 * the result under that id. Since the key is the resource id alone, a bitmap decoded once at one
 * sample size is returned for every later request of that id, whatever quality the requesting view
 * asked for.
 */
package com.ralronia.mobile200.model.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

/**
 * Provides access to cached bitmap resources for the cached views.
 */
public class DMCachedBitmapViewUtils {


    protected Context context;
    protected int bgResId;
    protected int srcResId;
    protected int quality;

    public DMCachedBitmapViewUtils(Context context, AttributeSet attrs) {
        this.context = context;
        // Missing attributes default to 0 for both resource ids and 1 for quality, which means
        // full size.
        srcResId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "db_src", 0);
        bgResId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "db_bg", 0);
        quality = attrs.getAttributeIntValue("http://schemas.android.com/apk/res-auto", "db_quality", 1);

    }

    private Bitmap decodeBitmap(int sourceId, int sampleSize) {
        // Sample sizes outside 1 to 8 return null before the cache is consulted, so such a view
        // shows no cached bitmap at all.
        if(sampleSize < 1 || sampleSize > 8) {
            return null;
        }

        Bitmap image = null;

        Resources res = getContext().getResources();

        // decode from memory cache
        image = BitmapCache.getInstance().getBitmap(sourceId);
        if(image == null) {
            // decode from resource
            BitmapFactory.Options bmf = new BitmapFactory.Options();
            bmf.inJustDecodeBounds = false;
            // inSampleSize shrinks each dimension, so a value of 2 yields half the width and
            // height and a quarter of the memory.
            bmf.inSampleSize = sampleSize;
            image = BitmapFactory.decodeResource(res, sourceId, bmf);
            // A null decode is not stored, so the next request for that id tries decoding again.
            if (image != null) {
                // put in memory cache
                BitmapCache.getInstance().putBitmap(sourceId, image);
            }
        }

        return image;
    }

    public Context getContext() {
        return context;
    }

    public Bitmap getBackgroundBitmap() {
        return decodeBitmap(bgResId, quality);
    }

    public Bitmap getSourceBitmap() {
        return decodeBitmap(srcResId, quality);
    }

}
