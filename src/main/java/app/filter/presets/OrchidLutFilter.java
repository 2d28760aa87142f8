package app.filter.presets;

import ly.img.android.pesdk.backend.decoder.ImageSource;

/**
 * This filter applies the LUT "Orchid".
 */
public class OrchidLutFilter extends filters.LutFilterBase {

    public OrchidLutFilter() {
        // The id must match the FilterListFactory entry. The numbers 5, 5, 128 go with this asset.
        super("imgly_lut_orchid", ImageSource.create(LutAssetPaths.ORCHID), 5, 5, 128);
    }
}
