/*
 * Fills the option list with the tools of the main-menu config each time the panel is attached,
 * and hands a clicked ToolEntity's id to UiStateMenu so that tool opens on the stack.
 */
package ly.img.android.pesdk.ui.panels

import android.content.Context
import android.view.View
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.adapter.AdapterItem
import ly.img.android.pesdk.ui.adapter.ListAdapter
import ly.img.android.pesdk.ui.model.state.UiConfigMainMenu
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import ly.img.android.pesdk.ui.widgets.HorizontalListView
import menuitems.ToolEntity
import uiresources.R

/**
 * The root tool of the editor (`imgly_tool_mainmenu`): lists the tools of
 * [UiConfigMainMenu.toolList] and opens the tool that is clicked.
 */
class MainMenuToolPanel(stateHandler: StateHandler) : AbstractToolPanel(stateHandler), ListAdapter.OnItemClickListener {

    private val menuState: UiStateMenu by lazy { stateHandler[UiStateMenu::class] }

    override fun getLayoutResource() = R.layout.imgly_panel_main_menu

    override fun onAttached(context: Context, panelView: View) {
        // The adapter is made anew on each attach and reads the tool list only then, so later
        // changes to toolList show only when the panel is attached again.
        val adapter = ListAdapter()
        // Null entries are dropped because ListAdapter calls methods on every item it shows.
        adapter.setData(stateHandler[UiConfigMainMenu::class].toolList.filterNotNull())
        adapter.setOnItemClickListener(this)
        panelView.requireViewById<HorizontalListView>(R.id.imgly_option_list).setAdapter(adapter)
    }

    override fun onItemClick(item: AdapterItem?) {
        // Clicks on items that are not ToolEntity, and null, do nothing.
        if (item is ToolEntity) {
            menuState.selectTool(item.id)
        }
    }
}
