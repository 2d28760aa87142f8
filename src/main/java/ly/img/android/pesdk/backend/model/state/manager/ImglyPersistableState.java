package ly.img.android.pesdk.backend.model.state.manager;

import android.os.Parcel;

/**
 * A state that is kept with the settings when they are parcelled but is no settings value itself, so
 * it has no history of its own.
 */
public abstract class ImglyPersistableState extends Settings {
    public ImglyPersistableState() {
        super();
    }

    protected ImglyPersistableState(Parcel in) {
        super(in);
    }

    /**
     * Always false for persistable states.
     */
    @Override
    public boolean hasCustomRevert() {
        return false;
    }
}
