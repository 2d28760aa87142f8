package app.state.events

import holder.StateHandlerHolder
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

interface StateBindable : StateHandlerHolder {

    var stateHandler: StateHandler

    /**
     * Sets the state handler so implementers only provide the property.
     */
    override fun bindStateHandler(stateHandler: StateHandler) {
        this.stateHandler = stateHandler
    }
}
