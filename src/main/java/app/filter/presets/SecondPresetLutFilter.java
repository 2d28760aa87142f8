package app.filter.presets;

import ly.img.android.pesdk.backend.decoder.ImageSource;

/**
 * This filter applies the LUT "Front", the second of the five numbered presets, which the
 * registry adds in this order between Food and HighContrast.
 */
public class SecondPresetLutFilter extends filters.LutFilterBase {

    public SecondPresetLutFilter() {
        // The id must match the FilterListFactory entry. The numbers 5, 5, 128 are those of most
        // presets; the real LUT for this id must come in that layout.
        super("imgly_lut_front", ImageSource.create(LutAssetPaths.FRONT), 5, 5, 128);
    }
}
