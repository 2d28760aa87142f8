package app.filter.presets;

import ly.img.android.pesdk.backend.decoder.ImageSource;

/**
 * This filter applies the LUT "Neat".
 */
public class NeatLutFilter extends filters.LutFilterBase {

    public NeatLutFilter() {
        // The id must match the FilterListFactory entry. The numbers 5, 5, 128 go with this asset.
        super("imgly_lut_neat", ImageSource.create(LutAssetPaths.NEAT), 5, 5, 128);
    }
}
