/*
 * Preset with id imgly_lut_bleached, listed in FilterListFactory's cold category, built from the
 * BLEACHED LUT source.
 */
package app.filter.presets;

import ly.img.android.pesdk.backend.decoder.ImageSource;

/**
 * This filter applies the LUT "Bleached".
 */
public class BleachedLutFilter extends filters.LutFilterBase {

    public BleachedLutFilter() {
        super("imgly_lut_bleached", ImageSource.create(LutAssetPaths.BLEACHED), 5, 5, 128);
    }
}
