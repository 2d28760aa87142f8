package context;

import resources.R;

public final class ColorResIds {
    public static final int defaultBackgroundColor = R.color.imgly_background_color;

    private ColorResIds() {
    }
}
