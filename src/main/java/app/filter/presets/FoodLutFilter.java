package app.filter.presets;

import ly.img.android.pesdk.backend.decoder.ImageSource;

/**
 * This filter applies the LUT "Food".
 */
public class FoodLutFilter extends filters.LutFilterBase {

    public FoodLutFilter() {
        // The id must match the FilterListFactory entry. The numbers 5, 5, 128 go with this asset.
        super("imgly_lut_food", ImageSource.create(LutAssetPaths.FOOD), 5, 5, 128);
    }
}
