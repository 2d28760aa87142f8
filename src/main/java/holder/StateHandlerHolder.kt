package holder

import ly.img.android.pesdk.backend.model.state.manager.StateHandler

/**
 * An object that is handed the state handler of the editor it belongs to.
 */
interface StateHandlerHolder {
    /**
     * Hands over the handler. Nothing in this interface unbinds it or takes it back.
     */
    fun bindStateHandler(stateHandler: StateHandler)
}
