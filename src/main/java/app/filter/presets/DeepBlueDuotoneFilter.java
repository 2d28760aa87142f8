package app.filter.presets;

/**
 * This filter applies the DUOTONE "DeepBlue".
 */
public class DeepBlueDuotoneFilter extends filters.DuotoneFilterBase {

    public DeepBlueDuotoneFilter() {
        // The two colors are ARGB ints with top byte 0xff, so both are opaque.
        super("imgly_duotone_deepblue", 0xff2de9eb, 0xff58007c);
    }
}
