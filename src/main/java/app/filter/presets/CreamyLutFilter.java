package app.filter.presets;

import ly.img.android.pesdk.backend.decoder.ImageSource;

/**
 * This filter applies the LUT "Creamy".
 */
public class CreamyLutFilter extends filters.LutFilterBase {

    public CreamyLutFilter() {
        // The id must match the FilterListFactory entry. The numbers 5, 5, 128 go with this asset.
        super("imgly_lut_creamy", ImageSource.create(LutAssetPaths.CREAMY), 5, 5, 128);
    }
}
