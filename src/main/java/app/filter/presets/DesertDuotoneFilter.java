package app.filter.presets;

/**
 * This filter applies the DUOTONE "Desert".
 */
public class DesertDuotoneFilter extends filters.DuotoneFilterBase {

    public DesertDuotoneFilter() {
        // The two colors are ARGB ints whose top byte 0xff makes them fully opaque.
        super("imgly_duotone_desert", 0xffe1de9a, 0xffcb2129);
    }
}
