package app.filter.presets;

import ly.img.android.pesdk.backend.decoder.ImageSource;

/**
 * This filter applies the LUT "K2".
 */
public class K2LutFilter extends filters.LutFilterBase {

    public K2LutFilter() {
        // This preset passes 8, 8, 512 where most pass 5, 5, 128, so these numbers belong with its
        // own asset and are not shared defaults.
        super("imgly_lut_k2", ImageSource.create(LutAssetPaths.K2), 8, 8, 512);
    }
}
