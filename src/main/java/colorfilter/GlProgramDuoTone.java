package colorfilter;

import android.graphics.Color;

/**
 * The duotone program: DuotoneFilter with the setters its callers use, which take the two colours
 * as ARGB ints.
 */
public class GlProgramDuoTone extends DuotoneFilter {

    public void setLightColor(int color) {
        setLightColor(Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f,
            Color.alpha(color) / 255f);
    }

    public void setDarkColor(int color) {
        setDarkColor(Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f,
            Color.alpha(color) / 255f);
    }
}
