package app.filter.presets;

import ly.img.android.pesdk.backend.decoder.ImageSource;

/**
 * This filter applies the LUT "Clam", the third of the five numbered presets, which the
 * registry adds in this order between Food and HighContrast.
 */
public class ThirdPresetLutFilter extends filters.LutFilterBase {

    public ThirdPresetLutFilter() {
        // The id must match the FilterListFactory entry. The numbers 5, 5, 128 are those of most
        // presets; the real LUT for this id must come in that layout.
        super("imgly_lut_clam", ImageSource.create(LutAssetPaths.CLAM), 5, 5, 128);
    }
}
