package ly.img.android.pesdk.ui.panels;

import events.StateAccessor;
import events.StateCallRegistry;

import java.util.Map;
import java.util.TreeMap;

/**
 * TransformToolPanel
 *
 * Keeps the panel's angle slider and aspect selection in step with TransformSettings while the panel
 * is attached; the panel sets both itself when it attaches, so the init call does nothing.
 */
public class TransformToolPanelCalls implements StateCallRegistry {

    /**
     * The synchrony and worker tables stay empty, so all updates run on the main thread.
     */
    private final static TreeMap<String, Call> synchronyCalls = new TreeMap<String, Call>();
    private final static TreeMap<String, Call> mainThreadCalls = new TreeMap<String, Call>();
    private final static TreeMap<String, Call> workerThreadCalls = new TreeMap<String, Call>();

    /**
     * Empty because the panel sets the slider and the aspect itself when it attaches.
     */
    private final static Call initCall = (event, object, isFirstCall) -> {
    };

    static {
        // The slider shows the offset negated while the image is flipped, so a flip changes it too.
        Call updateSliderValue = (event, object, isFirstCall) -> ((TransformToolPanel) object).updateSliderValue();
        // ROTATION and HORIZONTAL_FLIP share one call, because either one changes the value the
        // slider shows.
        mainThreadCalls.put("TransformSettings.ROTATION", updateSliderValue);
        mainThreadCalls.put("TransformSettings.HORIZONTAL_FLIP", updateSliderValue);
        // A change of aspect only updates which aspect is selected.
        mainThreadCalls.put("TransformSettings.ASPECT",
                (event, object, isFirstCall) -> ((TransformToolPanel) object).updateSelectedAspect());
    }

    @Override
    public Call getInitCall() {
        return initCall;
    }

    @Override
    public Map<String, Call> getMainThreadCalls() {
        return mainThreadCalls;
    }

    @Override
    public Map<String, Call> getSynchronyCalls() {
        return synchronyCalls;
    }

    @Override
    public Map<String, Call> getWorkerThreadCalls() {
        return workerThreadCalls;
    }
}
