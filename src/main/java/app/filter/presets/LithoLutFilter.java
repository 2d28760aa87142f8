package app.filter.presets;

import ly.img.android.pesdk.backend.decoder.ImageSource;

/**
 * This filter applies the LUT "Litho".
 */
public class LithoLutFilter extends filters.LutFilterBase {

    public LithoLutFilter() {
        // The id must match the FilterListFactory entry. The numbers 5, 5, 128 go with this asset.
        super("imgly_lut_litho", ImageSource.create(LutAssetPaths.LITHO), 5, 5, 128);
    }
}
