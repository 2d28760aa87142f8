package app.filter.presets;

import ly.img.android.pesdk.backend.decoder.ImageSource;

/**
 * This filter applies the LUT "Settled".
 */
public class SettledLutFilter extends filters.LutFilterBase {

    public SettledLutFilter() {
        // The id must match the FilterListFactory entry exactly. The numbers 5, 5, 128 are passed
        // unchanged with this asset.
        super("imgly_lut_settled", ImageSource.create(LutAssetPaths.SETTLED), 5, 5, 128);
    }
}
