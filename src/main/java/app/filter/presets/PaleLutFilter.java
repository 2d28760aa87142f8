package app.filter.presets;

import ly.img.android.pesdk.backend.decoder.ImageSource;

/**
 * This filter applies the LUT "Pale".
 */
public class PaleLutFilter extends filters.LutFilterBase {

    public PaleLutFilter() {
        // The id must match the FilterListFactory entry. The numbers 5, 5, 128 go with this asset.
        super("imgly_lut_pale", ImageSource.create(LutAssetPaths.PALE), 5, 5, 128);
    }
}
