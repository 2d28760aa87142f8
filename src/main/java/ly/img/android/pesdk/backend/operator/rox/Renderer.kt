package ly.img.android.pesdk.backend.operator.rox

import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateModel

/**
 * Builds the render chain of an editor from its operation classes, in their order, and renders it:
 * for the preview, or headless for an export.
 */
class Renderer(private val stateHandler: StateHandler, private val headless: Boolean) : RoxOperation.OperationCallback {
    interface Listener {
        fun getAllowBackgroundRender(): Boolean

        fun onUpdate()
    }

    private var operations: List<RoxOperation> = emptyList()
    private var listener: Listener? = null

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    /** Makes sure the settings the chain reads exist in the handler before it renders. */
    fun setSettingClasses(vararg settingClasses: Class<out StateModel>) {
        settingClasses.forEach { stateHandler.getStateModel(it) }
    }

    fun setOperationClasses(vararg operationClasses: Class<*>) {
        // The previous chain is unregistered and released first, so calling this again never
        // leaves old operations registered.
        release()
        operations = operationClasses.map { type ->
            (type.getConstructor().newInstance() as RoxOperation).also {
                it.bindStateHandler(stateHandler)
                it.isHeadlessRendered = headless
                it.setCallback(this)
                stateHandler.register(it)
            }
        }
        // Links each operation to the next for preview and export alike; the last has no next, and
        // with fewer than two classes no links are made.
        operations.zipWithNext { operation, next ->
            operation.setNextOperation(next)
            operation.setNextExportOperation(next)
        }
    }

    /** Renders the chain once, for the preview or for the export. */
    fun render(isPreviewMode: Boolean) {
        // Rendering starts at the first operation; with no operations nothing renders.
        operations.firstOrNull()?.render(isPreviewMode)
    }

    override fun onDirty(op: RoxOperation) {
        listener?.onUpdate()
    }

    fun onRelease() {
        release()
    }

    private fun release() {
        operations.forEach {
            stateHandler.unregister(it)
            it.onRelease()
            it.onOperatorReleased()
        }
        operations = emptyList()
    }
}
