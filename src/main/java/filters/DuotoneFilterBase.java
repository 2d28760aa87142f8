package filters;

/**
 * A filter that turns the image into two colours: the luminance of a pixel picks a point between
 * the dark colour (black) and the light colour (white). Both colours are ARGB ints.
 */
public abstract class DuotoneFilterBase extends FilterBase {

    private final int lightColor;
    private final int darkColor;

    public DuotoneFilterBase(String id, int lightColor, int darkColor) {
        super(id);
        this.lightColor = lightColor;
        this.darkColor = darkColor;
    }

    public int getLightColor() {
        return lightColor;
    }

    public int getDarkColor() {
        return darkColor;
    }
}
