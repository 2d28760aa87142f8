/*
 * Settings is the base for settings models that can be snapshotted and put back. Fields carrying a
 * RevertibleField annotation are found by reflection. saveToHistory takes a SavedState snapshot of
 * them and records it in HistoryState. Later, restoreState hands a snapshot to hasChangesIn, which
 * writes differing values back into the fields. If anything differed, it calls onStateRestored and
 * re-sends every change key this instance has recorded. SavedState maps field names to values
 * copied according to each field's RevertStrategy, adds an indexed dump for ImglySettings, and can
 * be written to and read from a Parcel; layer lists are kept as ListItems, each holding its layer
 * and that layer's own nested snapshot.
 */
package ly.img.android.pesdk.backend.model.state.manager;

import app.geometry.RelativeRect;

import revert.Revertible;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import exceptions.StrategyException;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ly.img.android.pesdk.backend.model.constant.RevertStrategy;
import ly.img.android.pesdk.backend.model.state.AbsLayerSettings;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.utils.ValueUtils;

public abstract class Settings<EventEnum extends Enum<?>> extends StateModel implements Cloneable, Parcelable {

  /**
   * Prefix that decides which event keys notifyChangedWithFlag records as belonging to this class.
   */
  private String simpleClassName = getClass().getSimpleName();
  /**
   * Sent after a restore; excluded from changedKeys so a restore never re-sends it as an ordinary
   * changed key.
   */
  private String revertedKey = simpleClassName + ".STATE_REVERTED";
  /**
   * Keys of this class's own events that have been sent, guarded by lock, carried through the
   * parcel and re-sent on every restore; nothing here removes entries, so the set only grows.
   */
  private HashSet changedKeys = new HashSet();

  /**
   * Maps each annotated Field to its RevertibleField annotation; filled by initRevertibleFields
   * and read by SavedState when snapshotting and restoring.
   */
  protected Map revertibleFields = new ConcurrentHashMap();
  /**
   * Last snapshot taken by saveToHistory.
   */
  SavedState savedState = null;
  private boolean revertible;
  /**
   * Set only on copies made by copyAsReverted.
   */
  private boolean cloned = false;


  public Settings() {
    super();
    revertible = initRevertibleFields();
  }

  public Settings(Class settingsInterface) {
    super(settingsInterface);
    revertible = initRevertibleFields();
  }

  /**
   * Reads what writeToParcel wrote after the superclass data: a count, then that many keys; a null
   * parcel skips this.
   */
  protected Settings(Parcel in) {
    super(in);
    if (in != null) {
      int size = in.readInt();
      for (int i = 0; i < size; i++) {
        changedKeys.add(in.readString());
      }
    }
    revertible = initRevertibleFields();
  }

  /**
   * Fair lock guarding changedKeys between notifyChangedWithFlag and notifyChangedKeys.
   */
  private Lock lock = new ReentrantLock(true);

  /**
   * Copies the keys under the lock and sends outside it, so notifyChangedWithFlag can add to
   * changedKeys while the loop runs; each key goes out flagged as reverted, then revertedKey is
   * sent once.
   */
  private void notifyChangedKeys() {
    lock.lock();
    HashSet<String> changedKeys = new HashSet<String>(this.changedKeys);
    lock.unlock();
    for (String key : changedKeys) {
      notifyChangedWithFlag(key, true);
    }
    notifyChanged(revertedKey);
  }

