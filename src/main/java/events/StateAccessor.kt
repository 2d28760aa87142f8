package events

import ly.img.android.pesdk.backend.model.state.manager.StateModel

/**
 * What an event call sees of the state handler an object is registered at.
 */
interface StateAccessor {
    /** True if the event has been dispatched by the handler. */
    fun hasEvent(event: String): Boolean

    fun <T : StateModel> getState(stateClass: Class<T>): T

    /** Calls [callback] with [target] on the main thread once [timeOut] ms have passed without another such call. */
    fun scheduleCall(timeOut: Int, target: Any, callback: Callback)

    fun interface Callback {
        fun call(accessor: StateAccessor, target: Any)

        operator fun invoke(accessor: StateAccessor, target: Any) = call(accessor, target)
    }
}
