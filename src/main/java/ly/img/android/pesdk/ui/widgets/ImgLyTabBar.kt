/*
 * A container that inflates the tab bar layout into itself, using an inflater themed by
 * defStyleAttr, and keeps that inflater and the tab list found in the layout.
 */
package ly.img.android.pesdk.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import extensions.themedLayoutInflater
import ly.img.android.pesdk.backend.views.abstracts.BasicContainer
import resources.Ids
import resources.Layouts

open class ImgLyTabBar @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : BasicContainer(context, attrs, defStyleAttr) {

    private val inflater: LayoutInflater
    private val tabList: HorizontalListView

    init {
        val inflater = context.themedLayoutInflater(defStyleAttr)
        inflater.inflate(Layouts.tabBar, this)
        this.inflater = inflater
        // requireViewById throws if the inflated layout lacks this id.
        this.tabList = requireViewById(Ids.tabList)
    }


    // The holder is not stored; reading it always gives null.
    var tabContentHolder: TabContentHolder?
        get() = null
        set(value) {
            resetTabContent()
        }

    private fun resetTabContent() {
    }
}