  /**
   * Collects fields annotated with RevertibleField and makes them accessible; a class counts as
   * revertible if it has any, or is an ImglySettings that reports hasRevertibleProperties.
   */
  private boolean initRevertibleFields() {
    boolean revertibleClass = false;
    // getDeclaredFields sees only the runtime class's own fields, so annotated fields of
    // superclasses are not collected.
    Field[] declaredFields = getClass().getDeclaredFields();
    for (Field field : declaredFields) {
      try {
        boolean annotated = false;
        RevertibleField annotation = null;

        Annotation[] declaredAnnotations = field.getDeclaredAnnotations();
        for (Annotation annotationCandidate : declaredAnnotations) {
          if (annotationCandidate.annotationType() == RevertibleField.class) {
            annotation = (RevertibleField) annotationCandidate;
            annotated = true;
            break;
          }
        }


        if (annotated) {
          field.setAccessible(true);
          // Repeated scans put the same Field keys again, so the map does not grow across calls.
          revertibleFields.put(field, annotation);
        }
      } catch (Exception e) {
        // A field whose annotation lookup or setAccessible call throws is logged and left out.
        Log.w("Settings", "ValueField \"" + field.getName() + "\" is not revertible.", e);
      }
    }

    if (revertibleFields.size() > 0 || (this instanceof ImglySettings && ((ImglySettings) this).hasRevertibleProperties())) {
      revertibleClass = true;
    }
    return revertibleClass;
  }

  /**
   * Casts whatever obtainSettings returns, so asking for a non-Settings model class fails with a
   * ClassCastException.
   */
  public Settings findSettings(Class clazz) {
    return (Settings) super.obtainSettings(clazz);
  }

  @Override
  protected void attachToHandler(StateHandler stateHandler) {
    super.attachToHandler(stateHandler);
    // Rescans after attaching, so revertible reflects the class as it stands once attached.
    this.revertible = initRevertibleFields();
  }

  public SavedState saveState() {
    // Non-revertible settings give null; ListItem stores that null and then skips the revert.
    return revertible ? new SavedState(this) : null;
  }

  public Settings copyAsReverted() {
    try {
      Settings clone = (Settings) clone();
      // Marks the copy frozen: isFrozen reports true and restoreState ignores it.
      clone.cloned = true;
      return clone;
    } catch (CloneNotSupportedException e) {
      // If cloning is refused, this same instance comes back unfrozen.
      return this;
    }
  }

  public abstract boolean hasCustomRevert();

  public boolean isRevertible() {
    return revertible;
  }

  public void onReverted() {

  }

  /**
   * Frozen copies return at once; non-revertible settings throw; a null snapshot is only logged.
   * hasChangesIn both detects and restores differences, so onStateRestored and the events follow
   * only when some value actually changed.
   */
  public void restoreState(SavedState savedState) {
    if (cloned) {
      return;
    }
    if (!revertible) {
      throw new RuntimeException("\n The Settings class \"" + getClass() + "\" is not revertible please check #isRevertible()");
    }

    // The parameter is restored here, not the savedState field.
    if (savedState == null) {
      Log.w("Settings", "A revert without a saveState are ignored.");
    } else if (savedState.hasChangesIn(this)) {
      onStateRestored();
      notifyChangedKeys();
    }

  }

  /**
   * Called when a saved state has been put back, before the change events are sent.
   */
  protected void onStateRestored() {
  }

  /**
   * Puts the settings back to their defaults.
   */
  public void reset() {
  }

