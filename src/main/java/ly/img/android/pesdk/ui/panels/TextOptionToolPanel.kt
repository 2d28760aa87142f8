/*
 * Drives the text-layer options panel. On attach it reads the selected layer's text style, or the
 * text config defaults, and stamps those values onto the configured option entities. It then binds
 * the entities to two horizontal lists, a main option list and a quick option list. Clicks on
 * either list reach onItemClick and are routed by entity id to actions that edit the layer, switch
 * tools through the menu state, or save, undo and redo local state. Cached references to the
 * alignment and color entities let refresh, updateEntityValues and cycleAlignment redraw just
 * those items. Methods that touch the list views or adapters rely on onAttached having run first,
 * since those fields are lateinit.
 */
package ly.img.android.pesdk.ui.panels

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Paint
import android.view.View
import coreui.CoreIds
import ly.img.android.pesdk.backend.model.state.HistoryState
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.adapter.AdapterItem
import ly.img.android.pesdk.ui.adapter.ListAdapter
import ly.img.android.pesdk.ui.model.state.UiConfigText
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import ly.img.android.pesdk.ui.model.state.UiStateText
import ly.img.android.pesdk.ui.widgets.HorizontalListView
import ly.img.android.pesdk.utils.ViewVisibilityListener
import m3.AlignmentEntity
import m3.ColorEntity
import m3.Entity
import m3.TextOptionEntity
import m3.ToggleEntity
import textoption.TextOptionIds
import textoption.TextOptionLayouts

/**
 * Registers itself as the click listener of both adapters. Every layer edit below goes through
 * textLayerSettings with safe calls, so it is skipped while no text layer is selected or after
 * detach.
 */
open class TextOptionToolPanel(stateHandler: StateHandler) : AbstractToolPanel(stateHandler), ListAdapter.OnItemClickListener {

    private var textLayerSettings: TextLayerSettings? = null

    private val layerListSettings: LayerListSettings = stateHandler.getSettings<LayerListSettings>(LayerListSettings::class.java)
    private val uiConfigText: UiConfigText = stateHandler.getSettings<UiConfigText>(UiConfigText::class.java)
    private val uiStateText: UiStateText = stateHandler.getStateModel<UiStateText>(UiStateText::class.java)

    /**
     * Set in onAttached from the option list by id (5 alignment, 4 background, 3 foreground), and
     * only when the entity has the matching type. They stay null otherwise, which turns the later
     * redraws of that entity into no-ops.
     */
    private var alignmentEntity: AlignmentEntity? = null
    private var foregroundColorEntity: ColorEntity? = null
    private var backgroundColorEntity: ColorEntity? = null

    override fun getLayoutResource(): Int {
        return layoutResId
    }

    private lateinit var listAdapter: ListAdapter
    private lateinit var quickListAdapter: ListAdapter
    private lateinit var quickOptionList: ArrayList<Entity>
    private lateinit var optionsListView: HorizontalListView
    private lateinit var quickOptionListView: HorizontalListView

    /**
     * Current alignment, advanced by cycleAlignment; starts as LEFT and is overwritten from the
     * layer's style on attach and in updateEntityValues.
     */
    private var alignment: Paint.Align = Paint.Align.LEFT

    /**
     * These hold the config defaults until onAttached replaces them with the layer's colors;
     * buildOptionList reads them when stamping the color entities.
     */
    private var foregroundColor: Int = uiConfigText.textColor
    private var backgroundColor: Int = uiConfigText.textBackgroundColor

    /**
     * Here needed data will be requested and loaded into values.
     *
     * @param context of current view.
     * @param layoutView attached views.
     */

