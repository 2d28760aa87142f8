package ly.img.android.pesdk.ui.model.state

import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import config.ConfigKey
import editor.EditorType
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList
import ly.img.android.pesdk.utils.DataSourceArrayList
import m3.Entity
import m3.EntityGroups
import m3.SimpleEntity
import m3.ToggleEntity
import menuitems.QuickOption
import menuitems.ToolEntity
import uiresources.R

/**
 * Config class for the ui main menu features. It contains the [tool list][UiConfigMainMenu.toolList] and the
 * id of the initial tool.
 *
 * @see [UiConfigMainMenu.toolList]
 * @see [UiConfigMainMenu.showConfirmCloseDialog]
 * @see [UiConfigMainMenu.singleToolUse]
 * @see [UiConfigMainMenu.quickOptionsList]
 *
 */
open class UiConfigMainMenu(parcel: Parcel? = null) : ImglySettings(parcel), Parcelable {

    /**
     * [ImglySettings.onAttach]
     */
    override fun onAttach() {
        super.onAttach()

        // Replace the mute and play/pause quick options (ids 3 and 2), if config is not VESDK
        if(config != EditorType.VESDK) {
            // Walks by index so entries can be replaced in place. The list keeps its size, so slot
            // positions do not shift.
            repeat(quickOptionsList.size) {
                // Every entry is cast to Entity; a non-Entity element here throws
                // ClassCastException.
                val category = quickOptionsList[it] as Entity
                if(category.id == 3 || category.id == 2) {
                    // Type 3 is the mute toggle and type 2 the play/pause toggle in the defaults
                    // below. Each is swapped for a plain QuickOption instead of being removed, so
                    // the other options keep their positions.
                    quickOptionsList[it] = QuickOption()
                }
            }
        }

        // Tools are filled in only when the list is empty. A list the caller has set is kept
        // exactly as given.
        if (toolList.size == 0) {
            var handleAudio = false
            if (config == EditorType.VESDK) {

                if (hasConfigKey(ConfigKey.COMPOSITION)) {
                    // If the module class is missing, the catch skips this tool and onAttach goes
                    // on to the next one.
                    try {
                        // Throws NoClassDefFoundError if the tool module is not included.
                        val declareClass = toolPanelClass("VideoCompositionToolPanel")
                        toolList.addItem(
                            ToolEntity("imgly_tool_composition",
                                ly.img.android.pesdk.ui.video_composition.R.string.vesdk_video_composition_title_name,
                                ImageSource.create(R.drawable.imgly_icon_tool_composition))
                        )
                        // handleAudio is set only once the composition tool was added. It then
                        // keeps trim out, so trim and composition never both appear.
                        try {
                            handleAudio = true
                        } catch (e: NoClassDefFoundError) {
                        }
                    } catch (e: NoClassDefFoundError) {
                    }
                }


                // Trim is added only when composition was not added above.
                if (hasConfigKey(ConfigKey.TRIM) && !handleAudio) {
                    try {
                        // Throws NoClassDefFoundError if the tool module is not included.
                        val declareClass = toolPanelClass("VideoTrimToolPanel")
                        toolList.addItem(
                            ToolEntity("imgly_tool_trim", trimresources.R.string.pesdk_title_videoTrim,
                                ImageSource.create(R.drawable.imgly_icon_tool_trim))
                        )
                    } catch (e: NoClassDefFoundError) {

                    }
                }

                if (hasConfigKey(ConfigKey.AUDIO)) {
                    try {
                        // Throws NoClassDefFoundError if the tool module is not included.
                        val declareClass = toolPanelClass("AudioOverlayOptionsToolPanel")
                        toolList.addItem(
                            ToolEntity("imgly_tool_audio_overlay_options",
                                ly.img.android.pesdk.ui.audio_composition.R.string.vesdk_audio_composition_title_name,
                                ImageSource.create(R.drawable.imgly_icon_tool_audio_options))
                        )
                    } catch (e: NoClassDefFoundError) {
                    }
                }
            }

            // From here on, the tools apply to every editor type. Order of the checks is the order
            // shown in the menu; after the video tools when VESDK.
            if (hasConfigKey(ConfigKey.TRANSFORM)) {
                try {
                    // Throws NoClassDefFoundError if the tool module is not included.
                    val declareClass = toolPanelClass("TransformToolPanel")
                    toolList.addItem(
                        ToolEntity("imgly_tool_transform", transformresources.R.string.pesdk_transform_title_name,
                            ImageSource.create(R.drawable.imgly_icon_tool_transform))
                    )
                } catch (e: NoClassDefFoundError) {

                }
            }

            if (hasConfigKey(ConfigKey.FILTER)) {
                try {
                    // Throws NoClassDefFoundError if the tool module is not included.
                    val declareClass = toolPanelClass("FilterToolPanel")
                    toolList.addItem(
                        ToolEntity("imgly_tool_filter", filterresources.R.string.pesdk_filter_title_name,
                            ImageSource.create(R.drawable.imgly_icon_tool_filters))
                    )
                } catch (e: NoClassDefFoundError) {

                }
            }

            if (hasConfigKey(ConfigKey.ADJUSTMENTS)) {
                try {
                    // Throws NoClassDefFoundError if the tool module is not included.
                    val declareClass = toolPanelClass("AdjustmentToolPanel")
                    toolList.addItem(
                        ToolEntity("imgly_tool_adjustment",
                            ly.img.android.pesdk.ui.adjustment.R.string.pesdk_adjustments_title_name,
                            ImageSource.create(R.drawable.imgly_icon_tool_adjustment))
                    )
                } catch (e: NoClassDefFoundError) {

                }
            }

            if (hasConfigKey(ConfigKey.FOCUS)) {
                try {
                    // Throws NoClassDefFoundError if the tool module is not included.
                    val declareClass = toolPanelClass("FocusToolPanel")
                    toolList.addItem(
                        ToolEntity("imgly_tool_focus", ly.img.android.pesdk.ui.focus.R.string.pesdk_focus_title_name,
                            ImageSource.create(R.drawable.imgly_icon_tool_focus))
                    )
                } catch (e: NoClassDefFoundError) {

                }
            }

            if (hasConfigKey(ConfigKey.STICKER)) {
                try {
                    // Throws NoClassDefFoundError if the tool module is not included.
                    val declareClass = toolPanelClass("StickerToolPanel")
                    toolList.addItem(
                        ToolEntity("imgly_tool_sticker_selection",
                            ly.img.android.pesdk.ui.sticker.R.string.pesdk_sticker_title_name,
                            ImageSource.create(R.drawable.imgly_icon_tool_sticker))
                    )
                } catch (e: NoClassDefFoundError) {

                }
            }
            if (hasConfigKey(ConfigKey.TEXT)) {
                try {
                    // Throws NoClassDefFoundError if the tool module is not included.
                    val declareClass = toolPanelClass("TextToolPanel")
                    toolList.addItem(
                        ToolEntity("imgly_tool_text", textresources.R.string.pesdk_text_title_name,
                            ImageSource.create(R.drawable.imgly_icon_tool_text))
                    )
                } catch (e: NoClassDefFoundError) {

                }
            }
            if (hasConfigKey(ConfigKey.TEXT_DESIGN)) {
                try {
                    // Throws NoClassDefFoundError if the tool module is not included.
                    val declareClass = toolPanelClass("TextDesignToolPanel")
                    toolList.addItem(
                        ToolEntity("imgly_tool_text_design",
                            ly.img.android.pesdk.ui.text_design.R.string.pesdk_textDesign_title_name,
                            ImageSource.create(R.drawable.imgly_icon_tool_text_design))
                    )
                } catch (e: NoClassDefFoundError) {

                }
            }
            if (hasConfigKey(ConfigKey.OVERLAY)) {
                try {
                    // Throws NoClassDefFoundError if the tool module is not included.
                    val declareClass = toolPanelClass("OverlayToolPanel")
                    toolList.addItem(
                        ToolEntity("imgly_tool_overlay",
                            ly.img.android.pesdk.ui.overlay.R.string.pesdk_overlay_title_name,
                            ImageSource.create(R.drawable.imgly_icon_tool_overlay))
                    )
                } catch (e: NoClassDefFoundError) {

                }
            }

            if (hasConfigKey(ConfigKey.FRAME)) {
                try {
                    // Throws NoClassDefFoundError if the tool module is not included.
                    val declareClass = toolPanelClass("FrameOptionToolPanel")
                    toolList.addItem(
                        ToolEntity("imgly_tool_frame", ly.img.android.pesdk.ui.frame.R.string.pesdk_frame_title_name,
                            ImageSource.create(R.drawable.imgly_icon_tool_frame))
                    )
                } catch (e: NoClassDefFoundError) {

                }
            }
            if (hasConfigKey(ConfigKey.BRUSH)) {
                try {
                    // Throws NoClassDefFoundError if the tool module is not included.
                    val declareClass = toolPanelClass("BrushToolPanel")
                    toolList.addItem(
                        ToolEntity("imgly_tool_brush", ly.img.android.pesdk.ui.brush.R.string.pesdk_brush_title_name,
                            ImageSource.create(R.drawable.imgly_icon_tool_brush))
                    )
                } catch (e: NoClassDefFoundError) {

                }
            }
        }
        // Runs whether or not the list was filled here, so single tool mode also applies to a list
        // set by the caller.
        applyInitialTool()
    }

