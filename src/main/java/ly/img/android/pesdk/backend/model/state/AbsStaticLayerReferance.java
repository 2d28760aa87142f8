/*
 * Stands in for a settings object inside a layer list by holding only that object's class, so the
 * list can be parcelled without the settings themselves. The class is written as a Serializable
 * after the base data and read back in the same order. After restore, resolve maps it back to the
 * live instance kept by a state holder. It reports itself as not displayable and creates no layer
 * of its own.
 */
package ly.img.android.pesdk.backend.model.state;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import app.state.events.StateHolder;
import ly.img.android.pesdk.backend.layer.base.Layer;
import ly.img.android.pesdk.backend.model.state.manager.Settings;

@Keep
public class AbsStaticLayerReferance extends AbsLayerSettings {
    public final static Parcelable.Creator<AbsStaticLayerReferance> CREATOR = new Parcelable.Creator<AbsStaticLayerReferance>() {
        public AbsStaticLayerReferance createFromParcel(Parcel in) {
            return new AbsStaticLayerReferance(in);
        }

        public AbsStaticLayerReferance[] newArray(int size) {
            return new AbsStaticLayerReferance[size];
        }
    };
    private Class settingsClass;

    /**
     * Keeps only the runtime class; the given settings instance is not retained.
     */
    AbsStaticLayerReferance(Settings settings) {
        settingsClass = settings.getClass();
    }

    protected AbsStaticLayerReferance(Parcel in) {
        super(in);
        settingsClass = (Class) in.readSerializable();
    }

    @Override
    public boolean hasCustomRevert() {
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    protected Layer createLayer() {
        return null;
    }

    @Override
    public String getLayerName() {
        return null;
    }

    @Override
    public float getLayerScale() {
        return 1;
    }

    @Override
    public boolean isDisplayable() {
        return false;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeSerializable(settingsClass);
    }

    /**
     * Returns whatever settings the holder keeps for that class, cast to a layer settings, so the
     * cast fails if that settings is not an AbsLayerSettings.
     */
    public AbsLayerSettings resolve(StateHolder stateHandler) {
        return (AbsLayerSettings) stateHandler.getSettings(settingsClass);
    }

}
