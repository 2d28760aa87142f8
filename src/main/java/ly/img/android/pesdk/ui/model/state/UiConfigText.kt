/*
 * Holds the text tool's settings as ImglySettings properties: the option and quick-option entity
 * lists, the font list, the two color palettes and the stored defaults. A callback on fontList
 * rebuilds fontPreviewList from every FontItem after each add, change or removal, so the preview
 * list follows the font list. onAttach trims optionList by editor type and, when no fonts are
 * present, fills fontList from the FontAsset registry. The getters for the default font, text
 * color and background color fall back to the first usable list entry on first read and store it,
 * so later reads return that stored value even if the lists change.
 */
package ly.img.android.pesdk.ui.model.state

import android.graphics.Color
import android.graphics.Paint
import android.os.Parcel
import android.os.Parcelable
import editor.EditorType
import ly.img.android.pesdk.backend.model.config.ColorConfig
import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList
import ly.img.android.pesdk.utils.DataSourceArrayList
import m3.AlignmentEntity
import m3.ColorEntity
import m3.Entity
import m3.FontEntity
import m3.SeparatorEntity
import m3.SliderEntity
import m3.TextOptionEntity
import m3.ValueOptionEntity
import panelitem.ColorItem
import panelitem.ColorSizeItem
import panelitem.FontItem
import panelitem.FontPreviewItem
import textui.TextStrings
import uires.UiIcons
import uires.UiStrings

/**
 * Holds all configurable settings for the text tool.
 */
open class UiConfigText(parcel: Parcel? = null) : ImglySettings(parcel) {

    /**
     * Editing options in display order; onAttach removes every entry whose id is 13 for all editor
     * types but one.
     */
    val optionList: DataSourceArrayList<Entity> by ImglySettings.Property(
        DataSourceArrayList<Entity>().apply {
            add(TextOptionEntity(13))
            add(TextOptionEntity(2))
            add(ValueOptionEntity(3, 0))
            add(ValueOptionEntity(4, 0))
            add(AlignmentEntity(5, Paint.Align.CENTER))
        },
        DataSourceArrayList::class.java, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null
    )

    /**
     * Quick options in display order; the two SeparatorEntity items split the sliders, the font
     * entry and the two color entries into groups.
     */
    val quickOptionsList: DataSourceArrayList<Entity> by ImglySettings.Property(
        DataSourceArrayList<Entity>().apply {
            add(SliderEntity(0))
            add(SliderEntity(9))
            add(SeparatorEntity(1))
            add(FontEntity(8, TextStrings.fontTitle, UiIcons.fontIcon))
            add(SeparatorEntity(1))
            add(ColorEntity(11, UiIcons.textColorIcon, false))
            add(ColorEntity(12, UiIcons.textBackgroundColorIcon, false))
        },
        DataSourceArrayList::class.java, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null
    )

    /**
     * Fonts offered by the tool; it starts empty, so onAttach fills it from the registered font
     * assets unless fonts are already in it by then.
     */
    val fontList: DataSourceIdItemList by ImglySettings.Property(
        DataSourceIdItemList().apply {
            // Keeps fontPreviewList in sync with the fonts of this list.
            addCallback(object : DataSourceArrayList.Callback {
                override fun onItemAdded(data: List<*>, index: Int) {
                    // Each handler clears first because refillFontList only appends; without the
                    // clear every change would duplicate the previews. Example: adding a third
                    // font rebuilds all three previews rather than adding one.
                    fontPreviewList.clear()
                    refillFontList(data, fontPreviewList)
                }

                override fun onItemRangeAdded(data: List<*>, start: Int, count: Int) {
                    fontPreviewList.clear()
                    refillFontList(data, fontPreviewList)
                }

                override fun onListChanged(data: List<*>) {
                    fontPreviewList.clear()
                    refillFontList(data, fontPreviewList)
                }

                override fun onItemChanged(data: List<*>, index: Int) {
                    fontPreviewList.clear()
                    refillFontList(data, fontPreviewList)
                }

                override fun onItemRangeRemoved(data: List<*>, start: Int, count: Int) {
                    fontPreviewList.clear()
                    refillFontList(data, fontPreviewList)
                }

                // Moves and the pre-removal notice leave fontPreviewList untouched, so after a
                // move its order can differ from fontList's until the next rebuild.
                override fun onItemMoved(data: List<*>, from: Int, to: Int) {}
                override fun onBeforeItemRemoved(data: List<*>, index: Int) {}
                override fun onItemRemoved(data: List<*>, index: Int) {
                    fontPreviewList.clear()
                    refillFontList(data, fontPreviewList)
                }
            })
        },
        DataSourceIdItemList::class.java, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null
    )

