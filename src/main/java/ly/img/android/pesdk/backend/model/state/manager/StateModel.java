package ly.img.android.pesdk.backend.model.state.manager;

import state.StateListener;
import app.state.events.StateHolder;
import android.os.Parcel;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Iterator;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.reflect.KClass;

import config.ConfigKey;
import editor.EditorType;
import keys.SettingsKey;
import ly.img.android.pesdk.utils.WeakCallSet;
import parceling.ParcelableHelper;
import resolver.KeyResolver;

/**
 * Represents the class which contains some state
 */
public abstract class StateModel {
  private static final class CallbackSet extends WeakCallSet {
    public void notifyCallbacks(String reason) {
      Iterator iterator = iterator();
      while (iterator.hasNext()) {
        ((StateListener) iterator.next()).onStateChanged(reason);
      }
    }
  }

  /**
   * Held weakly so a model never keeps its list or handler alive; once the owner is collected,
   * isDetached reports true.
   */
  private WeakReference owner = new WeakReference(null);
  private boolean attached = false;
  protected boolean listAttached = false;
  private CallbackSet callbacks = new CallbackSet();
  private EditorType configType = EditorType.UNKNOWN;

  /**
   * Creates a new empty StateModel
   */
  public StateModel() {
  }

  /**
   * Creates a new detached model, similar to default Constructor
   *
   * @param detached just any value
   */
  public StateModel(Class detached) {

  }

  protected StateModel(Parcel in) {
    if (in != null) {
      ParcelableHelper.readTypeMarker(this.getClass(), in);
      configType = (EditorType) in.readSerializable();
    }
  }

  /**
   * A model keeps its first known config; attaching it to an owner of another editor type throws,
   * while UNKNOWN accepts any owner.
   */
  protected void attach(StateHolder owner) {
    EditorType before = configType;
    configType = owner.getConfig();
    if (before != EditorType.UNKNOWN && configType != before) {
      throw new IllegalArgumentException("Mixed Settings, found " + before +
        " Settings in " + configType + " config");
    }
    // listAttached marks a list owner and is never cleared here, unlike attached, which
    // moveToHandler resets.
    listAttached = true;
    this.owner = new WeakReference(owner);
    attached = true;
    onAttach();
    onReady();
  }

  protected void attachToHandler(StateHandler stateHandler) {
    EditorType before = configType;
    configType = stateHandler.getConfig();
    if (before != EditorType.UNKNOWN && configType != before) {
      throw new IllegalArgumentException("Mixed Settings, found " + before +
        " Settings in " + configType + " config");
    }

    owner = new WeakReference(stateHandler);
    attached = true;
    onAttach();
    onReady();
    onBind(stateHandler);
    stateHandler.registerStateModel(this);
  }

  /**
   * Will be called when the Model is attached to a {@link StateHandler}, after {@link #onReady()}.
   */
  protected void onBind(StateHandler stateHandler) {
  }

  /**
   * Will be called when the Model is attached to its StateHolder, before {@link #onReady()}.
   */
  protected void onAttach() {
  }


  /**
   * Unregisters only from a different handler, so moving to the same handler keeps its
   * registration; onAttach and onReady are not called again.
   */
  protected void moveToHandler(StateHandler stateHandler) {
    StateHolder s = (StateHolder) owner.get();
    if (s instanceof StateHandler && s != stateHandler) {
      ((StateHandler) s).unregisterStateModel(this);
    }
    attached = false;
    owner = new WeakReference(stateHandler);
  }


  /**
   * Remove a callback from this model.
   *
   * @param callback the object you registered with {@link StateModel#addCallback(StateListener)}
   */
  public synchronized void removeCallback(StateListener callback) {
    // Removing on a frozen model throws, while adding only logs a warning and returns.
    if (isFrozen()) {
      throw new RuntimeException(getClass().getName() + " is frozen and can not have an callback");
    }
    callbacks.remove(callback);
  }

  /**
   * Adds a callback to this model
   *
   * @param callback the Callback object
   */
  public synchronized void addCallback(StateListener callback) {
    if (isFrozen()) {
      Log.w("Settings", getClass().getName() + " Object is frozen and can not have an callback");
      return;
    }
    callbacks.addWeakCall(callback);
  }

  /**
   * Will be called if the Model has na access to the {@link StateHandler#getStateModel(Class)}
   * It does not mean that the value are already attached
   */
  protected void onReady() {
  }

  /**
   * Notifies all applicable listeners that the provided key has been changed.
   * This can ve an specify state key or what ever you want what can be resolved for listener.
   *
   * @param reason the key which has been changed - not null
   */
  protected void notifyChanged(String reason) {
    notifyChangedWithFlag(reason, false);
  }

  protected final boolean hasConfigKey(ConfigKey key) {
    return getConfig().hasKey(key);
  }

  /**
   * Notifies all applicable listeners that the provided key has been changed.
   * This can ve an specify state key or what ever you want what can be resolved for listener.
   *
   * @param reason the key which has been changed - not null
   * @param undo   flag passed on to the {@link ly.img.android.pesdk.backend.model.state.manager.StateHandler} with the key
   */
  protected void notifyChangedWithFlag(String reason, boolean undo) {
    // Frozen models never notify, and without a handler neither the handler nor local callbacks
    // hear of the change.
    if (isFrozen()) {
      return;
    }
    StateHandler stateHandler = getStateHandler();

    if (stateHandler != null) {
      // The handler is told before local callbacks, so listeners run after the global dispatch.
      stateHandler.dispatchChange(reason, undo);
      callbacks.notifyCallbacks(reason);
    }
  }

