package app.filter.presets;

import ly.img.android.pesdk.backend.decoder.ImageSource;

/**
 * This filter applies the LUT "Winter".
 */
public class WinterLutFilter extends filters.LutFilterBase {

    public WinterLutFilter() {
        // The id must match the FilterListFactory entry. The numbers 5, 5, 128 go with this asset.
        super("imgly_lut_winter", ImageSource.create(LutAssetPaths.WINTER), 5, 5, 128);
    }
}
