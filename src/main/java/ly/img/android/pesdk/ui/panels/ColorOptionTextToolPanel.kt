/*
 * Shared base for panels that recolor the selected text layer. preAttach captures that layer when
 * it is a TextLayerSettings and null otherwise, and onDetached clears it. Subclasses therefore
 * reach the layer only while attached and must handle null.
 */
package ly.img.android.pesdk.ui.panels

import android.content.Context
import android.view.View
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.model.state.UiConfigText
import ly.img.android.pesdk.ui.model.state.UiStateText

abstract class ColorOptionTextToolPanel(stateHandler: StateHandler) : ColorOptionToolPanel(stateHandler) {
    protected val textConfig = stateHandler[UiConfigText::class]
    protected val uiStateText = stateHandler[UiStateText::class]
    private val layerListSettings = stateHandler[LayerListSettings::class]
    protected var currentTextLayerSettings: TextLayerSettings? = null
        private set

    /**
     * History is tracked against the whole layer list rather than the single text layer.
     */
    override fun getHistorySettings(): Array<Class<*>> = arrayOf(LayerListSettings::class.java)

    override fun getHistoryLevel(): Int = -2

    override fun preAttach(context: Context?, view: View) {
        super.preAttach(context, view)

        // A selected non-text layer yields null rather than a cast failure.
        currentTextLayerSettings = layerListSettings.getSelectedLayer() as? TextLayerSettings
    }

    override fun onDetached() {
        super.onDetached()
        currentTextLayerSettings = null
    }
}
