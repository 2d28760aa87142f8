package app.filter.presets;

/**
 * This filter applies the DUOTONE "Frog".
 */
public class FrogDuotoneFilter extends filters.DuotoneFilterBase {

    public FrogDuotoneFilter() {
        // The two colors are ARGB ints whose top byte 0xff makes them fully opaque.
        super("imgly_duotone_frog", 0xff5bff60, 0xff7f23a9);
    }
}
