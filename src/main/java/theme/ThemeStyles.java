package theme;

import resources.R;

/**
 * The styles of the editor's theme.
 */
public final class ThemeStyles {
    public static final int editorTheme = R.style.Imgly_Theme_Editor;

    /**
     * Only holds constants; the private constructor keeps it from being instantiated.
     */
    private ThemeStyles() {
    }
}
