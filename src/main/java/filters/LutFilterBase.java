package filters;

import android.graphics.Bitmap;

import ly.img.android.pesdk.backend.decoder.ImageSource;

/**
 * A filter that maps each colour through a lookup image: the image holds
 * horizontalTileCount x verticalTileCount tiles in a textureSize x textureSize square; the blue
 * level picks the tile (row by row), red runs across a tile and green down it.
 */
public abstract class LutFilterBase extends FilterBase {

    private final ImageSource lut;
    private final int horizontalTileCount;
    private final int verticalTileCount;
    private final int textureSize;

    private Bitmap lutImage;

    public LutFilterBase(String id, ImageSource lut, int horizontalTileCount, int verticalTileCount,
                         int textureSize) {
        super(id);
        this.lut = lut;
        this.horizontalTileCount = horizontalTileCount;
        this.verticalTileCount = verticalTileCount;
        this.textureSize = textureSize;
    }

    /**
     * The lookup image at its natural size (a lookup image must not be scaled), decoded on the
     * first call.
     */
    public synchronized Bitmap getLutImage() {
        if (lutImage == null) {
            lutImage = lut.getBitmap();
        }
        return lutImage;
    }

    public int getHorizontalTileCount() {
        return horizontalTileCount;
    }

    public int getVerticalTileCount() {
        return verticalTileCount;
    }

    /** The side of the lookup image in pixels. */
    public int getTextureSize() {
        return textureSize;
    }
}