    override fun onAttached(context: Context, layoutView: View) {
        super.onAttached(context, layoutView)

        // Null when the selection is empty or is not a text layer.
        this.textLayerSettings = getCurrentTextLayerSettings()

        val textStyle = this.textLayerSettings?.stickerConfig
        val textAlignment = textStyle?.getAlign()
        // A missing layer or style falls back to LEFT alignment and the config colors. These three
        // values must be set before buildOptionList runs, because it copies them onto the
        // entities.
        this.alignment = if (null == textAlignment) Paint.Align.LEFT else textAlignment
        this.foregroundColor = if (textStyle != null) textStyle.getForegroundColor() else uiConfigText.textColor
        this.backgroundColor = if (textStyle != null) textStyle.getBackgroundColor() else uiConfigText.textBackgroundColor

        val entityList = this.buildOptionList()
        // Remembers the alignment and color entities so later updates can redraw them. Only
        // TextOptionEntity items are checked, and if two items share an id the later one wins.
        for (item in entityList) {
            if (item is TextOptionEntity) {
                var alignmentItem: AlignmentEntity? = null
                var colorItem: ColorEntity? = null
                when (item.id) {
                    // text alignment
                    5 -> {
                        if (item is AlignmentEntity) {
                            alignmentItem = item
                        }
                        this.alignmentEntity = alignmentItem
                    }
                    // background color
                    4 -> {
                        if (item is ColorEntity) {
                            colorItem = item
                        }
                        this.backgroundColorEntity = colorItem
                    }
                    // foreground color
                    3 -> {
                        if (item is ColorEntity) {
                            colorItem = item
                        }
                        this.foregroundColorEntity = colorItem
                    }
                }
            }
        }

        // The main option list is bound first; the panel itself handles its clicks.
        this.listAdapter = ListAdapter()
        this.listAdapter.setData(entityList)
        this.listAdapter.setOnItemClickListener(this)
        this.optionsListView = layoutView.findViewById<View>(CoreIds.optionList) as HorizontalListView
        this.optionsListView.adapter = this.listAdapter

        val qList = layoutView.findViewById<View>(TextOptionIds.quickOptionList) as HorizontalListView
        this.quickOptionListView = qList
        this.quickListAdapter = ListAdapter()

        // The quick list keeps its own reference so updateHistoryEntries and updateSettingToggle
        // can walk its entities later.
        this.quickOptionList = this.createQuickOptionList()

        this.quickListAdapter.setData(this.quickOptionList)
        this.quickListAdapter.setOnItemClickListener(this)
        qList.adapter = this.quickListAdapter
    }

    /**
     * This will be called when the attached panel configurations are removed.
     *
     * Clean up all variables to prevent
     * an out of context usage / leaks.
     */

    override fun onDetached() {
        this.textLayerSettings = null
    }


    override fun onBeforeDetach(layoutView: View, revert: Boolean): Int {
        // Takes the layer out of edit mode before the panel leaves, also when the tool is left
        // with cancel.
        this.textLayerSettings?.setInEditMode(false)
        return super.onBeforeDetach(layoutView, revert)
    }


    /**
     * Saves the local state if this panel belongs to the current tool.
     */

    open fun saveOnToolChange(stateSourceToolPanel: UiStateMenu) {
        // Compares the exact runtime class, so a subclass panel saves only when the current tool
        // names that subclass.
        if (stateSourceToolPanel.currentToolData.panelClass == this.javaClass) {
            this.saveLocalState()
        }
    }

    /**
     * @return the settings states that should be recorded by the ui history system.
     */

    override fun getHistorySettings(): Array<Class<*>> {
        // Only LayerListSettings is recorded, the settings that hold the layers this panel edits.
        return arrayOf<Class<*>>(LayerListSettings::class.java)
    }

    /**
     * Looked up from the state handler on every access rather than cached.
     */
    protected open val menuState: UiStateMenu
        get() = this.stateHandler.getStateModel<UiStateMenu>(UiStateMenu::class.java)

    protected open fun showTextMenu() {
        this.menuState.switchTool("imgly_tool_text")
    }

    protected open fun showForegroundColorMenu() {
        this.saveLocalState()
        this.menuState.switchTool("imgly_tool_text_foreground_color")
    }

    protected open fun showBackgroundColorMenu() {
        this.menuState.switchTool("imgly_tool_text_background_color")
    }

    /**
     * Saves local state, clears the layer selection, then returns to the text tool.
     */
    protected open fun clearTextLayer() {
        this.saveLocalState()
        this.layerListSettings.setSelectedLayer(null)
        this.menuState.switchTool("imgly_tool_text")
    }

    protected open fun applyFont() {
        this.saveLocalState()
        this.menuState.switchTool("imgly_tool_text_font")
    }

    protected open fun applySpriteDuration() {
        this.saveLocalState()
        this.menuState.switchTool("imgly_tool_sprite_duration")
    }

    /**
     * Does nothing when no text layer is bound; otherwise commits the layer in the layer list and
     * then saves local state.
     */
    open fun commitTextLayer() {
        this.textLayerSettings?.apply {
            this@TextOptionToolPanel.layerListSettings.commitLayer(this)
            this@TextOptionToolPanel.saveLocalState()
        }
    }

    /**
     * This creates the enter transition.
     *
     * @param panelView contains the attached panel view.
     * @return the animator for the show transition
     */

