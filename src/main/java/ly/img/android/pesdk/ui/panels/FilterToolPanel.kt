package ly.img.android.pesdk.ui.panels

import android.content.Context
import android.view.View
import app.filter.FilterAsset
import app.filter.presets.FilterListFactory
import filterresources.R
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.FilterSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.adapter.AdapterItem
import ly.img.android.pesdk.ui.adapter.ListAdapter
import ly.img.android.pesdk.ui.widgets.HorizontalListView
import ly.img.android.pesdk.ui.widgets.SeekSlider
import panelitem.FilterCategoryItem
import panelitem.FilterItem

/**
 * The filter tool (`imgly_tool_filter`): lists "none" and the filter categories of
 * [FilterListFactory.createDefaultFilterList]. A category opens to its presets (and closes again),
 * a preset becomes the filter of [FilterSettings] (the filter of [AssetConfig] with the item's id),
 * and the slider sets the filter's intensity. The panel opens with the category of the current
 * filter open.
 */
class FilterToolPanel(stateHandler: StateHandler) : AbstractToolPanel(stateHandler),
    ListAdapter.OnItemClickListener, SeekSlider.OnSeekChangeListener {

    private val filterSettings: FilterSettings by lazy { stateHandler[FilterSettings::class] }
    /**
     * A preset item is looked up here by its id.
     */
    private val filters by lazy { stateHandler[AssetConfig::class].getAssetRegistry(FilterAsset::class.java) }
    /**
     * A new list for each panel; which category is open is kept in its items.
     */
    private val filterList = FilterListFactory.createDefaultFilterList()
    private val adapter = ListAdapter()

    override fun getLayoutResource() = R.layout.imgly_panel_tool_filter

    override fun getHistorySettings(): Array<Class<*>> = arrayOf(FilterSettings::class.java)

    override fun onAttached(context: Context, panelView: View) {
        panelView.requireViewById<SeekSlider>(R.id.imgly_filter_intensity_slider).apply {
            // Set before the listener, so showing the current value writes nothing back.
            setValue(filterSettings.filterIntensity)
            setOnSeekBarChangeListener(this@FilterToolPanel)
        }
        // Searches inside the categories too; null if the current filter is not in the list.
        val current = filterList.findById(filterSettings.filter.id, true)
        // Only the category that holds the current filter opens; all stay closed if there is none.
        filterList.forEach { if (it is FilterCategoryItem) it.isExpanded = current != null && it.containsItem(current) }
        // The list must be set before setSelection, which looks the item up by index.
        showList()
        adapter.setSelection(current)
        adapter.setOnItemClickListener(this)
        panelView.requireViewById<HorizontalListView>(R.id.imgly_option_list).setAdapter(adapter)
    }

    /** Shows the top-level items, each open category followed by its presets. */
    private fun showList() {
        adapter.setData(filterList.flatMap {
            // filterNotNull drops null entries from a category's items.
            if (it is FilterCategoryItem && it.isExpanded) listOf(it) + it.items else listOf(it)
        }.filterNotNull())
    }

    override fun onItemClick(item: AdapterItem?) {
        when (item) {
            is FilterCategoryItem -> {
                // At most one category is open; a click on the open one closes it.
                val open = !item.isExpanded
                filterList.forEach { if (it is FilterCategoryItem) it.isExpanded = false }
                item.isExpanded = open
                showList()
            }
            is FilterItem -> filters.findById(item.id)?.let {
                filterSettings.filter = it
                // Each pick is one undo step.
                saveLocalState()
            }
        }
    }

    override fun onProgressChanged(rangeSlider: SeekSlider, value: Float) {
        // Applied while dragging without a history step; the committed value records one step per
        // drag.
        filterSettings.filterIntensity = value
    }

    override fun onProgressCommitted(rangeSlider: SeekSlider, value: Float) {
        filterSettings.filterIntensity = value
        saveLocalState()
    }
}
