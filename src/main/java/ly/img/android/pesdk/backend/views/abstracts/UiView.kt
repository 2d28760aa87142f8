package ly.img.android.pesdk.backend.views.abstracts

import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * Base of the editor's plain widgets: a View that knows the screen density ([uiDensity], pixels per
 * density-independent pixel).
 */
open class UiView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    /**
     * Read once at construction. With density 2.0, 10 dp is 20 px.
     */
    @JvmField
    protected val uiDensity: Float = context.resources.displayMetrics.density
}
