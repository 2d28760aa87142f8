package resources

/**
 * The ids the editor gives its views.
 */
object ViewIds {
    /** The id of the editor preview. */
    @JvmStatic
    val editorPreview: Int
        get() = R.id.imgly_editor_preview
}