    /**
     * Returns *true* if [singleToolUse] is enabled, the tool list contains exact one tool and this tool
     * is in the list of allowed tools to be opened in single mode.
     *
     * @see [UiConfigMainMenu.singleToolUse]
     */
    fun isSingleToolMode(): Boolean {
        // The cast assumes the single entry is a ToolEntity; any other item type throws
        // ClassCastException.
        return singleToolUse && toolList.size == 1
            && composableTools.contains((toolList.first() as ToolEntity).id)
    }

    private fun applyInitialTool() {
        // Sets the tool to open on start: the only tool in single tool mode, otherwise null, which
        // clears any earlier value.
        getSettings(UiStateMenu::class).setToolId(
            if (isSingleToolMode()) (toolList.first() as ToolEntity).id else null)
        // Warns whenever an initial tool is set, also outside single tool mode, and
        // initialToolValue is never applied here.
        if (initialToolValue != null) {
            Log.w("IMG.LY", "Initial tool is ignored while in single tool mode")
        }
    }

    /**
     * No custom revert is done for this settings class.
     */
    override fun hasCustomRevert(): Boolean = false

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    @Suppress("unused")
    companion object {
        /**
         * Same id as the transform ToolEntity added in onAttach.
         */
        private val DEFAULT_TOOL = "imgly_tool_transform"
        fun getDefaultTool(): String {
            return DEFAULT_TOOL
        }

        @JvmField
        val CREATOR: Parcelable.Creator<UiConfigMainMenu> = object : Parcelable.Creator<UiConfigMainMenu> {
            override fun createFromParcel(source: Parcel): UiConfigMainMenu {
                return UiConfigMainMenu(source)
            }

            override fun newArray(size: Int): Array<UiConfigMainMenu?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Backing value behind getInitialTool. Nothing in this class ever writes it.
     */
    private var initialToolValue by Property<String?>(
        null,
        String::class.java,
        RevertStrategy.NONE,
        true,
        arrayOf(),
        null, null, null, null, null
    )

    /**
     * Provides a list with Tool selection that are included to the tool selection list.
     * Change this if you only want to export a subset of the default tool list.
     * If the list is empty, it is filled with the available tools on attach.
     *
     * @see [ToolEntity]
     */
    var toolList: DataSourceIdItemList by Property(
        DataSourceIdItemList(),
        DataSourceIdItemList::class.java,
        RevertStrategy.NONE,
        true,
        arrayOf(),
        null, null, null, null, null
    )
    /**
     * On by default. It only takes effect when isSingleToolMode also finds exactly one tool that
     * is in composableTools.
     */
    var singleToolUse by Property(
        true,
        Boolean::class.javaObjectType,
        RevertStrategy.NONE,
        true,
        arrayOf(),
        null, null, null, null, null
    )
    /**
     * On by default. The value is only stored here.
     */
    var showConfirmCloseDialog by Property(
        true,
        Boolean::class.javaObjectType,
        RevertStrategy.NONE,
        true,
        arrayOf(),
        null, null, null, null, null
    )
    /**
     * Tools allowed as the single tool in single tool mode. Sticker, text, text design and frame
     * are not listed, so a lone one of these does not start single tool mode.
     */
    private val composableTools: Set<String> = setOf(
        "imgly_tool_composition",
        "imgly_tool_trim",
        "imgly_tool_transform",
        "imgly_tool_filter",
        "imgly_tool_adjustment",
        "imgly_tool_focus",
        "imgly_tool_overlay",
        "imgly_tool_brush"
    )

    /**
     * The quick options shown in the main menu.
     */
    var quickOptionsList: DataSourceArrayList<Entity> by Property(
        DataSourceArrayList<Entity>().apply {
            // Options come in three groups: background removal with mute, then play/pause, then
            // the leading and trailing icons. Types 3 and 2 are the ones onAttach replaces outside
            // VESDK.
            EntityGroups.fillList(
                list = this,
                groups = listOf(
                    listOf(
                        ToggleEntity(4, R.string.imgly_quick_option_bgremoval_title,
                            ImageSource.create(R.drawable.imgly_icon_bgremoval), false),
                        ToggleEntity(3, R.string.imgly_quick_option_video_title,
                            ImageSource.create(R.drawable.imgly_icon_mute_unmute), false)
                    ),
                    listOf(
                        ToggleEntity(2, R.string.imgly_quick_option_video_title,
                            ImageSource.create(R.drawable.imgly_icon_play_pause_option), false)
                    ),
                    listOf(
                        SimpleEntity(0, R.drawable.imgly_icon_leading_option, false),
                        SimpleEntity(1, R.drawable.imgly_icon_trailing_option, false)
                    )
                )
            )
        },
        DataSourceArrayList::class.java,
        RevertStrategy.PRIMITIVE,
        true,
        arrayOf(),
        null, null, null, null, null
    )

    /**
     * Returns the stored value only; applyInitialTool never uses it as the tool to open.
     */
    fun getInitialTool() = initialToolValue

    /**
     * The tool panel class of the given name; like a reference to a class that is not in the build,
     * it throws NoClassDefFoundError when the panel of that tool is not included.
     */
    private fun toolPanelClass(name: String): Class<*> = try {
        Class.forName("ly.img.android.pesdk.ui.panels.$name")
    } catch (e: ClassNotFoundException) {
        throw NoClassDefFoundError(name).apply { initCause(e) }
    }
}
