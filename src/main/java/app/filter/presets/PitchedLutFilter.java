package app.filter.presets;

import ly.img.android.pesdk.backend.decoder.ImageSource;

/**
 * This filter applies the LUT "Pitched".
 */
public class PitchedLutFilter extends filters.LutFilterBase {

    public PitchedLutFilter() {
        // The id must match the FilterListFactory entry. The numbers 5, 5, 128 are passed
        // unchanged with this asset.
        super("imgly_lut_pitched", ImageSource.create(LutAssetPaths.PITCHED), 5, 5, 128);
    }
}
