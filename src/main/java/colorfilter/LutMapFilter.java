package colorfilter;

import texture.ImageResult;

/**
 * A final, concrete filter that takes its behavior from BaseLutMapFilter; it is GlProgram3DLut.
 */
public final class LutMapFilter extends BaseLutMapFilter {

    public void setLutTexture(ImageResult lutTexture) {
        bindLutTexture(lutTexture);
    }

    public void setHorizontalTileCount(int horizontalTileCount) {
        setHTileCount(horizontalTileCount);
    }

    public void setVerticalTileCount(int verticalTileCount) {
        setVTileCount(verticalTileCount);
    }

    /** The side of the lookup image in pixels. */
    public void setTextureSize(int textureSize) {
        setTexRes(textureSize);
    }
}
