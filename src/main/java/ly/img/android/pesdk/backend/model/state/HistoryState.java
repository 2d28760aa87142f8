/*
 * Keeps undo and redo history of settings, organized in numbered levels. Each level holds
 * snapshots of saved settings states; position 0 of a level is a base snapshot taken from the
 * level below, or the initial snapshot for level 0, and currentIndices tracks the live position.
 * saveLevelSettings adds a snapshot only when something changed, dropping redo entries past the
 * current position, while undo, redo and rewind move the position and revert settings to the
 * chosen snapshot. Only level 0, the initial snapshot and the registered classes are parcelled;
 * after restore, flushPendingClasses saves those classes as a first snapshot.
 */
package ly.img.android.pesdk.backend.model.state;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;
import android.util.SparseIntArray;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import ly.img.android.pesdk.backend.model.state.manager.ImglyPersistableState;
import ly.img.android.pesdk.backend.model.state.manager.Settings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

public class HistoryState extends ImglyPersistableState {

    public final static Parcelable.Creator<HistoryState> CREATOR = new Parcelable.Creator<HistoryState>() {
        public HistoryState createFromParcel(Parcel in) {
            return new HistoryState(in);
        }

        public HistoryState[] newArray(int size) {
            return new HistoryState[size];
        }
    };
    private final static int BASIC_LEVEL = 0;
    private final SparseIntArray currentIndices = new SparseIntArray();
    private final LevelList levels = new LevelList();
    /**
     * Classes registered per level; on parcelling, all of them are merged and written so a
     * restored instance can snapshot them again.
     */
    private final SparseArray<Class<? extends Settings>[]> registeredClasses = new SparseArray<>();
    private final StateSnapshot initialSnapshot;
    /**
     * True when restored from a parcel; recordSettings then leaves the initial snapshot alone,
     * since it was read from the parcel.
     */
    private final boolean fromParcel;
    private Class<? extends Settings>[] pendingClasses = null;

    public HistoryState() {
        super();
        initialSnapshot = new StateSnapshot();
        fromParcel = false;
        registerClasses(BASIC_LEVEL);
    }

    protected HistoryState(Parcel in) {
        super(in);
        // Reads in the order writeToParcel writes: base data, initial snapshot, a flag byte
        // followed by level 0's index and snapshots, then the class count and classes.
        initialSnapshot = new StateSnapshot(in);
        fromParcel = true;
        registerClasses(BASIC_LEVEL);

        if (in.readByte() == 1) {
            currentIndices.append(BASIC_LEVEL, in.readInt());
            levels.append(BASIC_LEVEL, new StateLevel(in));
        }

        pendingClasses = new Class[in.readInt()];
        for (int i = 0; i < pendingClasses.length; i++) {
            pendingClasses[i] = (Class<? extends Settings>) in.readSerializable();
        }
    }

    @CallSuper
    @Override
    protected void onAttach() {
        super.onAttach();
        StateHandler stateHandler;
        stateHandler = getStateHandler();
        if (stateHandler != null) {
            // Lets each saved state in every level, then the initial snapshot, re-link its layers
            // to the new handler through restoreLayers.
            for (int i = 0; i < levels.size(); i++) {
                for (StateSnapshot snapshot : levels.get(i)) {
                    snapshot.restore(stateHandler);
                }
            }
            initialSnapshot.restore(stateHandler);
        }
    }

    public void flushPendingClasses() {
        // Saves the restored classes as a new level 0 snapshot only if they differ from the
        // current one; the pending list is dropped either way, so this acts once.
        if (pendingClasses != null && pendingClasses.length > 0) {
            int index = levels.get(BASIC_LEVEL).saveSettings(pendingClasses);
            if (index >= 0) {
                currentIndices.append(BASIC_LEVEL, index);
            }
            pendingClasses = null;
        }
    }

    protected StateSnapshot getSnapshotAfter(int level) {
        return getSnapshot(level, +1);
    }

