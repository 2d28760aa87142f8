/*
 * Keeps the editor's stack of open tool panels and turns navigation requests into stack changes
 * and named notifications. onBind builds the stack with one root panel for the default tool id.
 * leaveTool pops one panel, selectTool drops everything above the root before pushing, switchTool
 * pushes on top, and returnToGround keeps only the root. The current-tool getters all read the
 * last entry, so they need onBind to have run first.
 */
package ly.img.android.pesdk.ui.model.state

import android.util.Log
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.panels.AbstractToolPanel
import tools.ToolData

/**
 * UiStateMenu implements the ToolStack and the navigation logic between the tool panels.
 */
class UiStateMenu : ImglyState() {

    /**
     * Overrides the root tool id, which getDefaultToolId returns and onBind reads, so it must be
     * set before binding to change the root panel.
     */
    private var toolId: String? = null
    private lateinit var toolStack: ToolStack
    /**
     * Set while returnToGround runs, so a nested call triggered by its own notifications returns
     * at once instead of detaching the same entries again.
     */
    private var transitioning = false;

    private val progressState: ProgressState by lazy { getStateModel(ProgressState::class.java) }

    override fun onBind(stateHandler: StateHandler) {
        super.onBind(stateHandler)

        // make sure the main menu config is created
        obtainSettingsByName("ly.img.android.pesdk.ui.model.state.UiConfigMainMenu")

        toolStack = ToolStack(stateHandler)

        // Throws if the default tool id has no registered tool data. The entry at index 0 acts as
        // the root, and none of the methods below pop it.
        val rootPanelData = UiState.findToolData(getDefaultToolId())!!
        toolStack.addPanel(rootPanelData)

        notifyChanged(TOOL_STACK_CHANGED)
        notifyChanged(ENTER_TOOL)
    }

    val currentToolData: ToolData
        get() = toolStack[toolStack.size - 1].panelData

    val currentToolEntry: ToolStackEntry
        get() = toolStack[toolStack.size - 1]

    val currentToolPanel: AbstractToolPanel
        get() = toolStack[toolStack.size - 1].toolPanel

    fun getDefaultToolId() = toolId ?: "imgly_tool_mainmenu"

    /**
     * Returns the entry directly below the given panel in the stack, or null if there is none.
     */
    fun findToolEntry(toolPanel: AbstractToolPanel): ToolStackEntry? {
        // A panel that is not in the stack gives index -1, and getOrNull(-2) then also yields
        // null.
        val index = toolStack.indexOfFirst { it.toolPanel == toolPanel }
        return toolStack.getOrNull(index - 1)
    }


    fun getToolId() = toolId
    fun getToolStack() = toolStack

    /**
     * Leaves the current tool and removes it from the stack, reverting its changes if [revert] is true.
     */
    fun leaveTool(revert: Boolean) {
        // With only the root entry left, nothing happens, so the root can never be left this way.
        if (toolStack.size > 1) {
            val entry = currentToolEntry
            if (entry.toolPanel.canDetach()) {
                // Sent before removal, so listeners still see the leaving panel as the current
                // one.
                notifyChanged(if (revert) CANCEL_AND_LEAVE else ACCEPT_AND_LEAVE)
                toolStack.remove(entry)
                entry.toolPanel.detach(revert)
                if (revert) {
                    entry.toolPanel.revertChanges()
                }
                entry.toolPanel.onDetach()
                notifyChanged(TOOL_STACK_CHANGED)
                notifyChanged(if (revert) LEAVE_AND_REVERT_TOOL else LEAVE_TOOL)
                // Only sent when the stack is back to the root entry alone.
                if (toolStack.size == 1) {
                    notifyChanged(ENTER_GROUND)
                }
            } else {
                // The panel refused to detach; it is told whether a revert was asked for, and it
                // stays on the stack.
                entry.toolPanel.onDetachPrevented(revert)
            }
        }
    }

    val isRootLevel: Boolean
        get() = toolStack.size <= 1

    fun onAcceptClicked() {
        notifyChanged(ACCEPT_CLICKED)
    }

    fun onCancelClicked() {
        notifyChanged(CANCEL_CLICKED)
    }

    fun onCloseClicked() {
        // Ignored while the progress state reports work in progress; the same rule applies to
        // saving.
        if(!progressState.isInProgress()) {
            notifyChanged(CLOSE_CLICKED)
        }
    }

    fun onSaveClicked() {
        if(!progressState.isInProgress()) {
            notifyChanged(SAVE_CLICKED)
        }
    }


    fun onLayerSettingsChanged(listSettings: LayerListSettings) {
        val settings = listSettings.getSelectedLayer()
        if (settings != null) {
            // A selected layer with no tool id leaves the stack unchanged, while having no
            // selection at all returns to the root.
            settings.getLayerToolId()?.let { selectTool(toolId= it) }
        } else {
            returnToGround()
        }
    }

