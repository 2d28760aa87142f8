package app.filter.presets;

import ly.img.android.pesdk.backend.decoder.ImageSource;

/**
 * This filter applies the LUT "K1".
 */
public class K1LutFilter extends filters.LutFilterBase {

    public K1LutFilter() {
        // The id "imgly_lut_k1" must match the FilterListFactory entry. The numbers 5, 5, 128 are
        // the same as in most presets and belong with this asset.
        super("imgly_lut_k1", ImageSource.create(LutAssetPaths.K1), 5, 5, 128);
    }
}
