package app.filter.presets;

import ly.img.android.pesdk.backend.decoder.ImageSource;

/**
 * This filter applies the LUT "Classic".
 */
public class ClassicLutFilter extends filters.LutFilterBase {

    public ClassicLutFilter() {
        // The id must match the FilterListFactory entry exactly. The numbers 5, 5, 128 are passed
        // unchanged with this asset.
        super("imgly_lut_classic", ImageSource.create(LutAssetPaths.CLASSIC), 5, 5, 128);
    }
}
