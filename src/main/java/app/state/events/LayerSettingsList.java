package app.state.events;

import java.util.ArrayList;

import ly.img.android.pesdk.backend.model.state.AbsLayerSettings;
import ly.img.android.pesdk.backend.model.state.LayerListSettings;

/** The layers of a {@link LayerListSettings}, bottom first. */
public class LayerSettingsList extends ArrayList<AbsLayerSettings> {
    public LayerSettingsList(LayerListSettings owner) {
    }

    /** The index of the top layer, -1 when there is none. */
    public int getLastIndex() {
        // With an empty list this gives -1, so check it before indexing.
        return size() - 1;
    }
}
