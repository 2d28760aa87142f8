package app.filter.presets;

import ly.img.android.pesdk.backend.decoder.ImageSource;

/**
 * This filter applies the LUT "Lomo".
 */
public class LomoLutFilter extends filters.LutFilterBase {

    public LomoLutFilter() {
        // This preset uses 8, 8, 512 rather than the common 5, 5, 128, so these values stay tied
        // to this asset.
        super("imgly_lut_lomo", ImageSource.create(LutAssetPaths.LOMO), 8, 8, 512);
    }
}
