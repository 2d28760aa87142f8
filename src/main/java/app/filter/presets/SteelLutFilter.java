package app.filter.presets;

import ly.img.android.pesdk.backend.decoder.ImageSource;

/**
 * This filter applies the LUT "Steel".
 */
public class SteelLutFilter extends filters.LutFilterBase {

    public SteelLutFilter() {
        // The id must match the FilterListFactory entry. The numbers 5, 5, 128 go with this asset.
        super("imgly_lut_steel", ImageSource.create(LutAssetPaths.STEEL), 5, 5, 128);
    }
}
