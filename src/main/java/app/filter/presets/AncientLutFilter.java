package app.filter.presets;

import ly.img.android.pesdk.backend.decoder.ImageSource;

/**
 * This filter applies the LUT "Ancient".
 */
public class AncientLutFilter extends filters.LutFilterBase {

    public AncientLutFilter() {
        // The id must match the FilterListFactory entry exactly. The numbers 5, 5, 128 are passed
        // unchanged with this asset.
        super("imgly_lut_ancient", ImageSource.create(LutAssetPaths.ANCIENT), 5, 5, 128);
    }
}
