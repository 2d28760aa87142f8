package ly.img.android.pesdk.backend.model.state;

import android.graphics.Rect;
import android.os.Parcel;

import androidx.annotation.CallSuper;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import app.state.events.StateHolder;
import ly.img.android.pesdk.backend.layer.base.Layer;
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings;
import ly.img.android.pesdk.backend.model.state.manager.StateModel;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.utils.TransformedMotionEvent;

public abstract class AbsLayerSettings extends ImglySettings {
    /**
     * Inert layer handed out whenever no real layer exists. Every callback does nothing and every
     * touch hook returns false, so callers of getLayer() never need a null check.
     */
    static final protected Layer NO_LAYER = new Layer() {

        @Override
        public boolean isTouchable() {
            return false;
        }

        @Override
        public boolean onTouchStart() {
            return false;
        }

        @Override
        public void onTouch(@NonNull TransformedMotionEvent event) {

        }

        @Override
        public boolean isDoubleTapEnabled() {
            return false;
        }

        @Override
        public boolean onTouchMove(@NonNull TransformedMotionEvent event) {
            return false;
        }

        @Override
        public boolean onTouchEnd() {
            return false;
        }

        @Override
        public void onRectChanged(@NonNull Rect imageRect) {

        }

        @Override
        public void onDeselected() {

        }

        @Override
        public void onSizeChanged(int w, int h) {

        }

        @Override
        public void onSelected() {

        }

    };
    protected Layer layer = null;
    // obtained lazily by getLayerList()
    private LayerListSettings layerListSettings = null;
    private boolean flag = false;
    @SuppressWarnings("WeakerAccess")
    protected Lock lock = new ReentrantLock(true);
    public boolean selectedState = false;

    public AbsLayerSettings() {
    }

    public AbsLayerSettings(Class type) {
    }

    protected AbsLayerSettings(Parcel parcel) {
        super(parcel);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
    }

    protected abstract Layer createLayer();

    /**
     * A static layer exists once per editor; the settings list parcels a reference to it.
     */
    public boolean isStaticLayer() {
        return false;
    }

    public boolean needsStateHolder() {
        return true;
    }

    /**
     * A transient layer is not parcelled with the layer list.
     */
    public boolean isTransient() {
        return false;
    }

    public boolean isReleased() {
        return false;
    }

    public boolean isTemporary() {
        return false;
    }

    public boolean includeInHistory() {
        return true;
    }

    /**
     * Called once the layer was added to the layer list.
     */
    public void onAttached() {
    }

    /**
     * Called once the layer was removed from the layer list.
     */
    public void onDetached() {
    }

    /**
     * The tool that edits this layer, opened when the layer is selected, or null.
     */
    public String getLayerToolId() {
        return null;
    }

    public void bindStateHolder(StateHolder stateHandler) {
        if (stateHandler instanceof StateHandler) {
            super.attachToHandler((StateHandler) stateHandler);
        } else if (stateHandler != null) {
            super.attach(stateHandler);
        }
    }

    /**
     * If this Layer is an UI Layer
     *
     * @return true if this layer is an UI layer.
     */
    public boolean isUiLayer() {
        return false;
    }

    /**
     * Return layer pack for current Settings
     *
     * @return the layer of this settings, or NO_LAYER if it could not be created
     */
    @MainThread
    public final Layer getLayer() {
        // The field is read once without the lock, so once the layer exists later calls take no
        // lock at all.
        Layer layer = this.layer;
        if (layer == null && isAttachedToHandler()) {
            try {
                // Settings are fetched before locking, so a DetachedStateException here reaches
                // the outer catch without the lock being held.
                EditorShowState state = obtainSettings(EditorShowState.class);

                Rect imageRect = state.getImageRect();
                Rect layoutRect = state.getLayoutRect();

                // The fair lock plus the re-check below makes sure only one thread runs
                // createLayer(); a second caller picks up the layer the first one stored.
                lock.lock();
                if (this.layer == null) {
                    try {
                        this.layer = layer = createLayer();
                    } catch (StateModel.DetachedStateException ignored) {
                        return NO_LAYER;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return NO_LAYER;
                    } finally {
                        // This unlocks on every path through the try, including the early returns.
                        // The else branch unlocks on its own. If createLayer() throws, the field
                        // stays null, so the next call tries again.
                        lock.unlock();
                    }
                    // initialise the new layer with the current layout size and image rect
                    if (imageRect.width() > 1) {
                        layer.onSizeChanged(layoutRect.width(), layoutRect.height());
                        layer.onRectChanged(imageRect);
                    }
                    return layer;
                } else {
                    lock.unlock();
                    layer = this.layer;
                }
            } catch (StateModel.DetachedStateException ignored) {
                return NO_LAYER;
            }
        }
        // When detached or when creation failed, the result is NO_LAYER, never null.
        return layer == null ? NO_LAYER : layer;
    }

    @MainThread
    public boolean isDisplayable() {
        return true;
    }

    /**
     * If a layer is selectable or not
     *
     * @return true if a layer should be marked as active
     */
    public boolean isSelectable() {
        return true;
    }

    /**
     * returns the current cached layer
     *
     * @return the cached layer
     */
    public Layer getCachedLayer() {
        return layer;
    }

    /**
     * Gets layer list settings.
     *
     * @return LayerListSettings
     */
    @MainThread
    public LayerListSettings getLayerList() {
        if (layerListSettings == null) {
            layerListSettings = getSettingsModel(LayerListSettings.class);
        }
        return layerListSettings;
    }

    public String getLayerName() {
        return getClass().getSimpleName();
    }

    public float getLayerScale() {
        return 1;
    }

    /**
     * Sets is selected.
     *
     * @param isSelected    the flag if marked as selected or not.
     * @param saveSelection the flag for saving this selection in the layer list.
     */
    protected void applySelected(boolean isSelected, boolean saveSelection) {
        if (selectedState != isSelected) {
            selectedState = isSelected;
            if (isSelected) {
                Integer canvasMode = getCanvasMode();
                if (canvasMode != null) {
                    obtainSettings(EditorShowState.class).setCanvasMode(canvasMode);
                }
                if (saveSelection) {
                    getLayerList().setSelectedLayer(this);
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

    @MainThread
    public final boolean isCurrentLayer() {
        return getLayerList().getCurrentLayer() == this;
    }

    /**
     * Returns a flag that that can be handeld externaly by any thing you want. It will not changed by internal work.
     *
     * @return the state of the flag.
     */
    @MainThread
    public final boolean getFlag() {
        return flag;
    }

    /**
     * return a canvas mode that will be automatically set if this settings gets selected.
     * Return null if you don´t want to apply a canvas mode
     *
     * @return the Canvas Mode Id of null
     */
    @MainThread
    @Nullable
    public Integer getCanvasMode() {
        return null;
    }

    @MainThread
    protected void notifyTouchStart() {
        // Without this guard a cached layer would still get touch calls after the settings are
        // detached.
        if (isAttachedToHandler()) {
            getLayer().onTouchStart();
        }
    }

    @MainThread
    protected void notifyTouchEnd() {
        if (isAttachedToHandler()) {
            getLayer().onTouchEnd();
        }
    }

    /**
     * Sets is selected.
     * Calls applySelected with saveSelection=true
     *
     * @param isSelected the flag
     */
    @CallSuper
    @MainThread
    public void setSelected(boolean isSelected) {
        applySelected(isSelected, true);
    }

    /**
     * Sets flag of Layer that will not used internal.
     *
     * @param flag the flag you want to set.
     */
    @MainThread
    public void setFlag(boolean flag) {
        this.flag = flag;
    }
}
