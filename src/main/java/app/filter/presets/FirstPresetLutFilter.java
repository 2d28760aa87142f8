package app.filter.presets;

import ly.img.android.pesdk.backend.decoder.ImageSource;

/**
 * This filter applies the LUT "Fridge", the first of the five numbered presets, which the
 * registry adds in this order between Food and HighContrast.
 */
public class FirstPresetLutFilter extends filters.LutFilterBase {

    public FirstPresetLutFilter() {
        // The id must match the FilterListFactory entry. The numbers 5, 5, 128 are those of most
        // presets; the real LUT for this id must come in that layout.
        super("imgly_lut_fridge", ImageSource.create(LutAssetPaths.FRIDGE), 5, 5, 128);
    }
}
