/*
 * Main-thread task that reapplies the editor's image and layout rects to every layer of one
 * LayerListSettings, reading EditorShowState when it runs, not when it is posted.
 */
package ly.img.android.pesdk.backend.model.state;

import events.StateAccessor;
import ly.img.android.pesdk.utils.ThreadUtils;

class LayerListRedrawTask extends ThreadUtils.ThreadTask {
    final LayerListSettings settings;
    final StateAccessor accessor;

    LayerListRedrawTask(LayerListSettings settings, StateAccessor accessor) {
        this.settings = settings;
        this.accessor = accessor;
    }

    @Override
    public void run() {
        settings.updateLayerRects(accessor.getState(EditorShowState.class));
    }
}
