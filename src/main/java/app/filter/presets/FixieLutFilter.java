package app.filter.presets;

import ly.img.android.pesdk.backend.decoder.ImageSource;

/**
 * This filter applies the LUT "Fixie".
 */
public class FixieLutFilter extends filters.LutFilterBase {

    public FixieLutFilter() {
        // This preset uses 8, 8, 512 rather than the common 5, 5, 128, and these values stay tied
        // to this asset.
        super("imgly_lut_fixie", ImageSource.create(LutAssetPaths.FIXIE), 8, 8, 512);
    }
}
