/*
 * Preset with id imgly_lut_blueshadows, the last entry of FilterListFactory's cold category, built
 * from the BLUE_SHADOWS LUT source.
 */
package app.filter.presets;

import ly.img.android.pesdk.backend.decoder.ImageSource;

/**
 * This filter applies the LUT "BlueShadows".
 */
public class BlueShadowsLutFilter extends filters.LutFilterBase {

    public BlueShadowsLutFilter() {
        super("imgly_lut_blueshadows", ImageSource.create(LutAssetPaths.BLUE_SHADOWS), 5, 5, 128);
    }
}
