package app.filter.presets;

import ly.img.android.pesdk.backend.decoder.ImageSource;

/**
 * This filter applies the LUT "HighCarb", one of the five presets that the registry adds
 * between Food and HighContrast (Fridge, Front, Clam, Gobblin, HighCarb).
 */
public class HighCarbLutFilter extends filters.LutFilterBase {

    /**
     * Takes no arguments, because FilterAsset.CREATOR rebuilds a preset from its class name
     * through this constructor alone.
     */
    public HighCarbLutFilter() {
        // The id must match the FilterListFactory entry. The numbers 5, 5, 128 are those of most
        // presets; the real LUT for this id must come in that layout.
        super("imgly_lut_highcarb", ImageSource.create(LutAssetPaths.HIGH_CARB), 5, 5, 128);
    }
}