    public int getCurrentIndex(int level) {
        // Clamps the stored position into 0..size()-1, where size() counts the base snapshot; a
        // missing entry reads as 0. With 3 stored snapshots and a stored value of 7, the result is
        // 3.
        return Math.min(
                Math.max(
                        currentIndices.get(level, 0),
                        0),
                levels.get(level).size() - 1);
    }

    protected StateSnapshot getSnapshotBefore(int level) {
        return getSnapshot(level, -1);
    }

    protected StateSnapshot getSnapshot(int level, int i) {
        return levels.get(level).get(getCurrentIndex(level) + i);
    }

    public boolean isFromParcel() {
        return fromParcel;
    }

    public boolean canRedo(int level) {
        return levels.get(level).size() - 1 > getCurrentIndex(level);
    }

    public boolean canUndo(int level) {
        return getCurrentIndex(level) > 0;
    }

    public void clearHistory() {
        // Empties the initial snapshot too, so level 0's base has no states left to revert to.
        levels.get(BASIC_LEVEL).clear();
        currentIndices.put(BASIC_LEVEL, 0);
        initialSnapshot.settingsMap.clear();
        notifyChanged("HistoryState.HISTORY_CREATED");
    }

    @SuppressWarnings("WeakerAccess")
    public void undo(int level) {
        // Takes the snapshot one position back before moving the index; at position 0 the lookup
        // falls back to the base snapshot, and the stored -1 is clamped to 0 on the next read.
        HistoryState.StateSnapshot snapshot = getSnapshotBefore(level);
        int currentIndex = getCurrentIndex(level);
        currentIndices.append(level, currentIndex - 1);
        if (snapshot != null) {
            snapshot.revert();
            notifyChanged("HistoryState.UNDO");
        }
    }

    public final void registerClasses(int level, Class<? extends Settings>... classes) {
        registeredClasses.append(level, classes);
    }

    public void clearLevel(int level) {
        // Drops the stored snapshots but leaves the level's position as it is; getCurrentIndex
        // then clamps it to 0.
        levels.get(level).clear();
        notifyChanged("HistoryState.HISTORY_LEVEL_LIST_CREATED");
    }

    public void rewind(int level) {
        // Position 0 is the base snapshot, so rewinding reverts to the state the level started
        // from.
        StateSnapshot snapshot = levels.get(level).get(0);
        currentIndices.append(level, 0);
        if (snapshot != null) {
            snapshot.revert();
            notifyChanged("HistoryState.REDO");
        }
    }

    public final void saveLevelSettings(int level, Class<? extends Settings>... classes) {
        // The returned index is the new size(), one past the added snapshot's position;
        // getCurrentIndex clamps it back, so the new snapshot becomes current. A -1 means nothing
        // changed and the history is left as it was.
        int index = levels.get(level).saveSettings(classes);

        if (index >= 0) {
            currentIndices.append(level, index);
            notifyChanged("HistoryState.HISTORY_CREATED");
        }
    }

    /**
     * Records the initial state of a settings that will be restored as the first history snapshot.
     *
     * @param clazz      the settings class
     * @param savedState the saved state before the operation
     */
    @CallSuper
    public void recordSettings(Class<? extends Settings> clazz, Settings.SavedState savedState) {
        if (!fromParcel) {
            initialSnapshot.put(clazz, savedState);
        }
    }

    public void redo(int level) {
        StateSnapshot snapshot = getSnapshotAfter(level);
        int currentIndex = getCurrentIndex(level);
        // Mirrors undo: fetches the next snapshot, then advances; past the end the lookup returns
        // null, so the index moves but nothing is reverted.
        currentIndices.append(level, currentIndex + 1);
        if (snapshot != null) {
            snapshot.revert();
            notifyChanged("HistoryState.REDO");
        }
    }