    /**
     * Filled only by the fontList callback; anything written here directly is cleared at the next
     * add, change or removal in fontList.
     */
    val fontPreviewList: DataSourceIdItemList by ImglySettings.Property(
        DataSourceIdItemList(),
        DataSourceIdItemList::class.java, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null
    )

    /**
     * Text color palette; textColor passes over the ColorSizeItem at index 0, so the default text
     * color is Color.WHITE from index 1.
     */
    val textColorList: DataSourceArrayList<ColorItem> by ImglySettings.Property(
        DataSourceArrayList<ColorItem>().apply {
            add(ColorSizeItem(UiStrings.customColor))
            add(ColorItem(UiStrings.white, ColorConfig(Color.WHITE)))
            add(ColorItem(UiStrings.gray, ColorConfig(-8553091)))
            add(ColorItem(UiStrings.black, ColorConfig(Color.BLACK)))
            add(ColorItem(UiStrings.lightBlue, ColorConfig(-10040065)))
            add(ColorItem(UiStrings.blue, ColorConfig(-10057985)))
            add(ColorItem(UiStrings.purple, ColorConfig(-7969025)))
            add(ColorItem(UiStrings.orchid, ColorConfig(-4364317)))
            add(ColorItem(UiStrings.pink, ColorConfig(-39477)))
            add(ColorItem(UiStrings.red, ColorConfig(-1617840)))
            add(ColorItem(UiStrings.orange, ColorConfig(-882603)))
            add(ColorItem(UiStrings.gold, ColorConfig(-78746)))
            add(ColorItem(UiStrings.yellow, ColorConfig(-2205)))
            add(ColorItem(UiStrings.lime, ColorConfig(-3408027)))
            add(ColorItem(UiStrings.green, ColorConfig(-6492266)))
            add(ColorItem(UiStrings.aqua, ColorConfig(-11206678)))
        },
        DataSourceArrayList::class.java, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null
    )

    /**
     * Background palette; textBackgroundColor skips the leading ColorSizeItem and takes index 1,
     * Color.TRANSPARENT, as the default.
     */
    val textBackgroundColorList: DataSourceArrayList<ColorItem> by ImglySettings.Property(
        DataSourceArrayList<ColorItem>().apply {
            add(ColorSizeItem(UiStrings.customColor))
            add(ColorItem(UiStrings.noColor, ColorConfig(Color.TRANSPARENT)))
            add(ColorItem(UiStrings.white, ColorConfig(Color.WHITE)))
            add(ColorItem(UiStrings.gray, ColorConfig(-8553091)))
            add(ColorItem(UiStrings.black, ColorConfig(Color.BLACK)))
            add(ColorItem(UiStrings.lightBlue, ColorConfig(-10040065)))
            add(ColorItem(UiStrings.blue, ColorConfig(-10057985)))
            add(ColorItem(UiStrings.purple, ColorConfig(-7969025)))
            add(ColorItem(UiStrings.orchid, ColorConfig(-4364317)))
            add(ColorItem(UiStrings.pink, ColorConfig(-39477)))
            add(ColorItem(UiStrings.red, ColorConfig(-1617840)))
            add(ColorItem(UiStrings.orange, ColorConfig(-882603)))
            add(ColorItem(UiStrings.gold, ColorConfig(-78746)))
            add(ColorItem(UiStrings.yellow, ColorConfig(-2205)))
            add(ColorItem(UiStrings.lime, ColorConfig(-3408027)))
            add(ColorItem(UiStrings.green, ColorConfig(-6492266)))
            add(ColorItem(UiStrings.aqua, ColorConfig(-11206678)))
        },
        DataSourceArrayList::class.java, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null
    )

    /**
     * Null until textColor first resolves a color from textColorList and stores it here.
     */
    private var defaultTextColorRaw: Int? by ImglySettings.Property(
        null, Int::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null
    )
    private var defaultTextBackgroundColor: Int? by ImglySettings.Property(
        null, Int::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null
    )
    /**
     * Null until fontId stores the first font's id; once set, fontId no longer reads fontList.
     */
    private var defaultFontIdValue: String? by ImglySettings.Property(
        null, String::class.java, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null
    )
    /**
     * Starts as CENTER and has no setter in this class; defaultTextAlignment returns it.
     */
    private val defaultTextAlignmentValue: Paint.Align by ImglySettings.Property(
        Paint.Align.CENTER, Paint.Align::class.java, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null
    )

