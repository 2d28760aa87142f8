/*
 * Holds one static, weakly keyed set of settings lists, which `register` adds to.
 */
package ly.img.android.pesdk.backend.model.state.manager;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Keeps, weakly, every settings list made for event dispatch.
 */
final class ImglyEventDispatcher {
    /**
     * An entry drops out once its list is otherwise unreachable. The synchronized wrapper lets
     * several threads register at once.
     */
    private static final Set<SettingsList> lists = Collections.synchronizedSet(
            Collections.newSetFromMap(new WeakHashMap<SettingsList, Boolean>()));

    private ImglyEventDispatcher() {
    }

    static void register(SettingsList settingsList) {
        lists.add(settingsList);
    }
}