    @CallSuper
    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);

        initialSnapshot.writeSnapshot(out, flags);

        if (currentIndices.size() != 0) {
            out.writeByte((byte) 1);

            out.writeInt(currentIndices.valueAt(BASIC_LEVEL));
            levels.valueAt(BASIC_LEVEL).writeLevel(out, flags);
        } else {
            out.writeByte((byte) 0);
        }

        // Merges every level's registered classes into a set, so a class registered on several
        // levels is written once.
        HashSet<Class<? extends Settings>> classes = new HashSet<>();
        for (int i = 0; i < registeredClasses.size(); i++) {
            Class<? extends Settings>[] registeredClasses = this.registeredClasses.valueAt(i);
            classes.addAll(Arrays.asList(registeredClasses));
        }

        out.writeInt(classes.size());
        for (Class<? extends Settings> clazz : classes) {
            out.writeSerializable(clazz);
        }
    }

    public void removeRegisteredClasses(int level) {
        this.registeredClasses.remove(level);
    }

    public final void updateLevel(int level, Class<? extends Settings>... classes) {
        levels.get(level).updateSettings(classes);
        notifyChanged("HistoryState.HISTORY_CREATED");
    }

    public final void addMissingToLevel(int level, Class<? extends Settings>... classes) {
        levels.get(level).addMissingSettings(classes);
        notifyChanged("HistoryState.HISTORY_CREATED");
    }

    /**
     * Creates an empty level the first time a key is read, so levels.get never returns null and
     * any level number can be used without setup.
     */
    private class LevelList extends SparseArray<StateLevel> {

        @Override
        public StateLevel get(int key) {
            StateLevel out = super.get(key);
            if (out == null) {
                out = new StateLevel(key);
                this.put(key, out);
            }
            return out;
        }
    }

    private class StateSnapshot {
        private final HashMap<Class<? extends Settings>, Settings.SavedState> settingsMap = new HashMap<>();

        private StateSnapshot() {

        }

        private StateSnapshot(Parcel in) {
            int size = in.readInt();
            for (int i = 0; i < size; i++) {
                Class<? extends Settings> clazz = (Class<? extends Settings>) in.readSerializable();
                Settings.SavedState savedState = null;
                if (in.readByte() == 1) {
                    savedState = new Settings.SavedState(in);
                }

                settingsMap.put(clazz, savedState);
            }

        }

        private void restore(StateHandler stateHandler) {
            for (Settings.SavedState state : settingsMap.values()) {
                if (state != null) {
                    state.restoreLayers(stateHandler);
                }
            }
        }

        private void writeSnapshot(Parcel out, int flags) {
            out.writeInt(settingsMap.size());
            for (Map.Entry<Class<? extends Settings>, Settings.SavedState> entry : settingsMap.entrySet()) {
                out.writeSerializable(entry.getKey());
                if (entry.getValue() != null) {
                    out.writeByte((byte) 1);
                    entry.getValue().writeToParcel(out, flags);
                } else {
                    out.writeByte((byte) 0);
                }
            }
        }

        protected boolean containsClass(Class<? extends Settings> clazz) {
            return settingsMap.containsKey(clazz);
        }

        /**
         * Reports a change when any class in other is absent here, maps to null here, or differs
         * by isDifferentFrom; classes present only here do not count.
         */
        protected boolean hasChanges(@NonNull StateSnapshot other) {
            for (Map.Entry<Class<? extends Settings>, Settings.SavedState> entry : other.settingsMap.entrySet()) {
                Settings.SavedState state = settingsMap.get(entry.getKey());
                if (state == null || state.isDifferentFrom(entry.getValue())) {
                    return true;
                }
            }
            return false;
        }

        public void put(Class<? extends Settings> clazz, Settings.SavedState savedState) {
            settingsMap.put(clazz, savedState);
        }

        @SuppressWarnings("WeakerAccess")
        protected void revert() {
            for (Map.Entry<Class<? extends Settings>, Settings.SavedState> entry : settingsMap.entrySet()) {
                Settings settings;
                settings = obtainSettings(entry.getKey());
                if (settings.isRevertible()) {
                    settings.restoreState(entry.getValue());
                }
            }
        }
    }

    /**
     * List of snapshots whose positions are shifted by one: position 0 is the base snapshot taken
     * from outside the list, and position k is stored at index k - 1. size() and removeRange apply
     * the same offset.
     */
    private class StateLevel extends ArrayList<StateSnapshot> {

        private final int levelIndex;

        private StateLevel(int level) {
            super();
            levelIndex = level;
        }

        private StateLevel(Parcel in) {
            super();

            int count = in.readInt();

            // first restore list of snapshots
            for (int i = 0; i < count; i++) {
                StateSnapshot snapshot = new StateSnapshot(in);
                add(snapshot);
            }

            // then restore the level index
            levelIndex = in.readInt();
        }

        private void writeLevel(Parcel out, int flags) {
            // first job is to write all snapshots into the snapshot storage
            out.writeInt(super.size());

            for (int i = 0; i < super.size(); i++) {
                StateSnapshot snap = super.get(i);
                snap.writeSnapshot(out, flags);
            }

            // then write the level index
            out.writeInt(levelIndex);
        }

        /**
         * Truncat level list
         *
         * @param index all Snap Shot after this index will be removed.
         */
        public void truncate(int index) {
            int currentSize = this.size();
            // Keeps positions 0..index and removes the rest; through the shifted removeRange,
            // index 2 on a list of 4 stored snapshots removes stored indices 2 and 3.
            if (currentSize > 0 && currentSize >= index + 1) {
                removeRange(index + 1, currentSize);
            }
        }

        public StateSnapshot get(int i) {
            i--;
            if (i >= 0) {
                return i < super.size() ? super.get(i) : null;
            }
            // Position 0 or below yields the base: the initial snapshot for level 0, otherwise the
            // current snapshot of the level below, which chains down to level 0.
            return levelIndex <= 0 ? initialSnapshot : levels.get(levelIndex - 1).getCurrentSnapshot();
        }

        public StateSnapshot getCurrentSnapshot() {
            return get(getCurrentIndex(levelIndex));
        }

        public final int saveSettings(Class<? extends Settings>... classes) {
            StateSnapshot snapshot = new StateSnapshot();

            for (Class<? extends Settings> clazz : classes) {
                Settings settings = obtainSettings(clazz);
                Settings.SavedState state = settings.saveState();
                snapshot.put(clazz, state);
            }

            // A snapshot with no change from the current one is discarded; otherwise redo entries
            // past the current position are dropped before appending.
            if (getCurrentSnapshot().hasChanges(snapshot)) {
                truncate(getCurrentIndex(levelIndex));
                this.add(snapshot);

                return size();
            }
            return -1;
        }

        @SuppressWarnings("SameParameterValue")
        public final void updateSettings(Class<? extends Settings>... classes) {
            // At position 0 this is the base snapshot, so level 0 writes into the initial snapshot
            // and a higher level into the current snapshot of the level below.
            StateSnapshot currentSnapshot = getCurrentSnapshot();

            for (Class<? extends Settings> clazz : classes) {
                Settings settings = obtainSettings(clazz);
                Settings.SavedState state = settings.saveState();
                currentSnapshot.put(clazz, state);
            }
        }

        @Override
        protected void removeRange(int fromIndex, int toIndex) {
            super.removeRange(fromIndex - 1, toIndex - 1);
        }

        public final void addMissingSettings(Class<? extends Settings>... classes) {
            StateSnapshot currentSnapshot = getCurrentSnapshot();

            for (Class<? extends Settings> clazz : classes) {
                if (!currentSnapshot.containsClass(clazz)) {
                    Settings settings = obtainSettings(clazz);
                    Settings.SavedState state = settings.saveState();
                    if (state != null) {
                        currentSnapshot.put(clazz, state);
                    }
                }
            }
        }

        @Override
        public int size() {
            return super.size() + 1;
        }
    }
}
