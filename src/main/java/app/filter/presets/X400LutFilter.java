package app.filter.presets;

import ly.img.android.pesdk.backend.decoder.ImageSource;

/**
 * This filter applies the LUT "X400".
 */
public class X400LutFilter extends filters.LutFilterBase {

    public X400LutFilter() {
        // The id must match the FilterListFactory entry. The numbers 5, 5, 128 go with this asset.
        super("imgly_lut_x400", ImageSource.create(LutAssetPaths.X400), 5, 5, 128);
    }
}
