package ly.img.android.pesdk.backend.model.state.manager;

import app.state.events.StateHolder;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import config.ConfigKey;
import editor.EditorType;
import keys.SettingsKey;
import ly.img.android.pesdk.utils.DebugInfo;
import ly.img.android.pesdk.utils.TempFileUtils;
import resolver.KeyResolver;

/**
 * A SettingsList contains the saved settings models.
 * A SettingsList can be serialized.
 * A SettingsList can not contain multiple Settings models of the same Type, a SettingsList represented a snapshot and no history.
 */
public class SettingsList implements Parcelable, StateHolder, Closeable {

  /**
   * Set this on true, to get the creation StackTrace in a {@link #finalize()} error.
   *
   * @see #creatorStackTrace
   * @see #finalize()
   */
  public static boolean DEBUG_SETTINGS_LIST_CREATOR = false;
  public static final Creator<SettingsList> CREATOR = new Creator<SettingsList>() {
    @Override
    public SettingsList createFromParcel(Parcel in) {
      return new SettingsList(in);
    }

    @Override
    public SettingsList[] newArray(int size) {
      return new SettingsList[size];
    }
  };
  /**
   * Fair lock shared by all lists while parceling or releasing temp file keys.
   */
  protected static final Lock sharedLock = new ReentrantLock(true);
  /**
   * The key - settings map.
   */
  protected Map settingsMap;
  /**
   * contains all keys of {@link TempFileUtils} that are needed to save the settings.
   */
  protected final HashSet pendingKeys = new HashSet<>();
  private final EditorType config;
  private boolean keepFiles = false;

  private final AtomicInteger refCount = new AtomicInteger(1);
  private boolean released = false;
  private File tempFile = null;

  /**
   * If {@link #DEBUG_SETTINGS_LIST_CREATOR} set to true,this contains the creation StackTrace.
   */
  public String creatorStackTrace = "Set SettingsList.DEBUG_SETTINGS_LIST_CREATOR = true," +
    " to get a creator StackTrace.";

  /**
   * Only this constructor starts with a concurrent map and registers with the event dispatcher;
   * the map variant keeps whatever map it is handed.
   */
  public SettingsList(final EditorType config) {
    if (DEBUG_SETTINGS_LIST_CREATOR) {
      creatorStackTrace = DebugInfo.getStackTraceString();
    }
    this.config = config;
    settingsMap = new ConcurrentHashMap<>();
    ImglyEventDispatcher.register(this);
  }

  protected SettingsList(final EditorType config, Map settingsMap) {
    if (DEBUG_SETTINGS_LIST_CREATOR) {
      creatorStackTrace = DebugInfo.getStackTraceString();
    }
    this.config = config;
    this.settingsMap = settingsMap;
  }

  protected SettingsList(Parcel in) {
    if (DEBUG_SETTINGS_LIST_CREATOR) {
      creatorStackTrace = DebugInfo.getStackTraceString();
    }
    config = (EditorType) in.readSerializable();
    final Parcel loadParcel = Parcel.obtain();
    sharedLock.lock();
    try {
      FileInputStream fIn = null;

      // The outer parcel carries only the config, the temp file reference, the keep flag and the
      // key list; the settings themselves are read back from that file, in the same order
      // writeToParcel wrote them.
      tempFile = (File) in.readSerializable();

      keepFiles = in.readInt() == 1;
      int size = in.readInt();

      for (int i = 0; i < size; i++) {
        String key = in.readString();
        pendingKeys.add(key);
      }

      try {
        fIn = new FileInputStream(tempFile);

        ByteArrayOutputStream output = new ByteArrayOutputStream();

        // Reads the whole dump in 16 KiB chunks, since a Parcel can only unmarshall from one byte
        // array.
        byte[] buffer = new byte[1024 * 16];
        int len;
        while ((len = fIn.read(buffer, 0, buffer.length)) != -1) {
          output.write(buffer, 0, len);
        }

        output.flush();

        byte[] bytes = output.toByteArray();
        loadParcel.unmarshall(bytes, 0, bytes.length);

        loadParcel.setDataPosition(0);
        // The stored count is the full map size, but entries that were skipped on write make this
        // loop read past the written data; a null class read is then dropped instead of stored.
        int length = loadParcel.readInt();
        Map<Class<? extends Settings>, Settings> map = new HashMap<>(length);
        for (int i = 0; i < length; i++) {
          Class settingsClass = ((Class) loadParcel.readSerializable());
          if (settingsClass != null) {
            map.put(settingsClass, (Settings) loadParcel.readParcelable(
              settingsClass.getClassLoader()));
          }
        }
        settingsMap = new HashMap(map);
        // All models are attached before any history snapshot, so a model's saveToHistory can look
        // up sibling settings that already point at this list.
        for (StateModel settings : map.values()) {
          settings.attach(this);
        }
        for (StateModel settings : map.values()) {
          if (settings instanceof Settings) {
            ((Settings) settings).saveToHistory();
          }
        }


        fIn.close();
      } catch (IOException e) {
        e.printStackTrace();
        if (fIn != null) {
          try {
            fIn.close();
          } catch (IOException ignored) {
          }
        }
        // On a read failure the list starts empty rather than half loaded, and the pending keys
        // read above are kept so release can still free them.
        settingsMap = new HashMap<>();
        loadParcel.recycle();
      }
    } finally {
      sharedLock.unlock();
    }
  }

