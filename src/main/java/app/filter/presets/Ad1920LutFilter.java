package app.filter.presets;

import ly.img.android.pesdk.backend.decoder.ImageSource;

/**
 * This filter applies the LUT "AD1920".
 */
public class Ad1920LutFilter extends filters.LutFilterBase {

    public Ad1920LutFilter() {
        // The id must match the FilterListFactory entry. The numbers 5, 5, 128 go with this asset.
        super("imgly_lut_ad1920", ImageSource.create(LutAssetPaths.AD1920), 5, 5, 128);
    }
}
