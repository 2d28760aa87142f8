package app.filter.presets;

/**
 * This filter applies the DUOTONE "Breezy".
 */
public class BreezyDuotoneFilter extends filters.DuotoneFilterBase {

    public BreezyDuotoneFilter() {
        // The two colors are ARGB ints whose top byte 0xff makes them fully opaque.
        super("imgly_duotone_breezy", 0xff68fdff, 0xffc20000);
    }
}
