package ly.img.android.pesdk.backend.views.abstracts

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * Base of the editor's plain view containers: a [FrameLayout] made from a layout.
 */
abstract class BasicContainer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr)
