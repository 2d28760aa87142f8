/*
 * Holds the editor's layer stack, the selected and active layer, the committed layers and the
 * background color, and writes them to a Parcel. The list runs bottom to top: addLayer and
 * bringLayerToFront append, and isTopLayer checks the last entry. A read-write lock guards the
 * list; writers change and bind under the write lock, then call onAttached or onDetached and send
 * change events after releasing it. The list is null after the default constructor until onAttach
 * creates it, puts the main layers first, resolves restored static references and binds each layer
 * to the owner.
 */
package ly.img.android.pesdk.backend.model.state;

import context.AppContext;
import context.ColorResIds;
import context.ThemeAttrIds;

import app.state.events.LayerSettingsList;
import app.state.events.StateHolder;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import ly.img.android.pesdk.backend.layer.base.Layer;
import ly.img.android.pesdk.backend.model.constant.RevertStrategy;
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings;
import ly.img.android.pesdk.backend.model.state.manager.RevertibleField;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.model.state.UiConfigTheme;

public class LayerListSettings extends ImglySettings {

    /**
     * Rebuilds settings through the Parcel constructor; the layers read there are bound to a state
     * holder only later, in onAttach.
     */
    public static final Creator<LayerListSettings> CREATOR = new Creator<LayerListSettings>() {
        @Override
        public LayerListSettings createFromParcel(Parcel in) {
            return new LayerListSettings(in);
        }

        @Override
        public LayerListSettings[] newArray(int size) {
            return new LayerListSettings[size];
        }
    };
    /**
     * Layer stack, bottom first; null until onAttach or the Parcel constructor creates it. History
     * restores it with the settings-list revert strategy.
     */
    @RevertibleField(strategy = RevertStrategy.SETTINGS_LIST_REVERT)
    private LayerSettingsList layerSettingsList = null;
    /**
     * selectedLayer is the chosen layer; activeLayer is an optional UI layer state that takes
     * precedence over it in getCurrentLayer.
     */
    private AbsLayerSettings selectedLayer;
    private AbsUILayerState activeLayer;

    /**
     * RGBA components from 0 to 1, or null before any color is set. hasBackgroundColor is true
     * only after a direct setBackgroundColor call, not for the theme default.
     */
    private float[] backgroundColor = null;
    private boolean hasBackgroundColor = false;

    /**
     * Both locks come from one ReentrantReadWriteLock, so a thread holding the write lock can take
     * it again, as happens when reset calls onAttach.
     */
    private ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    private Lock readLock = rwLock.readLock();
    private Lock writeLock = rwLock.writeLock();
    /**
     * Becomes true only after onAttach completes the setup that uses a state handler.
     */
    private volatile boolean initialized = false;
    private volatile boolean released = false;
    private Bitmap previewBitmap = null;
    /**
     * Weak-keyed set: committing a layer does not keep it reachable, and a collected layer drops
     * out of the set.
     */
    private final Set<AbsLayerSettings> committedLayers = Collections.newSetFromMap(new WeakHashMap<>());

    public LayerListSettings() {
    }

    /**
     * Read order must match writeToParcel: layer list, then color array, then flag byte. A null
     * color written by writeFloatArray comes back as null from createFloatArray.
     */
    protected LayerListSettings(Parcel in) {
        super(in);
        layerSettingsList = new LayerSettingsList(this);
        in.readList(layerSettingsList, AbsLayerSettings.class.getClassLoader());

        backgroundColor = in.createFloatArray();
        hasBackgroundColor = in.readByte() == 1;
    }

    /**
     * Used when there is no state handler. Under the write lock it swaps a static reference for
     * the layer it resolves to against the owner, stores it at the same position and binds it;
     * onAttached runs after unlocking.
     */
    private void initSingleLayerSettings(int position) {
        writeLock.lock();
        AbsLayerSettings settings;
        try {
            StateHolder handler = getOwner();
            settings = layerSettingsList.get(position);
            if (settings instanceof AbsStaticLayerReferance) {
                settings = ((AbsStaticLayerReferance) settings).resolve(handler);
                layerSettingsList.set(position, settings);
            }
            settings.bindStateHolder(handler);
        } finally {
            writeLock.unlock();
        }
        settings.onAttached();
    }

