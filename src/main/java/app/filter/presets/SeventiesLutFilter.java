/*
 * Preset with id imgly_lut_seventies, listed in FilterListFactory's legacy category, built from
 * the SEVENTIES LUT source.
 */
package app.filter.presets;

import ly.img.android.pesdk.backend.decoder.ImageSource;

/**
 * This filter applies the LUT "Seventies".
 */
public class SeventiesLutFilter extends filters.LutFilterBase {

    public SeventiesLutFilter() {
        super("imgly_lut_seventies", ImageSource.create(LutAssetPaths.SEVENTIES), 5, 5, 128);
    }
}
