package events

/**
 * The event table of one class: for each event name the call to make on an object of that class,
 * on the dispatching thread (synchrony), the main thread or a worker thread, plus the call made once
 * when the object is registered.
 */
interface StateCallRegistry {
    val initCall: Call
    val synchronyCalls: Map<String, Call>
    val mainThreadCalls: Map<String, Call>
    val workerThreadCalls: Map<String, Call>

    fun interface Call {
        /**
         * @param accessor the state of the handler the object is registered at
         * @param target the registered object
         * @param isInit true when the call repeats an event that happened before the object was registered
         */
        fun call(accessor: StateAccessor, target: Any, isInit: Boolean)

        operator fun invoke(accessor: StateAccessor, target: Any, isInit: Boolean) = call(accessor, target, isInit)
    }
}