    @Override
    protected void onAttach() {
        super.onAttach();

        StateHolder handler = getOwner();
        // Created here after the default constructor; a list restored from a Parcel is kept.
        if (layerSettingsList == null) {
            layerSettingsList = new LayerSettingsList(this);
        }

        // Without a state handler, only the existing entries are resolved and bound. With one, the
        // main and sub layers are looked up by class name, and null lookups are skipped.
        StateHandler models = getStateHandler();
        if (models != null) {
            AbsLayerSettings[] mainLayerRefs = new AbsLayerSettings[]{
                    models.getModel("ly.img.android.pesdk.backend.model.state.ColorPipetteState", AbsLayerSettings.class),
                    models.getModel("ly.img.android.pesdk.backend.model.state.FocusSettings", AbsLayerSettings.class),
                    models.getModel("ly.img.android.pesdk.backend.model.state.OverlaySettings", AbsLayerSettings.class),
                    models.getModel("ly.img.android.pesdk.backend.model.state.TransformSettings", AbsLayerSettings.class)
            };
            AbsLayerSettings[] subLayerRefs = new AbsLayerSettings[]{
                    models.getModel("ly.img.android.pesdk.backend.model.state.FrameSettings", AbsLayerSettings.class),
                    models.getModel("ly.img.android.pesdk.backend.model.state.BrushSettings", AbsLayerSettings.class)
            };
            boolean[] subLayerFound = new boolean[subLayerRefs.length];

            int position = 0;
            // Main layers go to the bottom in array order. Example: with all four present they
            // take positions 0 to 3, and position ends at 4, the first restored entry.
            for (int i = 0; i < mainLayerRefs.length; i++) {
                if (mainLayerRefs[i] != null) {
                    insertLayer(position++, mainLayerRefs[i]);
                }
            }

            List<AbsLayerSettings> contextSettingsList = getLayerSettingsList();
            // Walks only the entries after the inserted main layers.
            for (; position < contextSettingsList.size(); position++) {
                AbsLayerSettings settings = contextSettingsList.get(position);
                // Restored static layers arrive as references; resolving them against the state
                // handler puts the live layer in their place.
                if (settings instanceof AbsStaticLayerReferance) {
                    settings = ((AbsStaticLayerReferance) settings).resolve(models);
                    contextSettingsList.set(position, settings);
                }

                settings.bindStateHolder(handler);

                // Records which sub layers the restored list already holds, so they keep their
                // saved place and are not appended again.
                for (int i = 0; i < subLayerRefs.length; i++) {
                    if (subLayerRefs[i] == settings) {
                        subLayerFound[i] = true;
                        break;
                    }
                }

                // A restored entry that is the same instance as a main layer would duplicate one
                // just inserted at the bottom, so it is dropped.
                for (int i = 0; i < mainLayerRefs.length; i++) {
                    if (mainLayerRefs[i] == settings) {
                        // The post-decrement keeps the index on the entry that slides into the
                        // gap.
                        contextSettingsList.remove(position--);
                        break;
                    }
                }
            }

            // The order of insertions adds the layer to the top of the list
            for (int i = 0; i < subLayerRefs.length; i++) {
                // Example: a restored list [Brush, Text] finds only Brush, so Frame is appended
                // and the stack ends ColorPipette, Focus, Overlay, Transform, Brush, Text, Frame.
                if (!subLayerFound[i] && subLayerRefs[i] != null) {
                    addLayer(subLayerRefs[i]);
                }
            }

            // The theme default is applied whenever the color was not set directly through
            // setBackgroundColor.
            if (backgroundColor == null || !hasBackgroundColor) {
                applyDefaultBackgroundColor();
            }
            completeAttach();

        } else {
            for (int i = 0; i < layerSettingsList.size(); i++) {
                initSingleLayerSettings(i);
            }
        }
    }

    private void completeAttach() {
        initialized = true;
    }

