package app.filter.presets;

import ly.img.android.pesdk.backend.decoder.ImageSource;

/**
 * This filter applies the LUT "Lucid".
 */
public class LucidLutFilter extends filters.LutFilterBase {

    public LucidLutFilter() {
        // The id must match the FilterListFactory entry. The numbers 5, 5, 128 go with this asset.
        super("imgly_lut_lucid", ImageSource.create(LutAssetPaths.LUCID), 5, 5, 128);
    }
}