    override fun createShowAnimator(panelView: View): Animator {
        val set = AnimatorSet()
        // Both lists fade in and slide up from one own-height below their resting place, with all
        // four animations running together.
        val fadeAnimator = ObjectAnimator.ofFloat(this.optionsListView, "alpha", 0.0f, 1.0f)
        val qFadeAnimator = ObjectAnimator.ofFloat(this.quickOptionListView, "alpha", 0.0f, 1.0f)
        val transitionAnimator = ObjectAnimator.ofFloat(this.optionsListView, "translationY", this.optionsListView.height.toFloat(), 0.0f)
        val qTransitionAnimator = ObjectAnimator.ofFloat(this.quickOptionListView, "translationY", this.quickOptionListView.height.toFloat(), 0.0f)
        set.playTogether(fadeAnimator, qFadeAnimator, transitionAnimator, qTransitionAnimator)
        set.addListener(ViewVisibilityListener(this.optionsListView, this.quickOptionListView))
        set.duration = ANIMATION_DURATION
        return set
    }

    /**
     * This creates the exit transition.
     *
     * @param panelView contains the attached panel view.
     * @return an animation that let the view about the panel disappear.
     * @see .createShowAnimator
     */

    override fun createExitAnimator(panelView: View): Animator {
        val set = AnimatorSet()
        val fadeAnimator = ObjectAnimator.ofFloat(panelView, "alpha", 1.0f, 0.0f)
        // The whole panel fades out and slides down by the option list's height rather than its
        // own.
        val transitionAnimator = ObjectAnimator.ofFloat(panelView, "translationY", 0.0f, this.optionsListView.height.toFloat())
        set.playTogether(fadeAnimator, transitionAnimator)
        set.addListener(ViewVisibilityListener(panelView))
        set.duration = ANIMATION_DURATION
        return set
    }

    /**
     * Reloads the current text layer and updates the option values.
     */

    override fun refresh() {
        // Re-reads the selection first, so a layer switched or cleared in the meantime is picked
        // up before the values are redrawn.
        this.textLayerSettings = getCurrentTextLayerSettings()
        this.updateEntityValues()
    }

    /**
     * Will be called every time a item has been clicked.
     *
     * @param item The clicked item.
     */

    override fun onItemClick(item: AdapterItem?) {
        // Both adapters are given Entity lists, so the items arriving here are Entity instances.
        this.onEntityClicked(item as Entity)
    }

    /**
     * This will be called if an entity get clicked.
     *
     * May also be called manually to perform an action.
     *
     * @param entity an entity which can be identified with [Entity.getId]
     */

    open fun onEntityClicked(entity: Entity) {
        // Ids not listed are ignored. Example: tapping id 5 three times, starting from LEFT, moves
        // the alignment to CENTER, RIGHT, then back to LEFT.
        when (entity.id) {
            0 -> this.clearTextLayer()
            1 -> this.showTextMenu()
            2 -> this.applyFont()
            3 -> this.showForegroundColorMenu()
            4 -> this.showBackgroundColorMenu()
            5 -> this.cycleAlignment()
            6 -> this.setTextAnimation(false)
            7 -> this.setTextAnimation(true)
            8 -> this.commitTextLayer()
            9 -> this.finishTextLayerChange()
            10 -> this.applyRotation()
            11 -> this.undoLocalState()
            12 -> this.redoLocalState()
            13 -> this.applySpriteDuration()
        }
    }

    private fun getCurrentTextLayerSettings(): TextLayerSettings? {
        val layer = this.layerListSettings.getSelectedLayer()
        // Returns null for a selected non-text layer as well as for no selection.
        return if (layer is TextLayerSettings) layer else null
    }

    open fun updateHistoryEntries(historyState: HistoryState) {
        for (entity in this.quickOptionList) {
            if (entity is ToggleEntity) {
                // 12 is redo, 11 is undo
                if (entity.id == 12 || entity.id == 11) {
                    // Example: with something to undo but nothing to redo, undo (11) is enabled
                    // and redo (12) is disabled. Every toggle entity is redrawn, not just these
                    // two.
                    entity.setEnabled(entity.id == 12 && historyState.canRedo(1) || entity.id == 11 && historyState.canUndo(1))
                }
                this.quickListAdapter.invalidateItem(entity)
            }
        }
    }

    open fun updateQuickOptionVisibility(uiStateMenu: UiStateMenu) {
        // INVISIBLE hides the quick list but keeps its space in the layout; the list shows only
        // while this panel is the current tool panel.
        this.quickOptionListView.visibility = if (uiStateMenu.currentToolPanel == this) View.VISIBLE else View.INVISIBLE
    }

    open fun updateSettingToggle() {
        for (entity in this.quickOptionList) {
            if (entity is ToggleEntity) {
                if (entity.id == 8) {
                    // The commit toggle (8) is enabled only while the selected layer is not yet
                    // committed.
                    entity.setEnabled(!this.layerListSettings.isLayerCommitted(this.layerListSettings.getSelectedLayer()))
                }
                this.quickListAdapter.invalidateItem(entity)
            }
        }
    }

