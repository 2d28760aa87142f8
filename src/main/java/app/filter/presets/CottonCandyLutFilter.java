/*
 * Preset with id imgly_lut_cottoncandy, the second entry of FilterListFactory's legacy category,
 * loaded from the COTTON_CANDY LUT source.
 */
package app.filter.presets;

import ly.img.android.pesdk.backend.decoder.ImageSource;

/**
 * This filter applies the LUT "CottonCandy".
 */
public class CottonCandyLutFilter extends filters.LutFilterBase {

    public CottonCandyLutFilter() {
        super("imgly_lut_cottoncandy", ImageSource.create(LutAssetPaths.COTTON_CANDY), 5, 5, 128);
    }
}
