/*
 * A Decoder that decodes nothing: every bitmap and drawable request returns null, and its size is
 * ImageSize.EMPTY, which getSize caches after the first call. It can still be built from a URI or
 * a resource id, so the base class's getUri and getInputStream use that source as usual.
 */
package ly.img.android.pesdk.backend.decoder;

import geometry.ImageSize;
import app.geometry.MultiRect;

import app.media.DecodeOptions;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;

public class NullDecoder extends Decoder {

    public NullDecoder(Resources resources, Uri url) {
        super(resources, url);
    }

    public NullDecoder(Resources resources, int resourceId) {
        super(resources, resourceId);
    }

    @Override
    protected ImageSize decodeSize() {
        return ImageSize.EMPTY;
    }

    @Override
    public Drawable getDrawable() {
        return null;
    }

    @Override
    public boolean isVector() {
        return false;
    }

    @Override
    public Bitmap getBitmap(int width, int height, boolean crop, DecodeOptions decodeOptions) {
        return null;
    }

    @Override
    public Bitmap getBitmap(MultiRect clipBound, int sampleSize) {
        return null;
    }

    @Override
    public Bitmap getBitmap(RectF source, RectF bounds) {
        return null;
    }
}
