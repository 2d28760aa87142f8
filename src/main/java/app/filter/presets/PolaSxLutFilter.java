package app.filter.presets;

import ly.img.android.pesdk.backend.decoder.ImageSource;

/**
 * This filter applies the LUT "PolaSX".
 */
public class PolaSxLutFilter extends filters.LutFilterBase {

    public PolaSxLutFilter() {
        // The id is written "polasx" in lower case, while the constant is POLA_SX. The id must
        // match FilterListFactory.
        super("imgly_lut_polasx", ImageSource.create(LutAssetPaths.POLA_SX), 5, 5, 128);
    }
}