    override fun onAttach() {
        super.onAttach()

        // The option with id 13 is only kept for the VESDK.
        if (config != EditorType.VESDK) {
            // removeAll drops every matching entry, so duplicates with id 13 are removed too.
            optionList.removeAll { it.id == 13 }
        }

        // Without a font list of its own, the tool offers the fonts the font registries registered.
        if (fontList.isEmpty()) {
            // Titles are built from the ids: the prefix string is stripped and underscores become
            // spaces, so that prefix followed by open_sans gives the title "open sans"; ids
            // without the prefix only get the underscore change.
            addFonts(obtainSettings(AssetConfig::class.java).getAssetRegistry(FontAsset::class.java).map {
                FontItem(it.id, it.id.removePrefix("imgly_font_").replace('_', ' '))
            })
        }
    }

    /**
     * Returns false, so these settings request no custom revert handling.
     */
    override fun hasCustomRevert() = false

    /**
     * Widens clone to public and returns whatever ImglySettings.clone produces, typed as Any.
     */
    public override fun clone(): Any {
        return super.clone()
    }

    /**
     * The default font id, or the id of the first font in fontList when no default is stored yet.
     */
    val fontId: String
        get() = defaultFontIdValue ?: run {
            // The first font's id is stored in defaultFontIdValue on first read; an empty fontList
            // with nothing stored throws instead of returning a value.
            fontList.firstOrNull()?.id.also {
                defaultFontIdValue = it
            } ?: throw RuntimeException("The UiConfigText.fontList is empty, please provide at minimum one item or set UiConfigText.setDefaultFont(String id)")
        }

    /**
     * Return the current default text alignment for the text layer
     */
    val defaultTextAlignment: Paint.Align
        get() = defaultTextAlignmentValue

    /**
     * The stored default background color, or else the first color of the textBackgroundColorList
     * that is no ColorSizeItem.
     */
    val textBackgroundColor: Int
        get() = defaultTextBackgroundColor ?: run {
            // Checked up front because the loop below would leave colorItem null and the !! would
            // fail with a less clear error.
            if (textBackgroundColorList.size <= 0) {
                throw RuntimeException("The UiConfigText.textBackgroundColorList is empty, please provide at minimum one item or set UiConfigText.setDefaultTextBackgroundColor(int color)")
            }
            // Walks until the first item that is not a ColorSizeItem; if every item is one,
            // colorItem ends as the last item and its color is used.
            var colorItem: ColorItem? = null
            for (item in textBackgroundColorList) {
                colorItem = item
                if (item !is ColorSizeItem) break
            }
            // The chosen color is written back to defaultTextBackgroundColor, so later reads skip
            // the search even if the list changes.
            colorItem!!.color.useColor.also {
                defaultTextBackgroundColor = it
            }
        }

    /**
     * The stored default text color, or else the first color of the textColorList
     * that is no ColorSizeItem.
     */
    val textColor: Int
        get() = defaultTextColorRaw ?: run {
            if (textColorList.size <= 0) {
                throw RuntimeException("The UiConfigText.textColorList is empty, please provide at minimum one item or set UiConfigText.setDefaultTextColor(int color)")
            }
            // Same search as textBackgroundColor; with the default list index 0 is skipped and
            // Color.WHITE is stored in defaultTextColorRaw.
            var colorItem: ColorItem? = null
            for (item in textColorList) {
                colorItem = item
                if (item !is ColorSizeItem) break
            }
            colorItem!!.color.useColor.also {
                defaultTextColorRaw = it
            }
        }

    /**
     * Adds the given fonts to the fontList.
     */
    fun addFonts(fontList: List<FontItem>) = apply {
        // The parameter shadows the property, so this. is needed to reach the settings list; apply
        // returns this config for chaining.
        this.fontList.addAll(fontList)
    }

    /**
     * Appends a FontPreviewItem with the same id and title for each FontItem and skips all other
     * entries; it never clears target, so callers clear it first.
     */
    private fun refillFontList(fontList: List<*>, target: DataSourceIdItemList) = target.apply {
        fontList.forEach { entity ->
            (entity as? FontItem)?.let {
                addItem(FontPreviewItem(it.id, it.title))
            }
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UiConfigText> = object : Parcelable.Creator<UiConfigText> {
            // Restores through the Parcel constructor, which hands the parcel to ImglySettings.
            override fun createFromParcel(source: Parcel): UiConfigText = UiConfigText(source)

            override fun newArray(size: Int): Array<UiConfigText?> = arrayOfNulls(size)
        }
    }

}
