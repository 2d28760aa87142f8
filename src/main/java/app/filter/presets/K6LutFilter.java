package app.filter.presets;

import ly.img.android.pesdk.backend.decoder.ImageSource;

/**
 * This filter applies the LUT "K6".
 */
public class K6LutFilter extends filters.LutFilterBase {

    public K6LutFilter() {
        // The id must match the FilterListFactory entry. The numbers 5, 5, 128 go with this asset.
        super("imgly_lut_k6", ImageSource.create(LutAssetPaths.K6), 5, 5, 128);
    }
}
