package app.filter.presets;

import ly.img.android.pesdk.backend.decoder.ImageSource;

/**
 * This filter applies the LUT "Soft".
 */
public class SoftLutFilter extends filters.LutFilterBase {

    public SoftLutFilter() {
        // The id must match the FilterListFactory entry. The numbers 5, 5, 128 go with this asset.
        super("imgly_lut_soft", ImageSource.create(LutAssetPaths.SOFT), 5, 5, 128);
    }
}
