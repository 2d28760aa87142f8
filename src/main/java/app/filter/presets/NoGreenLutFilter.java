package app.filter.presets;

import ly.img.android.pesdk.backend.decoder.ImageSource;

/**
 * This filter applies the LUT "NoGreen".
 */
public class NoGreenLutFilter extends filters.LutFilterBase {

    public NoGreenLutFilter() {
        // The id is written "nogreen" without an underscore, while the asset and option constants
        // are NO_GREEN. The id must stay as written to match FilterListFactory.
        super("imgly_lut_nogreen", ImageSource.create(LutAssetPaths.NO_GREEN), 5, 5, 128);
    }
}
