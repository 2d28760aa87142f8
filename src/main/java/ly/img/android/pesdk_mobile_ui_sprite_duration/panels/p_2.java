package ly.img.android.pesdk_mobile_ui_sprite_duration.panels;

import events.StateAccessor;
import events.StateCallRegistry;

import java.util.Map;
import java.util.TreeMap;

import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * Registers the SpriteDurationToolPanel's event handlers, grouped as synchronous (b), main-thread
 * (c) and worker-thread (d) maps, plus one init call (e).
 */
public class p_2 implements StateCallRegistry {
   /**
    * All six timing events share this one callback, scheduled through scheduleCall with a delay of
    * 100.
    */
   private static final StateAccessor.Callback a = (accessor, target) -> ((SpriteDurationToolPanel)target).onSettingsChangedEvents();
   private static final TreeMap b = new TreeMap();
   private static final TreeMap c;
   private static final TreeMap d;
   private static StateCallRegistry.Call e;

   static {
      // When isInit is set, these timing handlers return without scheduling anything.
      b.put("SpriteLayer.END_TIME", (StateCallRegistry.Call)(accessor, target, isInit) -> {
         SpriteDurationToolPanel panel = (SpriteDurationToolPanel)target;
         if(isInit) {
            return;
         }
         accessor.scheduleCall(100, panel, a);
      });
      b.put("SpriteLayer.START_TIME", (StateCallRegistry.Call)(accessor, target, isInit) -> {
         SpriteDurationToolPanel panel = (SpriteDurationToolPanel)target;
         if(isInit) {
            return;
         }
         accessor.scheduleCall(100, panel, a);
      });
      b.put("TrimSettings.END_TIME", (StateCallRegistry.Call)(accessor, target, isInit) -> {
         SpriteDurationToolPanel panel = (SpriteDurationToolPanel)target;
         if(isInit) {
            return;
         }
         accessor.scheduleCall(100, panel, a);
      });
      b.put("TrimSettings.START_TIME", (StateCallRegistry.Call)(accessor, target, isInit) -> {
         SpriteDurationToolPanel panel = (SpriteDurationToolPanel)target;
         if(isInit) {
            return;
         }
         accessor.scheduleCall(100, panel, a);
      });
      b.put("VideoCompositionSettings.VIDEO_LIST_CHANGED", (StateCallRegistry.Call)(accessor, target, isInit) -> {
         SpriteDurationToolPanel panel = (SpriteDurationToolPanel)target;
         if(isInit) {
            return;
         }
         accessor.scheduleCall(100, panel, a);
      });
      b.put("VideoCompositionSettings.VIDEO_START_TIME", (StateCallRegistry.Call)(accessor, target, isInit) -> {
         SpriteDurationToolPanel panel = (SpriteDurationToolPanel)target;
         if(isInit) {
            return;
         }
         accessor.scheduleCall(100, panel, a);
      });
      // The play-state events also appear in c, so one start or stop reaches both
      // onPlayStateChanged here and onMenuChanged on the main thread.
      b.put("VideoState.VIDEO_START", (StateCallRegistry.Call)(accessor, target, isInit) -> ((SpriteDurationToolPanel)target).onPlayStateChanged());
      b.put("VideoState.VIDEO_STOP", (StateCallRegistry.Call)(accessor, target, isInit) -> ((SpriteDurationToolPanel)target).onPlayStateChanged());
      c = new TreeMap();
      // HistoryState is fetched from the accessor at call time rather than captured, so each call
      // sees the current model.
      c.put("HistoryState.HISTORY_CREATED", (StateCallRegistry.Call)(accessor, target, isInit) -> ((SpriteDurationToolPanel)target).onMenuChanged((HistoryState)accessor.getState(HistoryState.class)));
      c.put("HistoryState.REDO", (StateCallRegistry.Call)(accessor, target, isInit) -> ((SpriteDurationToolPanel)target).onMenuChanged((HistoryState)accessor.getState(HistoryState.class)));
      c.put("HistoryState.UNDO", (StateCallRegistry.Call)(accessor, target, isInit) -> ((SpriteDurationToolPanel)target).onMenuChanged((HistoryState)accessor.getState(HistoryState.class)));
      c.put("VideoState.VIDEO_START", (StateCallRegistry.Call)(accessor, target, isInit) -> ((SpriteDurationToolPanel)target).onMenuChanged((HistoryState)accessor.getState(HistoryState.class)));
      c.put("VideoState.VIDEO_STOP", (StateCallRegistry.Call)(accessor, target, isInit) -> ((SpriteDurationToolPanel)target).onMenuChanged((HistoryState)accessor.getState(HistoryState.class)));
      // Left empty: the panel has no worker-thread handlers.
      d = new TreeMap();
      // Replays the handlers for events that are already present when the panel is attached
      e = (accessor, target, isInit) -> {
         SpriteDurationToolPanel panel = (SpriteDurationToolPanel)target;
         // The timing events in b have no replay here; only play state and the menu keys are
         // checked.
         if(accessor.hasEvent("VideoState.VIDEO_START") || accessor.hasEvent("VideoState.VIDEO_STOP")) {
            panel.onPlayStateChanged();
         }
         // This condition must list the same keys as c. A key added to c without being added here
         // is not replayed on init.
         if(accessor.hasEvent("HistoryState.UNDO") || accessor.hasEvent("HistoryState.REDO") || accessor.hasEvent("HistoryState.HISTORY_CREATED")
               || accessor.hasEvent("VideoState.VIDEO_START") || accessor.hasEvent("VideoState.VIDEO_STOP")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.ThreadTask() {
               public void run() {
                  panel.onMenuChanged((HistoryState)accessor.getState(HistoryState.class));
               }
            });
         }
      };
   }

   public StateCallRegistry.Call getInitCall() {
      return e;
   }

   public Map getMainThreadCalls() {
      return c;
   }

   /**
    * Returns the shared static map itself, so a change made through it affects every panel using
    * this registry.
    */
   public Map getSynchronyCalls() {
      return b;
   }

   public Map getWorkerThreadCalls() {
      return d;
   }
}
