package texture;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import ly.img.android.opengl.canvas.GlProgram;

/**
 * Stand-in for a GL texture (the editor's GL renderer is not part of this build): the image is a
 * Bitmap.
 */
public class ImageResult {
    /**
     * Shared by all instances and read and advanced only under the class lock, so each instance
     * gets its own id, starting at 1.
     */
    private static int nextTextureId = 1;

    /** The largest texture side the renderer handles. */
    public static final int maxTextureSize = 4096;

    private final int textureId;
    private Bitmap bitmap;

    public ImageResult() {
        synchronized (ImageResult.class) {
            textureId = nextTextureId++;
        }
    }

    /** The pixels; null while the texture holds nothing. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    protected void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public int getTextureId() {
        return textureId;
    }

    public int getWidth() {
        // 0 while no bitmap is set; the height works the same way.
        return bitmap != null ? bitmap.getWidth() : 0;
    }

    public int getHeight() {
        return bitmap != null ? bitmap.getHeight() : 0;
    }

    /** The sampler type of this texture for a program. */
    public int getTextureType() {
        return GLES20.GL_TEXTURE_2D;
    }

    /** Binds this texture to the texture unit (GL_TEXTURE0 + n) of the current program. */
    public void bindToUnit(int uniformLocation, int textureUnit) {
        // Does nothing when no program is current. textureUnit is a GL constant, so GL_TEXTURE0 +
        // 2 binds unit 2.
        GlProgram current = GlProgram.getCurrent();
        if (current != null) {
            current.bindTexture(textureUnit - GLES20.GL_TEXTURE0, this);
        }
    }
}
