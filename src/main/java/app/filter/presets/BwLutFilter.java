package app.filter.presets;

import ly.img.android.pesdk.backend.decoder.ImageSource;

/**
 * This filter applies the LUT "BW".
 */
public class BwLutFilter extends filters.LutFilterBase {

    public BwLutFilter() {
        // The id must match the FilterListFactory entry. The numbers 5, 5, 128 go with this asset.
        super("imgly_lut_bw", ImageSource.create(LutAssetPaths.BW), 5, 5, 128);
    }
}