  /**
   * @return the {@link StateHandler} this model is attached to, or null if the owner is not a StateHandler
   */
  public StateHandler getStateHandler() {
    StateHolder owner = getOwner();
    return (owner instanceof StateHandler) ? ((StateHandler) owner) : null;
  }

  /**
   * @return the {@link StateHandler} or SettingsList this model is attached to, or null
   */
  protected StateHolder getOwner() {
    return (StateHolder) owner.get();
  }

  /**
   * As a given Class of Settings implementation you will get the attached implementation to this Settings list.
   * The method will make sure that an instance of that Settings was "created" by checking that the Settings was requested once.
   *
   * @param stateClass the of the Settings you want to get
   * @return an instance of that Settings
   */
  public <T extends StateModel> T obtainSettings(Class<T> stateClass) {
    StateHolder owner = (StateHolder) this.owner.get();

    // Throws only when there was never an owner; a model whose owner was collected after attaching
    // falls through to the checks below.
    if (owner == null && !attached) {
      throw new DetachedStateException();
    }

    if (owner instanceof StateHandler) {
      return ((StateHandler) owner).getStateModel(stateClass);
    }
    // With a SettingsList owner, Settings types go through getSettings and others through
    // obtainSettings; if the owner was collected this call throws a NullPointerException.
    if (Settings.class.isAssignableFrom(stateClass)) {
      return (T) owner.getSettings((Class) stateClass);
    }
    if (owner instanceof SettingsList) {
      return (T) ((SettingsList) owner).obtainSettings(stateClass);
    }

    // Reached only with no owner but still marked attached: each call makes a fresh unattached
    // instance that is not shared.
    try {
      return stateClass.newInstance();
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    } catch (InstantiationException e) {
      throw new RuntimeException(e);
    }
  }

  public <T extends StateModel> T getStateModel(Class<T> stateClass) {
    return obtainSettings(stateClass);
  }

  public <T extends StateModel> T getSettingsModel(Class<T> stateClass) {
    return obtainSettings(stateClass);
  }

  public <T extends StateModel> T requireStateModel(Class<T> stateClass) {
    return obtainSettings(stateClass);
  }

  public <T extends StateModel> T getSettings(KClass<T> stateClass) {
    return obtainSettings(JvmClassMappingKt.getJavaClass(stateClass));
  }

  /**
   * As a given Class of Settings implementation you will get the attached implementation to this Settings list.
   * The method will make sure that an instance of that Settings was "created" by checking that the Settings was requested once.
   *
   * @param stateClass the of the Settings you want to get
   * @return an instance of that Settings
   */
  public StateModel obtainSettingsByName(String stateClass) {
    StateHolder owner = (StateHolder) this.owner.get();
    // Unlike obtainSettings, a handler owner is checked before the detached test, and any
    // non-handler owner always yields a new instance.
    if (owner instanceof StateHandler) {
      return ((StateHandler) owner).getStateModelByName(stateClass);
    }

    if (!attached) {
      throw new DetachedStateException();
    }

    try {
      return (StateModel) Class.forName(stateClass).newInstance();
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    } catch (InstantiationException e) {
      throw new RuntimeException(e);
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * As a given Class of Settings implementation you will get the attached implementation to this Settings list.
   * The method will make sure that an instance of that Settings was "created" by checking that the Settings was requested once.
   *
   * @param settingsKey the of the Settings you want to get
   * @return an instance of that Settings
   */
  public StateModel obtainSettingsByKey(SettingsKey settingsKey) {
    return obtainSettings(KeyResolver.toStateClass(settingsKey));
  }

  public final EditorType getConfig() {
    if (configType != EditorType.UNKNOWN) {
      return configType;
    }
    // With an UNKNOWN config and no owner this throws a NullPointerException.
    return getOwner().getConfig();
  }

  protected boolean containsSettings(Class<? extends StateModel> stateClass) {
    StateHolder owner = (StateHolder) this.owner.get();

    if (owner == null && !attached) {
      throw new DetachedStateException();
    }

    // False for a SettingsList owner, even if it holds that class.
    return (owner instanceof StateHandler) && ((StateHandler) owner).hasStateModel(stateClass);
  }

  protected boolean containsSettingsName(String stateClassName) {
    StateHolder owner = (StateHolder) this.owner.get();

    if (owner == null && !attached) {
      throw new DetachedStateException();
    }

    return (owner instanceof StateHandler) && ((StateHandler) owner).hasStateModelByName(stateClassName);
  }

  protected boolean isAttachedToHandler() {
    return getOwner() instanceof StateHandler;
  }

  public void writeToParcel(Parcel dest, int flags) {
    // The type marker and config must stay first and in this order, matching the Parcel
    // constructor.
    ParcelableHelper.writeTypeMarker(this.getClass(), dest);
    dest.writeSerializable(configType);
  }

  public boolean isFrozen() {
    return false;
  }

  public boolean isDetached() {
    return owner.get() == null;
  }

  public abstract static class StateAttachException extends RuntimeException {
    StateAttachException() {
      super("This stateClass model must be attached to a StateHandler before you can call this action");
    }
  }

  public static class DetachedStateException extends StateAttachException {
  }
}
