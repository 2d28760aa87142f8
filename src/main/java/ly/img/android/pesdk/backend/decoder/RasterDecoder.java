/*
 * Decoder for raster images that turns every bitmap request into decodeAsBitmap with an optional
 * crop region and an integer sample size. Target-size requests and slice requests take that sample
 * from calculateExactSample. Slice requests also map the bounds into image coordinates first.
 */
package ly.img.android.pesdk.backend.decoder;

import app.geometry.MultiRect;

import app.media.DecodeOptions;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;

public abstract class RasterDecoder extends Decoder {

    public RasterDecoder(Resources resources, Uri url) {
        super(resources, url);
    }

    public RasterDecoder(Resources resources, int resourceId) {
        super(resources, resourceId);
    }

    public RasterDecoder() {
    }

    @Override
    public boolean isVector() {
        return false;
    }

    @Override
    public Bitmap getBitmap(int width, int height, boolean crop, DecodeOptions decodeOptions) {
        // No crop region is passed, so the subclass decodes the whole image at this sample.
        final int sample = calculateSampleSize(width, height, crop);
        return decodeAsBitmap(null, sample);
    }

    private int calculateSampleSize(float width, float height, boolean crop) {
        float floatSample = calculateExactSample(width, height, crop);

        // Rounds down, keeps at least 1, then caps by an eighth of each target side. An exact
        // sample of 10.7 for a 400x300 target gives min(37.5, 50, 10) = 10; for a 16x16 target, a
        // sample of 4 is capped to 2.
        final int sample = (int) Math.max(1, Math.floor(floatSample));

        // never sample below an eighth of the requested size
        return (int) Math.min(height / 8f, Math.min(width / 8f, sample));
    }

    @Override
    public Bitmap getBitmap(RectF source, RectF bounds) {
        MultiRect clipBound = calculateImageSlice(source, bounds);
        final int sample = calculateSampleSize(source.width(), source.height(), true);
        Bitmap bmp = decodeAsBitmap(clipBound, sample);

        // clipBound came from the pool in calculateImageSlice and is released here after decoding,
        // so decodeAsBitmap must not keep a reference to it.
        clipBound.recycle();

        return bmp;
    }

    @Override
    public Bitmap getBitmap(MultiRect crop, int inSampleSize) {
        return decodeAsBitmap(crop, inSampleSize);
    }

    /**
     * Returns a pooled MultiRect that the caller must recycle. For example, bounds
     * (200,150,300,250) inside a source starting at (100,100) become (100,50,200,150) before
     * scaling by the exact sample.
     */
    protected MultiRect calculateImageSlice(RectF source, RectF bounds) {
        float floatSample = calculateExactSample(source.width(), source.height(), true);

        MultiRect sampleBound = MultiRect.obtain(bounds);
        sampleBound.offset(-source.left, -source.top);
        sampleBound.scale(floatSample);
        return sampleBound;
    }

    public abstract Bitmap decodeAsBitmap(MultiRect sourceBound, int inSampleSize);
}
