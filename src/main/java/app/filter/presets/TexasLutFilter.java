package app.filter.presets;

import ly.img.android.pesdk.backend.decoder.ImageSource;

/**
 * This filter applies the LUT "Texas".
 */
public class TexasLutFilter extends filters.LutFilterBase {

    public TexasLutFilter() {
        // This preset uses 8, 8, 512 rather than the common 5, 5, 128, and these values stay tied
        // to this asset.
        super("imgly_lut_texas", ImageSource.create(LutAssetPaths.TEXAS), 8, 8, 512);
    }
}
