/*
 * Recolors the foreground of the captured text layer, offering the text config's text color list.
 */
package ly.img.android.pesdk.ui.panels

import panelitem.ColorItem
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

open class ColorOptionTextForegroundToolPanel(
        stateHandler: StateHandler
) : ColorOptionTextToolPanel(stateHandler) {

    override fun getColor(): Int = currentTextLayerSettings?.stickerConfig?.getForegroundColor() ?: 0

    override val colorList: ArrayList<ColorItem>
        get() = textConfig.textColorList

    /**
     * The new color reaches the UI text state first, and only reaches the layer and its change
     * dispatch if a layer is selected.
     */
    override fun setColor(color: Int) {
        uiStateText.setForegroundColor(color)
        currentTextLayerSettings?.stickerConfig?.setForegroundColor(color)
        currentTextLayerSettings?.dispatchConfigChanged()
    }
}
