package app.filter.presets;

/**
 * This filter applies the DUOTONE "Peach".
 */
public class PeachDuotoneFilter extends filters.DuotoneFilterBase {

    public PeachDuotoneFilter() {
        // The two colors are ARGB ints whose top byte 0xff makes them fully opaque.
        super("imgly_duotone_peach", 0xffe9abb8, 0xff0040ff);
    }
}
