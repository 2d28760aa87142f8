package app.filter.presets;

import ly.img.android.pesdk.backend.decoder.ImageSource;

/**
 * This filter applies the LUT "Blues".
 */
public class BluesLutFilter extends filters.LutFilterBase {

    public BluesLutFilter() {
        // The id must match the FilterListFactory entry. The numbers 5, 5, 128 go with this asset.
        super("imgly_lut_blues", ImageSource.create(LutAssetPaths.BLUES), 5, 5, 128);
    }
}
