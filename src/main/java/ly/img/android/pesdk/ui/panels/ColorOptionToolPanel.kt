package ly.img.android.pesdk.ui.panels

import android.content.Context
import android.view.View
import ly.img.android.pesdk.backend.model.state.ColorPipetteState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.adapter.AdapterItem
import ly.img.android.pesdk.ui.adapter.ListAdapter
import ly.img.android.pesdk.ui.widgets.HorizontalListView
import panelitem.ColorItem
import panelitem.ColorSizeItem
import uiresources.R

/**
 * Base of the panels that pick a colour from a list ([colorList]): a click on a colour applies it
 * ([setColor]); the custom colour (the [ColorSizeItem] of the list) turns the pipette on, and
 * while it is on the colour the pipette picks from the image is applied (see ColorPipetteCalls).
 */
abstract class ColorOptionToolPanel(stateHandler: StateHandler) : AbstractToolPanel(stateHandler), ListAdapter.OnItemClickListener {
    /**
     * Fetched on first use.
     */
    private val pipette: ColorPipetteState by lazy { stateHandler[ColorPipetteState::class] }
    /**
     * A new adapter for each panel instance.
     */
    private val adapter = ListAdapter()

    /** The colour the panel shows as chosen. */
    abstract fun getColor(): Int

    abstract val colorList: ArrayList<ColorItem>

    /** Applies the chosen [color]. */
    abstract fun setColor(color: Int)

    override fun getLayoutResource() = R.layout.imgly_panel_tool_color

    override fun onAttached(context: Context, panelView: View) {
        super.onAttached(context, panelView)
        adapter.setData(colorList)
        // The first plain colour equal to the current one. The custom colour is never preselected;
        // if nothing matches, nothing is selected.
        adapter.setSelection(colorList.firstOrNull { it !is ColorSizeItem && it.color.useColor == getColor() })
        adapter.setOnItemClickListener(this)
        panelView.requireViewById<HorizontalListView>(R.id.imgly_option_list).setAdapter(adapter)
    }

    override fun onItemClick(item: AdapterItem?) {
        // The custom colour only turns the pipette on; no colour is applied until the pipette
        // picks one.
        if (item is ColorSizeItem) {
            pipette.setSelected(true)
        } else if (item is ColorItem) {
            // A plain colour turns the pipette off before it is applied.
            pipette.setSelected(false)
            setColor(item.color.useColor)
        }
    }

    /** The pipette picked a colour: while the pipette is on, it is the custom colour and applied. */
    fun setPipetteColor() {
        // Ignored unless the custom colour is the selection.
        val item = adapter.getSelection() as? ColorSizeItem ?: return
        item.setConfigValue(pipette.currentColor)
        // Redrawn so the item shows the picked colour.
        adapter.invalidateItem(item)
        setColor(pipette.currentColor)
    }

    override fun onBeforeDetach(panelView: View, revert: Boolean): Int {
        // Turned off before the exit animation, so the pipette does not stay on after the panel
        // leaves.
        pipette.setSelected(false)
        return super.onBeforeDetach(panelView, revert)
    }
}
