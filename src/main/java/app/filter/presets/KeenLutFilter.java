package app.filter.presets;

import ly.img.android.pesdk.backend.decoder.ImageSource;

/**
 * This filter applies the LUT "Keen".
 */
public class KeenLutFilter extends filters.LutFilterBase {

    public KeenLutFilter() {
        // The id must match the FilterListFactory entry. The numbers 5, 5, 128 go with this asset.
        super("imgly_lut_keen", ImageSource.create(LutAssetPaths.KEEN), 5, 5, 128);
    }
}
