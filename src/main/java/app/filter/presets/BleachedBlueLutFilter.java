/*
 * Preset with id imgly_lut_bleachedblue, matching its cold-category entry in FilterListFactory,
 * built from the BLEACHED_BLUE LUT source.
 */
package app.filter.presets;

import ly.img.android.pesdk.backend.decoder.ImageSource;

/**
 * This filter applies the LUT "BleachedBlue".
 */
public class BleachedBlueLutFilter extends filters.LutFilterBase {

    public BleachedBlueLutFilter() {
        super("imgly_lut_bleachedblue", ImageSource.create(LutAssetPaths.BLEACHED_BLUE), 5, 5, 128);
    }
}
