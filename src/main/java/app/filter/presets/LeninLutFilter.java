package app.filter.presets;

import ly.img.android.pesdk.backend.decoder.ImageSource;

/**
 * This filter applies the LUT "Lenin".
 */
public class LeninLutFilter extends filters.LutFilterBase {

    public LeninLutFilter() {
        // The id must match the FilterListFactory entry. The numbers 5, 5, 128 go with this asset.
        super("imgly_lut_lenin", ImageSource.create(LutAssetPaths.LENIN), 5, 5, 128);
    }
}
