/*
 * Holds one ColorOptionToolPanel so that its setPipetteColor call can be posted as a ThreadUtils
 * task; run makes that single call.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.pesdk.utils.ThreadUtils;

class SetPipetteColorTask extends ThreadUtils.ThreadTask {

    SetPipetteColorTask(ColorOptionToolPanel panel) {
        super();
        this.panel = panel;
    }

    final ColorOptionToolPanel panel;

    @Override
    public void run() {
        panel.setPipetteColor();
    }
}
