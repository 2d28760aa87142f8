package app.filter.presets;

import ly.img.android.pesdk.backend.decoder.ImageSource;

/**
 * This filter applies the LUT "Pola669".
 */
public class Pola669LutFilter extends filters.LutFilterBase {

    public Pola669LutFilter() {
        // The id "imgly_lut_pola669" must match FilterListFactory exactly. It is a different entry
        // from "imgly_lut_polasx".
        super("imgly_lut_pola669", ImageSource.create(LutAssetPaths.POLA669), 5, 5, 128);
    }
}
