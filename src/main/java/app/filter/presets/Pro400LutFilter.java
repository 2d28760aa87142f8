package app.filter.presets;

import ly.img.android.pesdk.backend.decoder.ImageSource;

/**
 * This filter applies the LUT "Pro400".
 */
public class Pro400LutFilter extends filters.LutFilterBase {

    public Pro400LutFilter() {
        // The id must match the FilterListFactory entry. The numbers 5, 5, 128 go with this asset.
        super("imgly_lut_pro400", ImageSource.create(LutAssetPaths.PRO400), 5, 5, 128);
    }
}
