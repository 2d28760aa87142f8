package app.filter.presets;

import ly.img.android.pesdk.backend.decoder.ImageSource;

/**
 * This filter applies the LUT "Mellow".
 */
public class MellowLutFilter extends filters.LutFilterBase {

    public MellowLutFilter() {
        // This preset uses 8, 8, 512, which differs from most presets and belongs with this asset.
        super("imgly_lut_mellow", ImageSource.create(LutAssetPaths.MELLOW), 8, 8, 512);
    }
}
