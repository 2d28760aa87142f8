package app.filter.presets;

import ly.img.android.pesdk.backend.decoder.ImageSource;

/**
 * This filter applies the LUT "Breeze".
 */
public class BreezeLutFilter extends filters.LutFilterBase {

    public BreezeLutFilter() {
        // The id must match the FilterListFactory entry. The numbers 5, 5, 128 go with this asset.
        super("imgly_lut_breeze", ImageSource.create(LutAssetPaths.BREEZE), 5, 5, 128);
    }
}