  public void saveToHistory() {
    // The properties of a subclass exist only after construction, so whether it is revertible is
    // known only now. Skipped while listAttached is set: the host may still change the settings of
    // a list, so a tool panel records the base of its classes when it opens (addMissingToLevel).
    revertible = initRevertibleFields();
    if (!listAttached && revertible) {
      savedState = new SavedState(this);
      // The snapshot is kept in the field and recorded in HistoryState under this runtime class.
      HistoryState settings = obtainSettings(HistoryState.class);
      settings.recordSettings(getClass(), savedState);
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  protected void notifyChanged(String key) {
    // Ordinary changes go through the flagged path with false, so their keys are recorded as well.
    notifyChangedWithFlag(key, false);
  }

  @Override
  protected void notifyChangedWithFlag(String key, boolean wasReverted) {
    // Records keys made of the simple class name, then '.' or '_', then more text. For
    // BrushSettings, "BrushSettings.COLOR" and "BrushSettings_X" are recorded, but
    // "BrushSettingsX.A" and "BrushSettings.STATE_REVERTED" are not; the length check keeps charAt
    // in range.
    if (key.startsWith(simpleClassName)
      && key.length() > simpleClassName.length()
      && !key.equals(revertedKey)
      && (key.charAt(simpleClassName.length()) == '.'
      || key.charAt(simpleClassName.length()) == '_')) {
      lock.lock();
      changedKeys.add(key);
      lock.unlock();
    }

    // Every key is forwarded, whether recorded or not.
    super.notifyChangedWithFlag(key, wasReverted);
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    // Order must match the Parcel constructor: superclass data, count, then keys.
    dest.writeInt(changedKeys.size());
    for (String key : (HashSet<String>) changedKeys) {
      dest.writeString(key);
    }
  }

  @Override
  public boolean isFrozen() {
    return cloned;
  }


  /**
   * Snapshot of one Settings: a map from field name to copied value, plus an optional indexed dump
   * with per-index enabled flags.
   */
  public static class SavedState extends HashMap {

    /**
     * Runtime class as text, carried through the parcel.
     */
    private String settingsClass;
    /**
     * Names of fields whose annotation reports isNonHasChangesMarker; isDifferentFrom skips them.
     */
    private HashSet ignoredKeys = new HashSet();
    /**
     * Filled only for ImglySettings, from createDump and getEnabledStates; the two arrays are read
     * by index together.
     */
    private Object[] indexedValues = null;
    private Boolean[] indexedChanged = null;

    SavedState(Settings settings) {
      settingsClass = settings.getClass().toString();
      saveValues(settings);
      if (settings instanceof ImglySettings) {
        ImglySettings imglySettings = (ImglySettings) settings;
        this.indexedValues = imglySettings.createDump();
        this.indexedChanged = imglySettings.getEnabledStates();
      }
    }

    /**
     * Field order must match writeToParcel exactly; an indexed size of -1 means no indexed dump.
     */
    public SavedState(Parcel in) {
      settingsClass = in.readString();
      ignoredKeys = (HashSet) in.readSerializable();
      indexedChanged = (Boolean[]) in.readSerializable();

      // Map entries come as a count followed by key and value pairs.
      int size = in.readInt();
      for (int i = 0; i < size; i++) {
        put(in.readString(), readValue(in));
      }

      int indexedSize = in.readInt();
      if (indexedSize != -1) {
        indexedValues = new Object[indexedSize];
        for (int i = 0; i < indexedValues.length; i++) {
          indexedValues[i] = readValue(in);
        }
      }
    }

    /**
     * Writes the value into a fresh Parcel, rewinds it and reads it back with the value's class
     * loader, so the result is a separate object; the Parcel is recycled afterwards.
     */
    public static Object deepCopy(Object value) {
      if (value == null) {
        return null;
      }

      Parcel obtain = Parcel.obtain();
      obtain.writeValue(value);
      obtain.setDataPosition(0);
      value = obtain.readValue(value.getClass().getClassLoader());
      obtain.recycle();
      return value;
    }

    /**
     * Produces the stored form of a field value. PRIMITIVE keeps the same reference, CLONE_REVERT
     * deep copies, SETTINGS_LIST_REVERT wraps layers in ListItems, REVERTIBLE_INTERFACE stores
     * createRevertState, NONE yields null. Any other enum constant throws StrategyException.
     */
    protected static Object snapshotValue(Object object, RevertStrategy revertStrategy) {
      if (object == null) {
        return null;
      }
      switch (revertStrategy) {
        case CLONE_REVERT:
          object = deepCopy(object);
          break;
        case PRIMITIVE:
          break;
        case SETTINGS_LIST_REVERT:
          object = copyLayerList(object);
          break;
        case REVERTIBLE_INTERFACE:
          object = ((Revertible) object).createRevertState();
          break;
        case NONE:
          object = null;
          break;
        default:
          throw new StrategyException("Strategy: " + revertStrategy.name());
      }
      return object;
    }

    /**
     * Returns a deep copy only for CLONE_REVERT; every other strategy gets the same object back.
     */
    protected static Object copyIfCloned(Object object, RevertStrategy revertStrategy) {
      if (revertStrategy == RevertStrategy.CLONE_REVERT) {
        object = deepCopy(object);
      }
      return object;
    }

    /**
     * Wraps each layer whose includeInHistory is true in a ListItem, which snapshots it; excluded
     * layers are dropped, so a revert rebuilds the list without them. Elements must be
     * AbsLayerSettings, and a non-list throws.
     */
    public static Object copyLayerList(Object object) {
      if (object == null) {
        return null;
      } else if (object instanceof List) {
        ArrayList settingsListHistoryItems = new ArrayList(((List) object).size());

        for (Object layerSettings : (List) object) {
          if (((AbsLayerSettings) layerSettings).includeInHistory()) {
            settingsListHistoryItems.add(new ListItem((AbsLayerSettings) layerSettings));
          }
        }

        return settingsListHistoryItems;
      } else {
        throw new RuntimeException("SETTINGS_LIST_REVERT Strategy for type " + object.getClass() + " is not possible");
      }
    }

    /**
     * A stored value counts as a layer list only if its first element is a ListItem, so empty
     * lists are skipped.
     */
    private boolean isLayerList(Object object) {
      return object instanceof List
        && !((List) object).isEmpty()
        && ((List) object).get(0) instanceof ListItem;
    }

    /**
     * Null snapshots, from a null field or NONE, are not stored, so hasChanges later compares
     * those fields against null. An ignored key is recorded only when its value is stored.
     */
    private void saveValues(Settings settings) {
      Set<Map.Entry> set = settings.revertibleFields.entrySet();
      for (Object entryObject : set) {
        Map.Entry entry = (Map.Entry) entryObject;

        Field field = (Field) entry.getKey();
        RevertibleField info = (RevertibleField) entry.getValue();
        try {
          Object fieldValue = field.get(settings);
          Object o = snapshotValue(fieldValue, info.strategy());

          if (o != null) {
            if (info.isNonHasChangesMarker()) {
              ignoredKeys.add(field.getName());
            }
            put(field.getName(), o);
          }
        } catch (IllegalAccessException e) {
          Log.w("Settings", "Value \"" + field.getName() + "\" is not readable.", e);
        }
      }
    }

    /**
     * Mirrors writeValue: a zero byte means null; otherwise the class comes first, then a payload
     * chosen in the same order of checks as writeValue, which must stay in step.
     */
    private Object readValue(Parcel in) {
      if (in.readByte() == 0) {
        return null;
      }

      Class clazz = (Class) in.readSerializable();

      // DumpEntries are not written to the parcel, only their class.
      if (DumpEntry.class.isAssignableFrom(clazz)) {
        return DumpEntry.Skipped.INSTANCE;
      }
      // Lists are rebuilt element by element through their default constructor.
      if (List.class.isAssignableFrom(clazz)) {
        try {
          int listSize = in.readInt();
          // The recorded list class is instantiated reflectively, so it needs an accessible
          // no-argument constructor.
          List object = (List) clazz.newInstance();

          for (int i = 0; i < listSize; i++) {
            object.add(readValue(in));
          }

          return object;
        } catch (IllegalAccessException | InstantiationException e) {
          throw new IllegalStateException("List implementation must have a default constructor!", e);
        }
      }

      if (ListItem.class.isAssignableFrom(clazz)) {
        return new ListItem(in);
      }

      if (Parcelable.class.isAssignableFrom(clazz)) {
        return in.readParcelable(clazz.getClassLoader());
      }

      return in.readSerializable();
    }

    /**
     * Compares each annotated field with its snapshot and, where they differ, writes the snapshot
     * back according to the strategy, so detection and restore happen in one pass; returns whether
     * any field differed.
     */
    private boolean hasChanges(Settings settings) {
      boolean changed = false;

      Set<Map.Entry> set = settings.revertibleFields.entrySet();
      for (Map.Entry entry : set) {
        Field field = (Field) entry.getKey();
        RevertibleField info = (RevertibleField) entry.getValue();


        // Fields that isOnlyHasChangesMarker reports are neither compared nor restored.
        if (info.isOnlyHasChangesMarker()) {
          continue;
        }
        try {
          String name = field.getName();
          // A field absent from the map yields null here.
          Object savedState = get(name);
          Object actualValue = field.get(settings);

          if (valuesDiffer(actualValue, savedState, name)) {
            changed = true;

            if (info.strategy() == RevertStrategy.CLONE_REVERT) {
              // Copies again so the stored snapshot stays untouched for later reverts.
              field.set(settings, deepCopy(savedState));
            } else if (info.strategy() == RevertStrategy.REVERTIBLE_INTERFACE) {
              Revertible valueRevert = (Revertible) actualValue;
              if (actualValue != null) {
                // Reverts the current object in place; a null current value is left as is.
                valueRevert.revertTo(savedState);
              }
            } else if (info.strategy() == RevertStrategy.SETTINGS_LIST_REVERT) {
              if (savedState instanceof List) {
                List myValues = (List) field.get(settings);
                if (myValues != null) {
                  // Refill the existing list instead of replacing it.

                  myValues.clear();
                  // Restore the layers from the saved state
                  for (Object listItem : (List) savedState) {
                    if (listItem instanceof ListItem) {
                      ListItem item = (ListItem) listItem;
                      // Each layer first takes back its own nested snapshot, then is re-added in
                      // saved order; layers absent from the snapshot leave the list.
                      item.revert();
                      myValues.add(item.layerSettings);
                    }
                  }
                }
              }
            } else {
              // null cannot be set into a primitive field, so that case is skipped; other fields
              // may be set to null.
              if (!field.getType().isPrimitive() || savedState != null) {
                field.set(settings, savedState);
              }
            }
          }
        } catch (IllegalAccessException e) {
          Log.w("Settings", "Value \"" + field.getName() + "\" is not revertible.", e);
        }
      }

      return changed;
    }

    /**
     * Deep, ordered comparison. Both null are equal and one null differs. Lists go index by index:
     * [1,2] against [1,3] differs at index 1, and [1,2] against [1,2,3] differs by size. Maps,
     * sets and same-class Settings have their own checks; then identity, equals,
     * ValueUtils.valuesEqual and RelativeRect.approxEquals. Anything left differs, and key is only
     * passed along.
     */
    private boolean valuesDiffer(Object a, Object b, String key) {

      // catch the easiest stuff
      if (a == null && b == null && a == b) {
        return false;
      } else if (a == null || b == null) {
        return true;
      } else if (a instanceof List && b instanceof List) {
        List listA = (List) a;
        List listB = (List) b;

        if (listA.size() != listB.size()) {
          return true;
        } else {
          int size = listA.size();
          for (int i = 0; i < size; i++) {
            if (valuesDiffer(listA.get(i), listB.get(i), key)) {
              return true;
            }
          }
          return false;
        }
      } else if (a instanceof Map && b instanceof Map) {
        return isMapDifferent((Map) a, (Map) b, key);
      } else if (a instanceof Set && b instanceof Set) {
        return isSetDifferent((Set) a, (Set) b, key);
      } else if (a instanceof AbsLayerSettings && b instanceof AbsLayerSettings
        && a.getClass() == b.getClass()) {
        // Layers of the same class are treated as unchanged here.
        return false;
      } else if (a instanceof Settings && b instanceof Settings) {
        Settings settingsA = (Settings) a;
        Settings settingsB = (Settings) b;

        // Differs when the classes differ or fresh snapshots of both differ.
        return !(a.getClass() == b.getClass()
          && !(new SavedState(settingsA)).isDifferentFrom(new SavedState(settingsB)));
      } else if (a instanceof DumpEntry && b instanceof DumpEntry) {
        // Only two DumpEntry.Value objects can differ, so Skipped placeholders read from a parcel
        // never count as changes.
        return a instanceof DumpEntry.Value &&
          b instanceof DumpEntry.Value && !a.equals(b);
      } else if (a == b) {
        return false;
      } else if (a.equals(b)) {
        return false;
      } else if (ValueUtils.valuesEqual(a, b)) {
        return false;
      } else if (a instanceof RelativeRect && b instanceof RelativeRect) {
        if (((RelativeRect) a).approxEquals(b)) {
          return false;
        }
      }

      return true;
    }

    /**
     * Same size and every element of a contained in b means equal; membership uses contains, not
     * valuesDiffer. Example: {1,2} against {1,3} differs because 2 is missing.
     */
    private boolean isSetDifferent(Set a, Set b, String key) {
      if (a == null && b == null) {
        return false;
      } else if (a == null || b == null) {
        return true;
      } else if (a.size() == b.size()) {
        Iterator iter = a.iterator();

        Object element;
        do {
          if (!iter.hasNext()) {
            return false;
          }

          element = iter.next();
        } while (b.contains(element));

        return true;
      } else {
        return true;
      }
    }

    /**
     * Same size and no key of a whose values differ; a key missing from b gives null there, which
     * differs unless a's value is null too.
     */
    private boolean isMapDifferent(Map a, Map b, String key) {
      if (a == null && b == null) {
        return false;
      } else if (a != null && b != null) {
        if (a.size() != b.size()) {
          return true;
        } else {
          Iterator keysA = a.keySet().iterator();
          Object keyA;

          do {
            if (!keysA.hasNext()) {
              return false;
            }

            keyA = keysA.next();
          } while (!valuesDiffer(a.get(keyA), b.get(keyA), key));

          return true;
        }
      } else {
        return true;
      }
    }

    /**
     * Writes a marker byte, then the class, then a payload. DumpEntry writes no payload, lists
     * write their size and recurse, and types that are neither Parcelable nor Serializable throw.
     */
    private void writeValue(Parcel parcel, int flags, Object value) {
      if (value == null) {
        parcel.writeByte((byte) 0);
        return;
      }

      parcel.writeByte((byte) 1);
      parcel.writeSerializable(value.getClass());

      if (value instanceof DumpEntry) {
        // DumpEntries are not written
      } else if (value instanceof List) {
        List list = (List) value;

        parcel.writeInt(list.size());

        for (Object o : list) {
          writeValue(parcel, flags, o);
        }
      } else if (value instanceof ListItem) {
        ((ListItem) value).writeToParcel(parcel, flags);
      } else if (value instanceof Parcelable) {
        parcel.writeParcelable((Parcelable) value, flags);
      } else if (value instanceof Serializable) {
        parcel.writeSerializable((Serializable) value);
      } else {
        throw new IllegalStateException(
          "Unsupported type in parcel. Value dump item should be either serializable, " +
            "parcelable or persistent = false: type = " + value.getClass());
      }
    }

    /**
     * After unparceling, reattaches every stored layer list's layers to the handler, or fetches
     * layers that were not parcelled; only map entries are visited, not indexedValues.
     */
    public void restoreLayers(StateHandler stateHandler) {
      Collection<Object> values = values();
      for (Object object : values) {
        if (isLayerList(object)) {
          for (ListItem listItem : ((List<ListItem>) object)) {
            listItem.restoreTo(stateHandler);
          }
        }

      }
    }

    /**
     * Differs if other is null, the entry counts differ, any non-ignored entry differs, or any
     * enabled indexed value differs.
     */
    public boolean isDifferentFrom(SavedState other) {
      if (other == null) {
        return true;
      }
      // entrySet().size() counts map entries; size() is overridden to report the indexed length.
      if (entrySet().size() != other.entrySet().size()) {
        return true;
      }

      for (Object entryObject : entrySet()) {
        Map.Entry entry = (Map.Entry) entryObject;
        String key = (String) entry.getKey();

        if (!ignoredKeys.contains(key) && valuesDiffer(entry.getValue(), other.get(key), (String) entry.getKey())) {
          return true;
        }
      }

      // A snapshot without an indexed dump compares its map only; otherwise an entry is compared
      // only when its indexedChanged flag is true.
      for (int i = 0; indexedValues != null && i < indexedValues.length; i++) {
        if (indexedChanged[i] && valuesDiffer(indexedValues[i], other.indexedValues[i], "Value at index:" + i)) {
          return true;
        }
      }

      return false;
    }

    public boolean hasChangesIn(Settings settings) {
      boolean imglyHasChanges = false;

      // Both checks run even when the first finds changes, so restoreable fields and the indexed
      // dump are both handled.
      boolean changed = hasChanges(settings);
      if (settings instanceof ImglySettings) {
        imglyHasChanges = ((ImglySettings) settings).hasDifferences(indexedValues);
      }

      return changed || imglyHasChanges;
    }

    @Override
    public int size() {
      // Reports the indexed dump length when present; code that needs the map count uses
      // super.size().
      return indexedValues != null ? indexedValues.length : super.size();
    }

    /**
     * Order must match the Parcel constructor; -1 marks a missing indexed dump.
     */
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(settingsClass);
      dest.writeSerializable(ignoredKeys);
      dest.writeSerializable(indexedChanged);

      dest.writeInt(super.size());
      for (Object o : entrySet()) {
        Map.Entry e = (Map.Entry) o;
        dest.writeString((String) e.getKey());
        writeValue(dest, flags, e.getValue());
      }

      if (indexedValues != null) {
        dest.writeInt(indexedValues.length);
        for (Object indexedValue : indexedValues) {
          writeValue(dest, flags, indexedValue);
        }
      } else {
        dest.writeInt(-1);
      }
    }


    /**
     * One layer of a snapshotted layer list: its class, the layer itself and the layer's own
     * snapshot.
     */
    protected final static class ListItem {
      private final Class layerClass;
      protected AbsLayerSettings layerSettings;
      private final SavedState savedState;

      public ListItem(AbsLayerSettings layerSettings) {
        layerClass = layerSettings.getClass();
        this.layerSettings = layerSettings;

        // Released or temporary layers get no snapshot, so revert leaves them unchanged.
        savedState = layerSettings.isReleased() ||
          layerSettings.isTemporary() ? null : layerSettings.saveState();
      }

      /**
       * Mirrors writeToParcel: class, layer (possibly null), then a flag byte and an optional
       * nested SavedState.
       */
      private ListItem(Parcel in) {
        layerClass = (Class) in.readSerializable();
        layerSettings = in.readParcelable(AbsLayerSettings.class.getClassLoader());
        savedState = in.readByte() == 1 ? new SavedState(in) : null;
      }

      /**
       * A layer that was not parcelled is fetched from the handler by class; one that was is
       * attached, which rescans its revertible fields.
       */
      public void restoreTo(StateHandler stateHandler) {
        Settings settings = layerSettings;
        if (settings == null) {
          layerSettings = (AbsLayerSettings) stateHandler.getSettingsModel(layerClass);
        } else {
          settings.attachToHandler(stateHandler);
        }
      }

      /**
       * Throws if restoreTo has not supplied a layer.
       */
      void assertValid() {
        if (layerSettings == null) {
          throw new IllegalStateException("The layer of " + layerClass + " was not restored");
        }
      }

      public void revert() {
        if (savedState != null) {
          layerSettings.restoreState(savedState);
        }
      }

      public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(layerClass);
        // Temporary or released layers are written as null, which makes restoreTo fetch them by
        // class after reading.
        if (layerSettings != null && !layerSettings.isTemporary() && !layerSettings.isReleased()) {
          dest.writeParcelable(layerSettings, flags);
        } else {
          dest.writeParcelable(null, flags);
        }

        if (savedState != null) {
          dest.writeByte((byte) 1);
          savedState.writeToParcel(dest, flags);
        } else {
          dest.writeByte((byte) 0);
        }
      }

      @Override
      public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ListItem listItem = (ListItem) o;

        if (layerClass != listItem.layerClass) return false;

        // Equal when the layer classes match and both snapshots are null or neither differs from
        // the other; the layer instances themselves are not compared.
        return savedState != null ? !savedState.isDifferentFrom(listItem.savedState) : listItem.savedState == null;
      }

      @Override
      public int hashCode() {
        // Combines the layer's hash with the snapshot's hash, or 0 when there is no snapshot.
        int result = layerSettings.hashCode();
        result = 31 * result + (savedState != null ? savedState.hashCode() : 0);
        return result;
      }

      @Override
      public String toString() {
        return "SettingsListHistoryItem{" +
          "layerSettings=" + layerClass +
          ", saveState=" + savedState +
          '}';
      }
    }
  }
}
