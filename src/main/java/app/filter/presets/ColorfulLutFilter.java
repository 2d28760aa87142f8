/*
 * Preset with id imgly_lut_colorful, listed in FilterListFactory's legacy category, loaded from
 * the COLORFUL LUT source.
 */
package app.filter.presets;

import ly.img.android.pesdk.backend.decoder.ImageSource;

/**
 * This filter applies the LUT "Colorful".
 */
public class ColorfulLutFilter extends filters.LutFilterBase {

    public ColorfulLutFilter() {
        super("imgly_lut_colorful", ImageSource.create(LutAssetPaths.COLORFUL), 5, 5, 128);
    }
}
