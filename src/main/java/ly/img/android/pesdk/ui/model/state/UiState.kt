/*
 * Tracks which tool menu is current by its id and resolves that menu's title from a ToolTitleEntry
 * registry; the title and panel registries live in the companion object, so every UiState shares
 * them.
 */
package ly.img.android.pesdk.ui.model.state

import assets.AssetRegistry
import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import tools.ToolData
import tools.ToolTitleEntry

class UiState : ImglyState() {
    private var menuStateId: String? = null

    fun getTitle(): ToolTitleEntry? {
        // Returns null until setMenuState has run, or when no title is registered under that id.
        return menuStateId?.let { titleRegistry.findById(it) }
    }

    fun setMenuState(menuState: UiStateMenu) {
        menuStateId = menuState.currentToolData.id
    }


    companion object {
        private val titleRegistry = AssetRegistry<ToolTitleEntry>(ToolTitleEntry::class.java)
        @JvmStatic
        fun getTitleRegistry() = titleRegistry

        private val panelRegistry = AssetRegistry<ToolData>(ToolData::class.java)
        @JvmStatic
        fun getPanelRegistry() = panelRegistry

        @JvmStatic
        fun registerPanel(panel: ToolData) = getPanelRegistry().add(panel)

        @JvmStatic
        fun registerTitle(title: ToolTitleEntry) = getTitleRegistry().add(title)

        fun findToolData(id: String): ToolData? {
            return getPanelRegistry().findById(id)
        }
    }

}
