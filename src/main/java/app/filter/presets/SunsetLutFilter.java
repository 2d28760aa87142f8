package app.filter.presets;

import ly.img.android.pesdk.backend.decoder.ImageSource;

/**
 * This filter applies the LUT "Sunset".
 */
public class SunsetLutFilter extends filters.LutFilterBase {

    public SunsetLutFilter() {
        // The id "imgly_lut_sunset" is a LUT preset, separate from the duotone preset
        // "imgly_duotone_sunset".
        super("imgly_lut_sunset", ImageSource.create(LutAssetPaths.SUNSET), 5, 5, 128);
    }
}
