/*
 * Recolors the background of the captured text layer, offering the text config's background color
 * list.
 */
package ly.img.android.pesdk.ui.panels

import panelitem.ColorItem
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

open class ColorOptionTextBackgroundToolPanel(
        stateHandler: StateHandler
) : ColorOptionTextToolPanel(stateHandler) {

    /**
     * Reports 0 when no text layer was captured or it has no sticker config.
     */
    override fun getColor(): Int = currentTextLayerSettings?.stickerConfig?.getBackgroundColor() ?: 0

    override val colorList: ArrayList<ColorItem>
        get() = textConfig.textBackgroundColorList

    /**
     * The UI text state is updated even when no text layer is selected.
     */
    override fun setColor(color: Int) {
        uiStateText.setBackgroundColor(color)
        currentTextLayerSettings?.stickerConfig?.setBackgroundColor(color)
        currentTextLayerSettings?.dispatchConfigChanged()
    }

    companion object {
        const val TOOL_ID = "imgly_tool_text_background_color"
    }
}
