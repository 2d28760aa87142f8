/*
 * Preset with id imgly_lut_eighties, listed in FilterListFactory's warm category, built from the
 * EIGHTIES LUT source.
 */
package app.filter.presets;

import ly.img.android.pesdk.backend.decoder.ImageSource;

/**
 * This filter applies the LUT "Eighties".
 */
public class EightiesLutFilter extends filters.LutFilterBase {

    public EightiesLutFilter() {
        super("imgly_lut_eighties", ImageSource.create(LutAssetPaths.EIGHTIES), 5, 5, 128);
    }
}
