/*
 * Base for selectable layers that act as editor UI rather than image content. It reports itself as
 * a UI layer and, on selection, registers with the layer list as the active layer state instead of
 * as the selected layer.
 */
package ly.img.android.pesdk.backend.model.state;

import android.os.Parcel;

import androidx.annotation.CallSuper;
import androidx.annotation.MainThread;

public abstract class AbsUILayerState extends AbsLayerSettings {
    public AbsUILayerState() {
        super(Enum.class);
    }

    protected AbsUILayerState(Parcel in) {
        super(in);
    }

    @Override
    public boolean isUiLayer() {
        return true;
    }

    /**
     * Same flow as the base version: nothing happens unless the state really changes; selecting
     * applies the canvas mode, optionally records the selection, then notifies the layer.
     */
    @Override
    protected void applySelected(boolean isSelected, boolean saveSelection) {
        if (selectedState != isSelected) {
            selectedState = isSelected;
            if (isSelected) {
                Integer canvasMode = getCanvasMode();
                if (canvasMode != null) {
                    obtainSettings(EditorShowState.class).setCanvasMode(canvasMode);
                }
                if (saveSelection) {
                    getLayerList().setActiveLayerState(this);
                }
                getLayer().onSelected();
            } else {
                if (saveSelection) {
                    getLayerList().deselectLayer(this);
                }
                getLayer().onDeselected();
            }
        }
    }

    @Override
    @CallSuper
    @MainThread
    public void setSelected(boolean isSelected) {
        applySelected(isSelected, true);
    }
}
