package app.filter.presets;

import ly.img.android.pesdk.backend.decoder.ImageSource;

/**
 * This filter applies the LUT "Quozi".
 */
public class QuoziLutFilter extends filters.LutFilterBase {

    public QuoziLutFilter() {
        // The id must match the FilterListFactory entry. The numbers 5, 5, 128 go with this asset.
        super("imgly_lut_quozi", ImageSource.create(LutAssetPaths.QUOZI), 5, 5, 128);
    }
}
