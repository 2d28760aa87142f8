package jpeg;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.WeakHashMap;

import texture.BitmapResult;

/**
 * Stand-in for the native JPEG encoder library "native-jpeg", which can't be had (its JNI part is
 * stubs/native-jpeg/native_jpeg.c). The header is only the JPEG start marker, so that EXIF metadata
 * can follow it; each chunk is the tile the render stand-in laid out transposed in the frame buffer
 * being read; at the end the collected image is encoded with Bitmap.compress and written after it.
 */
public final class NativeJpegStandIn {
    private static final class Image {
        final Bitmap bitmap;
        final int tileWidth;
        final int tileHeight;
        final int quality;
        int chunk;

        Image(int width, int height, int tileWidth, int tileHeight, int quality) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            this.tileWidth = tileWidth;
            this.tileHeight = tileHeight;
            this.quality = quality;
        }
    }

    private static final Map<Object, Image> images = new WeakHashMap<>();

    private NativeJpegStandIn() {
    }

    public static synchronized void writeHeader(Object encoder, OutputStream out, int width, int height,
                                                int tileWidth, int tileHeight, int quality) throws IOException {
        images.put(encoder, new Image(width, height, tileWidth, tileHeight, quality));
        out.write(0xFF);
        out.write(0xD8);
    }

    public static synchronized void readChunk(Object encoder, OutputStream out) {
        Image image = images.get(encoder);
        Bitmap transposed = BitmapResult.getReading();
        if (image == null || transposed == null) return;
        int tilesPerRow = (image.bitmap.getWidth() + image.tileWidth - 1) / image.tileWidth;
        int x = (image.chunk % tilesPerRow) * image.tileWidth;
        int y = (image.chunk / tilesPerRow) * image.tileHeight;
        image.chunk++;
        // The frame buffer holds the tile with x and y swapped.
        Matrix back = new Matrix();
        back.setValues(new float[]{0f, 1f, 0f, 1f, 0f, 0f, 0f, 0f, 1f});
        back.postTranslate(x, y);
        new Canvas(image.bitmap).drawBitmap(transposed, back, new Paint());
    }

    public static synchronized void writeEOF(Object encoder, OutputStream out) throws IOException {
        Image image = images.remove(encoder);
        if (image == null) return;
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        image.bitmap.compress(Bitmap.CompressFormat.JPEG, image.quality, jpeg);
        byte[] bytes = jpeg.toByteArray();
        // the start marker was written with the header
        out.write(bytes, 2, bytes.length - 2);
    }
}