    fun returnToGround() {
        if (toolStack.size > 1 && !transitioning) {
            transitioning = true
            var isFirst = true
            // Pops from the top down to index 1 and detaches each panel without reverting. The
            // guard above ensures at least one pop, so isFirst ends up false and LEAVE_TOOL is
            // sent.
            for (i in toolStack.size - 1 downTo 1) {
                toolStack.removeAt(i).toolPanel.detach(false)
                isFirst = false
            }
            notifyChanged(TOOL_STACK_CHANGED)
            notifyChanged(if(isFirst) ENTER_TOOL else LEAVE_TOOL)
            notifyChanged(ENTER_GROUND)
            transitioning = false
        }
    }

    fun selectTool(toolId: String) {
        val newToolData = UiState.findToolData(toolId)
        if (newToolData != null) {
            selectTool(newToolData)
        } else {
            // An unknown tool id falls back to the root instead of failing.
            returnToGround()
        }
    }

    fun selectTool(newTool: ToolData) {
        val entry = currentToolEntry
        // For the same tool, only its panel is refreshed. Otherwise everything above the root is
        // detached and the new tool is pushed. For example, [main, text] selecting sticker becomes
        // [main, sticker] and sends LEAVE_TOOL, while starting from [main] it sends ENTER_TOOL.
        if (entry.panelData != newTool) {
            var isFirst = true
            for (index in toolStack.size - 1 downTo 1) {
                toolStack.removeAt(index).toolPanel.detach(false)
                isFirst = false
            }
            toolStack.addPanel(newTool)
            // Sent even when addPanel failed and nothing was pushed.
            notifyChanged(TOOL_STACK_CHANGED)
            notifyChanged(if (isFirst) ENTER_TOOL else LEAVE_TOOL)
        } else entry.toolPanel.refresh()
    }

    fun switchTool(toolId: String) {
        val newToolData = UiState.findToolData(toolId)
        if (newToolData != null) {
            switchTool(newToolData)
        } else {
            returnToGround()
        }
    }

    /**
     * Pushes [newTool] onto the tool stack, or requests a panel refresh if it is already the current tool.
     */
    fun switchTool(newTool: ToolData) {
        val entry = currentToolEntry
        if (newTool != entry.panelData) {

            // Unlike selectTool, earlier panels stay beneath the new one, so leaveTool later
            // returns to them one by one.
            toolStack.addPanel(newTool)
            notifyChanged(TOOL_STACK_CHANGED)
            notifyChanged(ENTER_TOOL)
        } else {
            notifyChanged(REFRESH_PANEL)
        }
    }

    fun setToolId(toolId: String?) {
        this.toolId = toolId
    }

    //region ToolStackImpl
    class ToolStack(private val stateHandler: StateHandler) : ArrayList<ToolStackEntry>() {
        /**
         * Returns false and leaves the stack unchanged when the tool data cannot create its panel.
         */
        fun addPanel(panelData: ToolData): Boolean {
            val pane = panelData.createPanel(stateHandler)
            return if (pane != null) super.add(ToolStackEntry(panelData, pane)) else {
                Log.e(
                        "IMGLY",
                        "Panel class not found, you may not have included the package"
                )
                false
            }
        }
    }
    //endregion

    //region ToolStackEntryImpl
    class ToolStackEntry(@JvmField val panelData: ToolData, @JvmField val toolPanel: AbstractToolPanel)
    //endregion

    companion object {
        //region UiStateMenuMessages
        /**
         * Messages that are sent as notifications by UiStateMenu
         */
        const val TOOL_STACK_CHANGED = "UiStateMenu.TOOL_STACK_CHANGED"

        const val ENTER_TOOL = "UiStateMenu.ENTER_TOOL"

        const val ENTER_GROUND = "UiStateMenu.ENTER_GROUND"

        const val LEAVE_TOOL = "UiStateMenu.LEAVE_TOOL"

        const val ACCEPT_AND_LEAVE = "UiStateMenu.ACCEPT_AND_LEAVE"

        const val CANCEL_AND_LEAVE = "UiStateMenu.CANCEL_AND_LEAVE"

        const val LEAVE_AND_REVERT_TOOL = "UiStateMenu.LEAVE_AND_REVERT_TOOL"

        const val REFRESH_PANEL = "UiStateMenu.REFRESH_PANEL"

        const val ACCEPT_CLICKED = "UiStateMenu.ACCEPT_CLICKED"

        const val CANCEL_CLICKED = "UiStateMenu.CANCEL_CLICKED"

        const val CLOSE_CLICKED = "UiStateMenu.CLOSE_CLICKED"

        const val SAVE_CLICKED = "UiStateMenu.SAVE_CLICKED"

        //endregion
    }
}
