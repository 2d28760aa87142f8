package ly.img.android.pesdk_mobile_ui_sprite_duration.panels;

import events.StateAccessor;
import events.StateCallRegistry;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * Registers the SpriteDurationToolPanel's event handlers, grouped as synchronous, main-thread and
 * worker-thread maps, plus one init call.
 */
public class SpriteDurationToolPanelCalls implements StateCallRegistry {
   /**
    * All six timing events share this one callback, scheduled through scheduleCall with a delay of
    * 100.
    */
   private static final StateAccessor.Callback settingsChangedCall = (accessor, target) -> ((SpriteDurationToolPanel)target).onSettingsChangedEvents();
   /**
    * Raw map keyed by event name, iterated in key order rather than insertion order.
    */
   private static final TreeMap synchronyCalls = new TreeMap();
   private static final TreeMap mainThreadCalls;
   private static final TreeMap workerThreadCalls;
   private static StateCallRegistry.Call initCall;

   static {
      // When isInit is set, these timing handlers return without scheduling anything.
      synchronyCalls.put("SpriteLayer.END_TIME", (StateCallRegistry.Call)(accessor, target, isInit) -> {
         SpriteDurationToolPanel panel = (SpriteDurationToolPanel)target;
         if(isInit) {
            return;
         }
         // The panel itself is passed as the target of the delayed call.
         accessor.scheduleCall(100, panel, settingsChangedCall);
      });
      synchronyCalls.put("SpriteLayer.START_TIME", (StateCallRegistry.Call)(accessor, target, isInit) -> {
         SpriteDurationToolPanel panel = (SpriteDurationToolPanel)target;
         if(isInit) {
            return;
         }
         accessor.scheduleCall(100, panel, settingsChangedCall);
      });
      synchronyCalls.put("TrimSettings.END_TIME", (StateCallRegistry.Call)(accessor, target, isInit) -> {
         SpriteDurationToolPanel panel = (SpriteDurationToolPanel)target;
         if(isInit) {
            return;
         }
         accessor.scheduleCall(100, panel, settingsChangedCall);
      });
      synchronyCalls.put("TrimSettings.START_TIME", (StateCallRegistry.Call)(accessor, target, isInit) -> {
         SpriteDurationToolPanel panel = (SpriteDurationToolPanel)target;
         if(isInit) {
            return;
         }
         accessor.scheduleCall(100, panel, settingsChangedCall);
      });
      synchronyCalls.put("VideoCompositionSettings.VIDEO_LIST_CHANGED", (StateCallRegistry.Call)(accessor, target, isInit) -> {
         SpriteDurationToolPanel panel = (SpriteDurationToolPanel)target;
         if(isInit) {
            return;
         }
         accessor.scheduleCall(100, panel, settingsChangedCall);
      });
      synchronyCalls.put("VideoCompositionSettings.VIDEO_START_TIME", (StateCallRegistry.Call)(accessor, target, isInit) -> {
         SpriteDurationToolPanel panel = (SpriteDurationToolPanel)target;
         if(isInit) {
            return;
         }
         accessor.scheduleCall(100, panel, settingsChangedCall);
      });
      // The play-state events also appear in the main-thread map, so one start or stop reaches
      // both onPlayStateChanged here and onMenuChanged on the main thread.
      synchronyCalls.put("VideoState.VIDEO_START", (StateCallRegistry.Call)(accessor, target, isInit) -> ((SpriteDurationToolPanel)target).onPlayStateChanged());
      // Runs on the calling thread, as every handler in the synchronous map does.
      synchronyCalls.put("VideoState.VIDEO_STOP", (StateCallRegistry.Call)(accessor, target, isInit) -> ((SpriteDurationToolPanel)target).onPlayStateChanged());
      // All three maps are filled in this static block, before any getter can return them.
      mainThreadCalls = new TreeMap();
      // HistoryState is fetched from the accessor at call time rather than captured, so each call
      // sees the current model.
      mainThreadCalls.put("HistoryState.HISTORY_CREATED", (StateCallRegistry.Call)(accessor, target, isInit) -> ((SpriteDurationToolPanel)target).onMenuChanged(accessor.getState(HistoryState.class)));
      mainThreadCalls.put("HistoryState.REDO", (StateCallRegistry.Call)(accessor, target, isInit) -> ((SpriteDurationToolPanel)target).onMenuChanged(accessor.getState(HistoryState.class)));
      mainThreadCalls.put("HistoryState.UNDO", (StateCallRegistry.Call)(accessor, target, isInit) -> ((SpriteDurationToolPanel)target).onMenuChanged(accessor.getState(HistoryState.class)));
      mainThreadCalls.put("VideoState.VIDEO_START", (StateCallRegistry.Call)(accessor, target, isInit) -> ((SpriteDurationToolPanel)target).onMenuChanged(accessor.getState(HistoryState.class)));
      mainThreadCalls.put("VideoState.VIDEO_STOP", (StateCallRegistry.Call)(accessor, target, isInit) -> ((SpriteDurationToolPanel)target).onMenuChanged(accessor.getState(HistoryState.class)));
      // Left empty: the panel has no worker-thread handlers.
      workerThreadCalls = new TreeMap();
      // Replays the handlers for events that are already present when the panel is attached
      initCall = (accessor, target, isInit) -> {
         // Captured for the main-thread task posted below.
         SpriteDurationToolPanel panel = (SpriteDurationToolPanel)target;
         // The synchronous timing events have no replay here; only play state and the menu keys
         // are checked.
         if(accessor.hasEvent("VideoState.VIDEO_START") || accessor.hasEvent("VideoState.VIDEO_STOP")) {
            // Runs on the calling thread, like the synchronous play-state handlers.
            panel.onPlayStateChanged();
         }
         // This condition must list the same keys as the main-thread map. A key added there without
         // being added here is not replayed on init.
         if(accessor.hasEvent("HistoryState.UNDO") || accessor.hasEvent("HistoryState.REDO") || accessor.hasEvent("HistoryState.HISTORY_CREATED")
               || accessor.hasEvent("VideoState.VIDEO_START") || accessor.hasEvent("VideoState.VIDEO_STOP")) {
            // Posted to the main thread, as the main-thread map handles onMenuChanged. A
            // play-state event present at init triggers both this and onPlayStateChanged.
            ThreadUtils.runOnMainThread(new ThreadUtils.ThreadTask() {
               public void run() {
                  // HistoryState is read when the task runs, not when it is posted.
                  panel.onMenuChanged(accessor.getState(HistoryState.class));
               }
            });
         }
      };
   }

   /**
    * Every instance returns the same static init call.
    */
   public StateCallRegistry.Call getInitCall() {
      return initCall;
   }

   /**
    * The shared static map, as with the synchronous map.
    */
   public Map getMainThreadCalls() {
      return mainThreadCalls;
   }

   /**
    * Returns the shared static map itself, so a change made through it affects every panel using
    * this registry.
    */
   public Map getSynchronyCalls() {
      return synchronyCalls;
   }

   public Map getWorkerThreadCalls() {
      return workerThreadCalls;
   }
}
