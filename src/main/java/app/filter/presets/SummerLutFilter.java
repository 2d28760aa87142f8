package app.filter.presets;

import ly.img.android.pesdk.backend.decoder.ImageSource;

/**
 * This filter applies the LUT "Summer".
 */
public class SummerLutFilter extends filters.LutFilterBase {

    public SummerLutFilter() {
        // The id must match the FilterListFactory entry. The numbers 5, 5, 128 go with this asset.
        super("imgly_lut_summer", ImageSource.create(LutAssetPaths.SUMMER), 5, 5, 128);
    }
}
