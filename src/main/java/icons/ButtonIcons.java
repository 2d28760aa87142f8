package icons;

import resources.R;

/**
 * The icons of the accept and cancel buttons.
 */
public final class ButtonIcons {
    /** Accept and go back: shown while a tool is open. */
    public static final int NEXT = R.drawable.imgly_icon_next;
    /** Save: shown at the main menu. */
    public static final int DONE = R.drawable.imgly_icon_done;
    /**
     * Cancel has one icon on every screen, while accept has two (NEXT and DONE).
     */
    public static final int CANCEL = R.drawable.imgly_icon_cancel;

    /**
     * Holds only constants and is never instantiated.
     */
    private ButtonIcons() {
    }
}
