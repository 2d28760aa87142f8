/*
 * Preset with id imgly_lut_twilight, the final entry of FilterListFactory's legacy category, built
 * from the TWILIGHT LUT source.
 */
package app.filter.presets;

import ly.img.android.pesdk.backend.decoder.ImageSource;

/**
 * This filter applies the LUT "Twilight".
 */
public class TwilightLutFilter extends filters.LutFilterBase {

    public TwilightLutFilter() {
        super("imgly_lut_twilight", ImageSource.create(LutAssetPaths.TWILIGHT), 5, 5, 128);
    }
}
