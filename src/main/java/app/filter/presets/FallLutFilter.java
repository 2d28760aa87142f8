package app.filter.presets;

import ly.img.android.pesdk.backend.decoder.ImageSource;

/**
 * This filter applies the LUT "Fall".
 */
public class FallLutFilter extends filters.LutFilterBase {

    public FallLutFilter() {
        // The id must match the "imgly_lut_fall" entry in FilterListFactory. The numbers 5, 5, 128
        // go with this asset.
        super("imgly_lut_fall", ImageSource.create(LutAssetPaths.FALL), 5, 5, 128);
    }
}