    @Override
    public boolean hasCustomRevert() {
        // True if any layer needs a custom revert; an empty list gives false.
        for (AbsLayerSettings layerSettings : layerSettingsList) {
            if (layerSettings.hasCustomRevert()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void reset() {
        super.reset();

        // Held across onAttach so readers never see the emptied list in between; insertLayer and
        // addLayer inside take the write lock again, which the reentrant lock allows.
        writeLock.lock();
        try {
            layerSettingsList.clear();
            onAttach();
        } finally {
            writeLock.unlock();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        if (!super.equals(o)) return false;

        // Beyond super.equals, only the layer lists are compared; selection, committed layers and
        // background color do not count.
        LayerListSettings that = (LayerListSettings) o;
        try {
            readLock.lock();
            return layerSettingsList.equals(that.layerSettingsList);

        } finally {
            readLock.unlock();
        }
    }

    /**
     * beginRead and endRead bracket direct use of the live list from getLayerSettingsList. Each
     * beginRead needs an endRead on the same thread, and code between them must not call a method
     * that takes the write lock, because a read lock cannot be upgraded.
     */
    public void beginRead() {
        this.readLock.lock();
    }

    /**
     * The layer is added first, replacing a same-class static layer, and then selected, so the
     * selection events follow the add events.
     */
    public LayerListSettings addLayerAndSelect(AbsLayerSettings layerSettings) {
        addLayer(layerSettings);
        setSelectedLayer(layerSettings);
        return this;
    }

    /**
     * Unlike addLayer, inserts at an index without removing an earlier copy and always binds the
     * owner.
     */
    public LayerListSettings insertLayer(int position, AbsLayerSettings layerSettings) {
        writeLock.lock();
        layerSettingsList.add(position, layerSettings);
        layerSettings.bindStateHolder(getOwner());
        writeLock.unlock();
        layerSettings.onAttached();
        notifyChanged("LayerListSettings.ADD_LAYER");
        notifyChanged("LayerListSettings.LAYER_LIST");

        return this;
    }

    @Override
    public int hashCode() {
        // Mixes in the layer list the same way equals compares it, so equal settings get equal
        // hashes.
        int result = super.hashCode();
        result = 31 * result + layerSettingsList.hashCode();
        return result;
    }

    /**
     * This method adds a layer to the top of the list. A static layer replaces
     * an existing layer of the same class.
     *
     * @param layerSettings to add
     */
    public LayerListSettings addLayer(AbsLayerSettings layerSettings) {

        // A null layer is ignored and no event is sent.
        if (layerSettings != null) {
            writeLock.lock();
            // A static layer replaces the first entry of exactly the same class; subclasses do not
            // match, since getClass results are compared.
            if (layerSettings.isStaticLayer()) {
                AbsLayerSettings exists = null;
                Class<? extends AbsLayerSettings> classType = layerSettings.getClass();

                for (int i = 0, listSize = layerSettingsList.size(); i < listSize; i++) {
                    AbsLayerSettings inList = layerSettingsList.get(i);
                    if (inList.getClass() == classType) {
                        exists = inList;
                        break;
                    }
                }
                if (exists != null) {
                    layerSettingsList.remove(exists);
                }
            } else {
                // A non-static layer already in the list is removed first, so adding it again
                // moves it to the top instead of duplicating it.
                layerSettingsList.remove(layerSettings);
            }
            layerSettingsList.add(layerSettings);
            // Only layers that ask for it are bound here, while insertLayer binds every layer.
            if (layerSettings.needsStateHolder()) {
                layerSettings.bindStateHolder(getOwner());
            }
            writeLock.unlock();
            // onAttached and the events run after the write lock is released.
            layerSettings.onAttached();
            notifyChanged("LayerListSettings.ADD_LAYER");
            notifyChanged("LayerListSettings.LAYER_LIST");
        }

        return this;

    }

    public LayerListSettings bringLayerToFront(AbsLayerSettings layerSettings) {
        if (layerSettings != null) {
            // BRING_TO_FRONT is sent for every non-null layer, even one that is absent or already
            // on top; LAYER_LIST is sent only when the order changed.
            notifyChanged("LayerListSettings.BRING_TO_FRONT");
            boolean changed = false;
            writeLock.lock();
            try {
                int lastPos = layerSettingsList.lastIndexOf(layerSettings);
                // lastIndexOf gives -1 for an absent layer; a result equal to the last index means
                // the layer is already on top.
                if (lastPos >= 0 && lastPos != layerSettingsList.getLastIndex()) {
                    layerSettingsList.remove(layerSettings);
                    layerSettingsList.add(layerSettings);
                    changed = true;
                }
            } finally {
                writeLock.unlock();
            }
            if (changed) {
                notifyChanged("LayerListSettings.LAYER_LIST");
            }
        }
        return this;
    }

    public boolean deselectLayer(AbsLayerSettings layerSettings) {
        // The active UI state is cleared first. Calling setSelectedLayer with the unchanged
        // selection then reapplies that layer's canvas mode and sends RESELECTED_LAYER if a layer
        // is selected.
        if (activeLayer == layerSettings) {
            activeLayer = null;
            notifyChanged("LayerListSettings.ACTIVE_LAYER");
            setSelectedLayer(selectedLayer);
            return true;
        } else if (selectedLayer == layerSettings) {
            setSelectedLayer(null);
            notifyChanged("LayerListSettings.SELECTED_LAYER");
            return true;
        }
        // False when the layer is neither active nor selected.
        return false;
    }

    /**
     * Marks the layer as committed: its editing is done and it stays as it is.
     */
    public LayerListSettings commitLayer(AbsLayerSettings layerSettings) {
        // Committing a layer that is already committed leaves the set unchanged, but
        // LAYER_COMMITTED is still sent.
        committedLayers.add(layerSettings);
        notifyChanged("LayerListSettings.LAYER_COMMITTED");
        return this;
    }

    public boolean isLayerCommitted(AbsLayerSettings layerSettings) {
        return committedLayers.contains(layerSettings);
    }

    /**
     * Ends the editing of the layer: it is committed and no longer selected.
     */
    public LayerListSettings finishEditing(AbsLayerSettings layerSettings) {
        // Commits before deselecting, so handlers of the deselect events already see the layer as
        // committed.
        commitLayer(layerSettings);
        deselectLayer(layerSettings);
        return this;
    }

    public AbsLayerSettings getCurrentLayer() {
        // An active UI layer state takes precedence over the selected layer; the result is null
        // when neither is set.
        return activeLayer == null ? selectedLayer : activeLayer;
    }

    /**
     * This method returns the color of the background
     *
     * @return the red, green, blue and alpha components in the range 0 to 1
     */
    public float[] getBackgroundColor() {
        return backgroundColor;
    }

    public int getBackgroundColorInt() {
        // Scales each 0 to 1 component to 0 to 255 with rounding and packs them as ARGB. Example:
        // {1, 0.5, 0, 1} gives alpha 255, red 255, green 128 and blue 0.
        return Color.argb(
                Math.round(backgroundColor[3] * 255),
                Math.round(backgroundColor[0] * 255),
                Math.round(backgroundColor[1] * 255),
                Math.round(backgroundColor[2] * 255)
        );
    }

    public List<AbsLayerSettings> getLayerSettingsList() {
        // Returns the live list, not a copy. Wrap reads in beginRead and endRead; changes made
        // through it bypass the lock and send no change events.
        return layerSettingsList;
    }

    public AbsLayerSettings getSelectedLayer() {
        return selectedLayer;
    }

    public void applyDefaultBackgroundColor() {
        // A color set directly through setBackgroundColor is never overwritten by the theme.
        if (hasBackgroundColor) {
            return;
        }
        UiConfigTheme settingsTheme = getSettingsModel(UiConfigTheme.class);
        Context context = AppContext.getContext();
        TypedArray themeAttributes = context.obtainStyledAttributes(settingsTheme.getTheme(), new int[]{
                ThemeAttrIds.backgroundColor
        });
        // The theme's background attribute is used if present; otherwise the default color
        // resource is used.
        int backGroundColor = themeAttributes.getColor(0, AppContext.getResources().getColor(ColorResIds.defaultBackgroundColor));
        themeAttributes.recycle();

        setBackgroundColor(backGroundColor);
        // The theme default does not count as a custom background color
        hasBackgroundColor = false;
    }

    public Boolean isTopLayer(AbsLayerSettings layer) {
        readLock.lock();
        try {
            // A negative last index gives false without reading any entry.
            int pos = layerSettingsList.getLastIndex();
            if (pos >= 0) {
                AbsLayerSettings topLayer = layerSettingsList.get(pos);
                if (topLayer == layer) {
                    return true;
                }
            }
            return false;

        } finally {
            readLock.unlock();
        }
    }

    public void endRead() {
        this.readLock.unlock();
    }

    ////
    // Layer List
    ////

    public LayerListSettings removeLayer(AbsLayerSettings layerSettings) {
        // REMOVE_LAYER goes out before the layer leaves the list; LAYER_LIST follows after the
        // removal and onDetached.
        notifyChanged("LayerListSettings.REMOVE_LAYER");
        // Clearing the selection resets the canvas to its default mode and sends SELECTED_LAYER
        // before the removal.
        if (selectedLayer == layerSettings) {
            setSelectedLayer(null);
        }

        writeLock.lock();
        layerSettingsList.remove(layerSettings);
        writeLock.unlock();
        layerSettings.onDetached();
        notifyChanged("LayerListSettings.LAYER_LIST");
        return this;
    }

////
    // Layer Selection
    ////

    /**
     * This method set a layer as active. In addition there
     * #deselectLayer method allow to deselect  the the active layer and set right a the selected one
     *
     * @param activeLayer
     * @return current state
     */
    public LayerListSettings setActiveLayerState(AbsUILayerState activeLayer) {
        // Setting the same state again does nothing and sends no event.
        if (this.activeLayer != activeLayer) {
            if (this.activeLayer != null) {
                // The old state is unselected before the new one is selected; with no new state,
                // the canvas returns to the default mode.
                this.activeLayer.applySelected(false, false);
            }

            this.activeLayer = activeLayer;
            if (this.activeLayer != null) {
                this.activeLayer.applySelected(true, false);
            } else {
                EditorShowState editorShowState = getStateModel(EditorShowState.class);
                editorShowState.setCanvasMode(EditorShowState.defaultCanvasMode);
            }
            notifyChanged("LayerListSettings.ACTIVE_LAYER");
        }

        return this;
    }

    public LayerListSettings setBackgroundColor(int color) {
        // Each call makes a new array, so arrays returned earlier by getBackgroundColor keep the
        // old color. Example: 0x80FF0000 gives {1, 0, 0, about 0.502}.
        backgroundColor = new float[4];
        backgroundColor[0] = Color.red(color) / 255f;
        backgroundColor[1] = Color.green(color) / 255f;
        backgroundColor[2] = Color.blue(color) / 255f;
        backgroundColor[3] = Color.alpha(color) / 255f;
        hasBackgroundColor = true;
        notifyChanged("LayerListSettings.BACKGROUND_COLOR");
        return this;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        readLock.lock();
        try {
            // Transient layers are left out. Static layers are written as references, which
            // onAttach on the reading side resolves back to the live layer.
            List<Parcelable> list = new ArrayList<>(layerSettingsList.size());

            for (int i = 0; i < layerSettingsList.size(); i++) {
                AbsLayerSettings settings = layerSettingsList.get(i);
                if (settings.isTransient()) {
                    continue;
                }

                if (settings.isStaticLayer()) {
                    list.add(new AbsStaticLayerReferance(settings));
                } else {
                    list.add(settings);
                }
            }

            dest.writeList(list);
            // Written under the read lock, in the order the Parcel constructor reads them.
            dest.writeFloatArray(backgroundColor);
            dest.writeByte((byte) (hasBackgroundColor ? 1 : 0));
        } finally {
            readLock.unlock();
        }
    }

    void updateLayerRects(EditorShowState editorShowState) {
        readLock.lock();
        try {
            // The read lock keeps the list from changing while each layer gets the layout size and
            // then the image rect.
            Rect imageRect = editorShowState.getImageRect();
            for (AbsLayerSettings layerSettings : layerSettingsList) {
                Rect viewPort = editorShowState.getLayoutRect();
                Layer layer = layerSettings.getLayer();

                layer.onSizeChanged(viewPort.width(), viewPort.height());
                layer.onRectChanged(imageRect);
            }

        } finally {
            readLock.unlock();
        }
    }

    /**
     * This method sets a layer as selected. Selecting the already selected
     * layer again applies its canvas mode.
     *
     * @param layer to set as selected
     * @return this settings instance
     */
    public LayerListSettings setSelectedLayer(AbsLayerSettings layer) {
        // A new selection unselects the old layer first; selecting null resets the canvas to the
        // default mode.
        if (selectedLayer != layer) {
            if (selectedLayer != null) {
                selectedLayer.applySelected(false, false);
            }
            selectedLayer = layer;

            if (selectedLayer != null) {
                selectedLayer.applySelected(true, false);
            } else {
                EditorShowState editorShowState = getStateModel(EditorShowState.class);
                editorShowState.setCanvasMode(EditorShowState.defaultCanvasMode);
            }
            notifyChanged("LayerListSettings.SELECTED_LAYER");
        } else if (selectedLayer != null) {
            Integer canvasModeInt = selectedLayer.getCanvasMode();
            EditorShowState editorShowState = getStateModel(EditorShowState.class);
            editorShowState.setCanvasMode(canvasModeInt == null ? EditorShowState.defaultCanvasMode : canvasModeInt);
            notifyChanged("LayerListSettings.RESELECTED_LAYER");
        }

        return this;
    }
}
