package app.filter.presets;

import ly.img.android.pesdk.backend.decoder.ImageSource;

/**
 * This filter applies the LUT "Cool".
 */
public class CoolLutFilter extends filters.LutFilterBase {

    public CoolLutFilter() {
        // The id must match the FilterListFactory entry. The numbers 5, 5, 128 go with this asset.
        super("imgly_lut_cool", ImageSource.create(LutAssetPaths.COOL), 5, 5, 128);
    }
}
