package colorfilter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Runs the maths of a fragment shader on the CPU for the GL stand-in (GL programs do not draw on
 * this host). Each pixel is handed over as texture2D would give it, premultiplied RGBA in 0..1,
 * and what the shader makes of it is stored as gl_FragColor would be: clamped to 0..1 and rounded
 * to 8 bits.
 */
final class FragmentStandIn {

    /** The maths of one fragment shader: turns a texel of the input image into the fragment colour. */
    interface Shader {
        void shade(float[] rgba);
    }

    private FragmentStandIn() {
    }

    /**
     * Shades the source part (pixels) of image and draws the result into destination of target,
     * the way GlProgram.drawStandIn draws the input image unchanged.
     */
    static void draw(Canvas target, Bitmap image, Rect source, RectF destination, Paint paint,
                     Shader shader) {
        Rect part = new Rect(source);
        // An empty source would divide by zero below, and a part fully outside the image has
        // nothing to draw.
        if (source.isEmpty() || !part.intersect(0, 0, image.getWidth(), image.getHeight())) {
            return;
        }
        // Example: a source 100 pixels wide drawn 200 wide gives scaleX 2.
        float scaleX = destination.width() / source.width();
        float scaleY = destination.height() / source.height();
        // Clipping the source moves the destination edges by the same scaled amount, so the
        // visible part lands where it would have been.
        RectF partDestination = new RectF(
            destination.left + (part.left - source.left) * scaleX,
            destination.top + (part.top - source.top) * scaleY,
            destination.left + (part.right - source.left) * scaleX,
            destination.top + (part.bottom - source.top) * scaleY
        );

        int width = part.width();
        int height = part.height();
        int[] pixels = new int[width * height];
        // The stride is the part's width, so pixels holds just the part, row by row.
        image.getPixels(pixels, 0, width, part.left, part.top, width, height);

        float[] rgba = new float[4];
        for (int i = 0; i < pixels.length; i++) {
            texel(pixels[i], rgba);
            shader.shade(rgba);
            pixels[i] = fragment(rgba);
        }

        Bitmap result = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        target.drawBitmap(result, null, partDestination, paint);
        result.recycle();
    }

    /**
     * The texel of a colour as a bitmap gives it (straight ARGB): its channels premultiplied and
     * rounded to 8 bits as in the texture, then in 0..1.
     */
    static void texel(int color, float[] rgba) {
        int alpha = Color.alpha(color);
        // Example: red 200 at alpha 128 gives round(100.39) = 100, stored as 100 / 255.
        rgba[0] = Math.round(Color.red(color) * alpha / 255f) / 255f;
        rgba[1] = Math.round(Color.green(color) * alpha / 255f) / 255f;
        rgba[2] = Math.round(Color.blue(color) * alpha / 255f) / 255f;
        rgba[3] = alpha / 255f;
    }

    /**
     * The colour a bitmap must be given (straight ARGB) to hold the premultiplied fragment colour
     * rgba, clamped and rounded to 8 bits.
     */
    static int fragment(float[] rgba) {
        int alpha = eightBits(rgba[3]);
        // Full transparency leaves no colour to recover, so the result is transparent black.
        if (alpha == 0) {
            return Color.TRANSPARENT;
        }
        return Color.argb(alpha,
            straight(eightBits(rgba[0]), alpha),
            straight(eightBits(rgba[1]), alpha),
            straight(eightBits(rgba[2]), alpha));
    }

    private static int eightBits(float value) {
        return Math.round(Math.min(Math.max(value, 0f), 1f) * 255f);
    }

    private static int straight(int premultiplied, int alpha) {
        // Capped at 255 because a premultiplied channel above alpha would come out higher.
        // Example: 100 at alpha 128 gives round(199.2) = 199.
        return Math.min(255, Math.round(premultiplied * 255f / alpha));
    }
}
