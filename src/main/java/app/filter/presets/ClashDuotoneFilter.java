package app.filter.presets;

/**
 * This filter applies the DUOTONE "Clash".
 */
public class ClashDuotoneFilter extends filters.DuotoneFilterBase {

    public ClashDuotoneFilter() {
        // The two colors are ARGB ints whose top byte 0xff makes them fully opaque.
        super("imgly_duotone_clash", 0xfff41a0f, 0xff23007c);
    }
}