  /**
   * As a given Class of Settings implementation you will get the attached implementation to this Settings list.
   * The method will make sure that an instance of that Settings was "created" by checking that the Settings was requested once.
   *
   * @param settingsClass the of the Settings you want to get
   * @return an instance of that Settings
   */
  @Override
  public Settings getSettings(Class settingsClass) {
    return (Settings) obtainSettings(settingsClass);
  }

  @Override
  public synchronized StateModel getSettingsByKey(SettingsKey settingsKey) {
    return obtainSettings(KeyResolver.toStateClass(settingsKey));
  }

  /**
   * Reset the given settings
   *
   * @param settingsClass the Settings to reset
   */
  @Override
  public void resetSettings(Class settingsClass) {
    final Settings settings = (Settings) settingsMap.get(settingsClass);
    if (settings != null) {
      settings.onReverted();
    }
  }


  public boolean getKeepFiles() {
    return keepFiles;
  }

  /**
   * Call {@link #release()} to release the temp files if SettingsList not used anymore.
   */
  @Override
  public void close() {
    release();
  }

  /**
   * get the settings of the given Class.
   * If the settings has not been created yet it will be done.
   *
   * @param settingsClass the base class of the given settings you want to get
   * @return an instance of the settings implementation for the Settings
   */
  public synchronized StateModel obtainSettings(Class settingsClass) {
    // The concrete class depends on the editor config, while the map is keyed by the root class,
    // so a subclass and its root share one slot per list.
    Class stateClass = StateHandler.findStateClass(config, settingsClass);
    Class settingsRoot = StateHandler.findRootClass(settingsClass);

    StateModel settings = (StateModel) settingsMap.get(settingsRoot);
    if (settings == null) {
      try {
        Constructor constructor;
        try {
          constructor = stateClass.getConstructor();
        } catch (Exception e) {
          throw new RuntimeException("StateClass: \"" + stateClass + "\" has no default constructor");
        }

        settings = (StateModel) constructor.newInstance();

        // Stored before attach so that a model asking for itself while attaching finds this
        // instance instead of creating a second one.
        settingsMap.put(settingsRoot, settings);

        settings.attach(this);

        if (settings instanceof Settings) {
          ((Settings) settings).saveToHistory();
        }
      } catch (Exception e) {
        throw new RuntimeException("Error while instance settings class", e);
      }
    }

    return settings;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public void setKeepFiles(boolean keepFiles) {
    this.keepFiles = keepFiles;
  }

  @Override
  public boolean hasConfigKey(ConfigKey key) {
    return config.hasKey(key);
  }

  /**
   * This finalize method to warn the developer if he forgot to call {@link #release()}
   */
  @Override
  protected void finalize() throws Throwable {
    // Only a fallback: finalization time is not guaranteed, so temp files may live long after the
    // list is unreachable.
    if (!released) {
      Log.e("IMGLY", "Unreleased SettingsList detected. " +
        "You need to call SettingsList.release()" + " to release the junk files." + "\n" + creatorStackTrace);
      release();
    }
    super.finalize();
  }

  public void release() {
    // The first call that drops the count to zero wins; later calls and the finalizer do nothing
    // once released is set.
    if (!released && refCount.decrementAndGet() <= 0) {
      released = true;
      sharedLock.lock();
      try {
        // Held under the shared lock so keys are not freed while another list is collecting them
        // during writeToParcel.
        TempFileUtils.releaseKeys(pendingKeys);
        pendingKeys.clear();
      } finally {
        sharedLock.unlock();
      }
      try {
        if (tempFile != null) {
          tempFile.delete();
        }
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public EditorType getConfig() {
    return config;
  }

  @Override
  public void writeToParcel(Parcel parcel, int i) {
    sharedLock.lock();
    Parcel saveParcel = Parcel.obtain();
    HashSet<String> keys = new HashSet<>();
    // Key collection starts before any settings are parceled, so temp files written by the
    // settings during parceling are recorded and kept alive.
    if (keepFiles) {
      TempFileUtils.collectKeysInto(keys);
    }
    try {
      parcel.writeSerializable(config);

      saveParcel.writeInt(settingsMap.size());
      for (Object o : settingsMap.entrySet()) {
        Map.Entry entry = (Map.Entry) o;

        // Only Settings with a non-null key are written; plain state models are not saved with the
        // list.
        if ((entry.getValue() instanceof Settings) && (entry.getKey() != null)) {
          saveParcel.writeSerializable((Serializable) entry.getKey());
          saveParcel.writeParcelable((Settings) entry.getValue(), i);
        }
      }

      byte[] bytes = saveParcel.marshall();

      try {
        // The settings go to a temp file instead of the parcel itself, which keeps the parcel
        // small; the file is removed by release or at VM exit.
        File tempFile = File.createTempFile("settingsFile", "dump");
        tempFile.deleteOnExit();

        OutputStream out = new BufferedOutputStream(
          new FileOutputStream(tempFile));
        out.write(bytes);

        out.close();

        parcel.writeSerializable(tempFile);
        parcel.writeInt(keepFiles ? 1 : 0);
        parcel.writeInt(keys.size());
        for (String key : keys) {
          parcel.writeString(key);
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    } finally {
      // Passing null ends the collection that was started above, also when writing throws.
      TempFileUtils.collectKeysInto(null);
      sharedLock.unlock();
      saveParcel.recycle();
    }
  }
}
