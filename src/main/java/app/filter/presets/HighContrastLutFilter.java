/*
 * Preset with id imgly_lut_highcontrast, matching its legacy-category entry in FilterListFactory,
 * built from the HIGH_CONTRAST LUT source.
 */
package app.filter.presets;

import ly.img.android.pesdk.backend.decoder.ImageSource;

/**
 * This filter applies the LUT "HighContrast".
 */
public class HighContrastLutFilter extends filters.LutFilterBase {

    public HighContrastLutFilter() {
        super("imgly_lut_highcontrast", ImageSource.create(LutAssetPaths.HIGH_CONTRAST), 5, 5, 128);
    }
}
