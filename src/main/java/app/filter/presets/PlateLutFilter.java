package app.filter.presets;

import ly.img.android.pesdk.backend.decoder.ImageSource;

/**
 * This filter applies the LUT "Plate".
 */
public class PlateLutFilter extends filters.LutFilterBase {

    public PlateLutFilter() {
        // The id must match the FilterListFactory entry. The numbers 5, 5, 128 go with this asset.
        super("imgly_lut_plate", ImageSource.create(LutAssetPaths.PLATE), 5, 5, 128);
    }
}
