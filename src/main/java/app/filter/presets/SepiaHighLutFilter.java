/*
 * Preset with id imgly_lut_sepiahigh, listed in FilterListFactory's bw category, built from the
 * SEPIA_HIGH LUT source.
 */
package app.filter.presets;

import ly.img.android.pesdk.backend.decoder.ImageSource;

/**
 * This filter applies the LUT "SepiaHigh".
 */
public class SepiaHighLutFilter extends filters.LutFilterBase {

    public SepiaHighLutFilter() {
        super("imgly_lut_sepiahigh", ImageSource.create(LutAssetPaths.SEPIA_HIGH), 5, 5, 128);
    }
}
