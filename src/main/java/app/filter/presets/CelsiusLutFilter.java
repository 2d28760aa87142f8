package app.filter.presets;

import ly.img.android.pesdk.backend.decoder.ImageSource;

/**
 * This filter applies the LUT "Celsius".
 */
public class CelsiusLutFilter extends filters.LutFilterBase {

    public CelsiusLutFilter() {
        // This preset passes 8, 8, 512 where most pass 5, 5, 128, and these values stay tied to
        // this asset.
        super("imgly_lut_celsius", ImageSource.create(LutAssetPaths.CELSIUS), 8, 8, 512);
    }
}
