package app.filter.presets;

import ly.img.android.pesdk.backend.decoder.ImageSource;

/**
 * This filter applies the LUT "Elder".
 */
public class ElderLutFilter extends filters.LutFilterBase {

    public ElderLutFilter() {
        // The id must match the FilterListFactory entry. The numbers 5, 5, 128 go with this asset.
        super("imgly_lut_elder", ImageSource.create(LutAssetPaths.ELDER), 5, 5, 128);
    }
}