    open fun updateEntityValues() {
        // Skipped entirely without a text layer or style. Otherwise the alignment field and the
        // three cached entities are synced to the layer's style, and each entity is redrawn.
        this.textLayerSettings?.stickerConfig?.let { textStyle ->
            this.alignment = textStyle.getAlign()
            this.foregroundColorEntity?.apply {
                setColor(textStyle.getForegroundColor())
                this@TextOptionToolPanel.listAdapter.invalidateItem(this)
            }
            this.backgroundColorEntity?.apply {
                setColor(textStyle.getBackgroundColor())
                this@TextOptionToolPanel.listAdapter.invalidateItem(this)
            }
            this.alignmentEntity?.apply {
                setAlignment(textStyle.getAlign())
                this@TextOptionToolPanel.listAdapter.invalidateItem(this)
            }
        }
    }

    protected open fun cycleAlignment() {
        // Covers all three Paint.Align values: LEFT goes to CENTER, CENTER to RIGHT, and RIGHT
        // back to LEFT.
        val alignment = when (this.alignment) {
            Paint.Align.LEFT -> Paint.Align.CENTER
            Paint.Align.CENTER -> Paint.Align.RIGHT
            Paint.Align.RIGHT -> Paint.Align.LEFT
        }
        this.alignment = alignment
        this.alignmentEntity?.apply {
            setAlignment(alignment)
            this@TextOptionToolPanel.listAdapter.invalidateItem(this)
        }
        // The new alignment goes to the entity, then to the layer's style, then to the shared text
        // UI state. The layer step is skipped when no layer is bound.
        this.applyAlignment(this.alignment)
        this.uiStateText.setAlignment(this.alignment)
    }

    open fun applyAlignment(align: Paint.Align) {
        // Writes the alignment into the layer's style, then dispatches a config change on the
        // layer.
        this.textLayerSettings?.stickerConfig?.setAlign(align)
        this.textLayerSettings?.dispatchConfigChanged()
    }

    /**
     * Sets the layer rotation to the negative image rotation.
     */

    open fun applyRotation() {
        // Example: an image rotation of 90 gives the layer a rotation of -90. Local state is saved
        // even when no layer is bound.
        this.textLayerSettings?.setRotation(-this.stateHandler.getSettings<TransformSettings>(TransformSettings::class.java).getRotation())
        this.saveLocalState()
    }

    open fun setTextAnimation(isActive: Boolean) {
        // Reached from ids 7 (enable) and 6 (disable); local state is saved in both cases.
        if (isActive) {
            this.textLayerSettings?.enableAnimation()
        } else {
            this.textLayerSettings?.disableAnimation()
        }
        this.saveLocalState()
    }

    open fun finishTextLayerChange() {
        // Does nothing without a layer; otherwise it finishes editing in the layer list and then
        // saves the end state.
        this.textLayerSettings?.apply {
            this@TextOptionToolPanel.layerListSettings.finishEditing(this)
            this@TextOptionToolPanel.saveEndState()
        }
    }

    open fun finishAttachedChange() {
        // Acts only while attached: it saves the end state and then returns to the text tool.
        if (this.isAttached()) {
            this.saveEndState()
            this.showTextMenu()
        }
    }

    protected open fun buildOptionList(): ArrayList<Entity> {
        val entityList = uiConfigText.optionList

        // Entities are changed in place. Ids 5, 3 and 4 get the current alignment, foreground and
        // background color when they have the matching type, and other items pass through
        // unchanged.
        entityList.forEach { item ->
            when (item.id) {
                // text alignment
                5 -> {
                    var alignmentItem: AlignmentEntity? = null
                    if (item is AlignmentEntity) {
                        alignmentItem = item
                    }
                    alignmentItem?.setAlignment(this.alignment)
                }
                // foreground color
                3 -> {
                    var colorItem: ColorEntity? = null
                    if (item is ColorEntity) {
                        colorItem = item
                    }
                    colorItem?.setColor(this.foregroundColor)
                }
                // background color
                4 -> {
                    var colorItem: ColorEntity? = null
                    if (item is ColorEntity) {
                        colorItem = item
                    }
                    colorItem?.setColor(this.backgroundColor)
                }
            }
        }

        return entityList
    }

    /**
     * Builds the list of quick option items.
     *
     */

    protected open fun createQuickOptionList(): ArrayList<Entity> {
        // Quick options come straight from the text config, without the value stamping that
        // buildOptionList does.
        return this.uiConfigText.quickOptionsList
    }

    companion object {

        private val layoutResId: Int
            get() = TextOptionLayouts.panel

    }
}
