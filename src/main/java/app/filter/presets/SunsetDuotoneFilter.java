package app.filter.presets;

/**
 * This filter applies the DUOTONE "Sunset".
 */
public class SunsetDuotoneFilter extends filters.DuotoneFilterBase {

    public SunsetDuotoneFilter() {
        // The two colors are ARGB ints whose top byte 0xff makes them fully opaque.
        super("imgly_duotone_sunset", 0xfff8ea46, 0xffc400be);
    }
}
