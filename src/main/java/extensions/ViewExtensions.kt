package extensions

import android.content.Context
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.LayoutInflater

/**
 * A layout inflater under the style that the theme attribute [defStyleAttr] names, or under this
 * context's theme when it names none.
 */
fun Context.themedLayoutInflater(defStyleAttr: Int): LayoutInflater {
    val value = TypedValue()
    val styled = defStyleAttr != 0 && theme.resolveAttribute(defStyleAttr, value, true) && value.resourceId != 0
    return LayoutInflater.from(if (styled) ContextThemeWrapper(this, value.resourceId) else this)
}
