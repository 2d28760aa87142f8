/*
 * Wraps a dump value to apply, or marks an entry that is skipped.
 */
package ly.img.android.pesdk.backend.model.state.manager

sealed interface DumpEntry {
    data class Value(val value: Any?) : DumpEntry
    object Skipped : DumpEntry
}
