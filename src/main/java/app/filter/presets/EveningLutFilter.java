package app.filter.presets;

import ly.img.android.pesdk.backend.decoder.ImageSource;

/**
 * This filter applies the LUT "Evening".
 */
public class EveningLutFilter extends filters.LutFilterBase {

    public EveningLutFilter() {
        // The id must match the FilterListFactory entry exactly. The numbers 5, 5, 128 are passed
        // unchanged with this asset.
        super("imgly_lut_evening", ImageSource.create(LutAssetPaths.EVENING), 5, 5, 128);
    }
}
