package app.filter.presets;

import ly.img.android.pesdk.backend.decoder.ImageSource;

/**
 * This filter applies the LUT "Sin".
 */
public class SinLutFilter extends filters.LutFilterBase {

    public SinLutFilter() {
        // This preset uses 8, 8, 512 rather than 5, 5, 128, and these values stay tied to this
        // asset.
        super("imgly_lut_sin", ImageSource.create(LutAssetPaths.SIN), 8, 8, 512);
    }
}
