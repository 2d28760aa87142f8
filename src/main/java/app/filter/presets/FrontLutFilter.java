package app.filter.presets;

import ly.img.android.pesdk.backend.decoder.ImageSource;

/**
 * This filter applies the LUT "Front", one of the five presets that the registry adds
 * between Food and HighContrast (Fridge, Front, Clam, Gobblin, HighCarb).
 */
public class FrontLutFilter extends filters.LutFilterBase {

    /**
     * Takes no arguments, because FilterAsset.CREATOR rebuilds a preset from its class name
     * through this constructor alone.
     */
    public FrontLutFilter() {
        // The id must match the FilterListFactory entry. The numbers 5, 5, 128 are those of most
        // presets; the real LUT for this id must come in that layout.
        super("imgly_lut_front", ImageSource.create(LutAssetPaths.FRONT), 5, 5, 128);
    }
}
