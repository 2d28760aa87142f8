package app.filter.presets;

import ly.img.android.pesdk.backend.decoder.ImageSource;

/**
 * This filter applies the LUT "tender".
 */
public class TenderLutFilter extends filters.LutFilterBase {

    public TenderLutFilter() {
        // The id must match the FilterListFactory entry. The numbers 5, 5, 128 go with this asset.
        super("imgly_lut_tender", ImageSource.create(LutAssetPaths.TENDER), 5, 5, 128);
    }
}
