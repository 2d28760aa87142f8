package ly.img.android.pesdk.ui.panels

import colors.ColorItem
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

open class ColorOptionTextForegroundToolPanel(
        stateHandler: StateHandler
) : TextToolPanel2(stateHandler) {

    /**
     * Falls back to 0 when no text layer is selected or it has no sticker config.
     */
    override fun getColor(): Int = currentTextLayerSettings?.getStickerConfig()?.getForegroundColor() ?: 0

    override val colorList: ArrayList<ColorItem>
        get() = textConfig.getForegroundColorList()

    /**
     * The colour goes to both the UI state and the selected layer, then the layer is notified.
     */
    override fun setColor(color: Int) {
        uiStateText.setForegroundColor(color)
        currentTextLayerSettings?.getStickerConfig()?.setForegroundColor(color)
        currentTextLayerSettings?.notifyConfigChanged()
    }
}
