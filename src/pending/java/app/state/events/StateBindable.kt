package app.state.events

import holder.StateHandlerHolder
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

interface StateBindable : StateHandlerHolder {

    fun setStateHandler(stateHandler: StateHandler)

    /**
     * Forwards to setStateHandler so implementers only provide the setter.
     */
    override fun bindStateHandler(stateHandler: StateHandler) {
        setStateHandler(stateHandler)
    }
}
