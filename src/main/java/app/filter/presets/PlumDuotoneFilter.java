package app.filter.presets;

/**
 * This filter applies the DUOTONE "Plum".
 */
public class PlumDuotoneFilter extends filters.DuotoneFilterBase {

    public PlumDuotoneFilter() {
        // The two colors are ARGB ints with top byte 0xff. The second color is the same value
        // Clash uses.
        super("imgly_duotone_plum", 0xff74d7ff, 0xff23007c);
    }
}
