package context;

import resources.R;

public final class ThemeAttrIds {
    public static final int backgroundColor = R.attr.imgly_background_color;

    private ThemeAttrIds() {
    }
}
