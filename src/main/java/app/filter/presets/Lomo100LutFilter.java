package app.filter.presets;

import ly.img.android.pesdk.backend.decoder.ImageSource;

/**
 * This filter applies the LUT "Lomo100".
 */
public class Lomo100LutFilter extends filters.LutFilterBase {

    public Lomo100LutFilter() {
        // The id "imgly_lut_lomo100" is a separate entry from "imgly_lut_lomo", which uses 8, 8,
        // 512. This one uses 5, 5, 128.
        super("imgly_lut_lomo100", ImageSource.create(LutAssetPaths.LOMO100), 5, 5, 128);
    }
}
