/*
 * Preset with id imgly_lut_kdynamic, listed in FilterListFactory's smooth category, built from the
 * K_DYNAMIC LUT source.
 */
package app.filter.presets;

import ly.img.android.pesdk.backend.decoder.ImageSource;

/**
 * This filter applies the LUT "KDynamic".
 */
public class KDynamicLutFilter extends filters.LutFilterBase {

    public KDynamicLutFilter() {
        super("imgly_lut_kdynamic", ImageSource.create(LutAssetPaths.K_DYNAMIC), 5, 5, 128);
    }
}
