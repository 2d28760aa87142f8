package app.filter.presets;

import ly.img.android.pesdk.backend.decoder.ImageSource;

/**
 * This filter applies the LUT "Chest".
 */
public class ChestLutFilter extends filters.LutFilterBase {

    public ChestLutFilter() {
        // This preset uses 8, 8, 512, not 5, 5, 128, and these values stay tied to this asset.
        super("imgly_lut_chest", ImageSource.create(LutAssetPaths.CHEST), 8, 8, 512);
    }
}
