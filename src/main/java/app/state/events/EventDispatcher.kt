package app.state.events

import java.util.concurrent.atomic.AtomicBoolean
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.ReadLockedList

internal class EventDispatcher(private val event: String) {
    private val synchronyQueue = ReadLockedList<EventAccessor>()
    private val mainThreadQueue = ReadLockedList<EventAccessor>()
    private val workerThreadQueue = ReadLockedList<EventAccessor>()

    /** This flag indicates that a main thread dispatch call is already placed. */
    private val mainThreadDispatchQueued = AtomicBoolean(false)

    /** This flag indicates that a main thread dispatch call with calledFromOnAdded set is already placed. */
    private val mainThreadDispatchQueuedFromOnAdded = AtomicBoolean(false)

    /** This flag indicates that a worker thread dispatch call is already placed. */
    private val workerDispatchQueued = AtomicBoolean(false)

    /** This flag indicates that a worker thread dispatch call with calledFromOnAdded set is already placed. */
    private val workerDispatchQueuedFromOnAdded = AtomicBoolean(false)


    /**
     * Each flag has its own runnable, so a run with and without calledFromOnAdded can both be
     * pending.
     */
    private val mainThreadRunnable = object : ThreadUtils.MainThreadRunnable() {
        override fun run() {
            runMainThreadCalls(false)
        }
    }
    private val mainThreadRunnableFromOnAdded = object : ThreadUtils.MainThreadRunnable() {
        override fun run() {
            runMainThreadCalls(true)
        }
    }
    private val workerRunnable = object : ThreadUtils.WorkerThreadTask("callWorkerEventsFromMainThread") {
        override fun run() {
            runWorkerThreadCalls(false)
        }
    }
    private val workerRunnableFromOnAdded = object : ThreadUtils.WorkerThreadTask("callWorkerEventsFromMainThread") {
        override fun run() {
            runWorkerThreadCalls(true)
        }
    }


    fun addMainThreadCall(obj: EventAccessor) {
        mainThreadQueue.add(obj)
    }

    fun addSynchronyCall(obj: EventAccessor) {
        synchronyQueue.add(obj)
    }

    fun addWorkerThreadCall(obj: EventAccessor) {
        workerThreadQueue.add(obj)
    }

    /** Runs the synchrony calls at once, then schedules the worker and main thread calls. */
    fun dispatch(calledFromOnAdded: Boolean) {

        // Synchrony calls run on the caller's thread before anything is scheduled.
        if (synchronyQueue.readLock()) {
            try {
                // Reads by index until get returns null; readUnlock runs in finally even if a call throws.
                for (i in 0 until Integer.MAX_VALUE) {
                    val call = synchronyQueue[i] ?: break
                    call.callSynchronyEvent(event, calledFromOnAdded)
                }
            } finally {
                synchronyQueue.readUnlock()
            }
        }

        // compareAndSet lets only the first dispatch schedule a run; later dispatches rely on the
        // one already pending.
        if (if (calledFromOnAdded) {
                workerDispatchQueuedFromOnAdded.compareAndSet(false, true)
            } else {
                workerDispatchQueued.compareAndSet(false, true)
            }
        ) {
            // On the main thread the runnable goes to a worker thread; otherwise it runs right here, before the
            // main thread call is scheduled.
            if (ThreadUtils.isMainThread()) {
                if (calledFromOnAdded) {
                    workerRunnableFromOnAdded.execute()
                } else {
                    workerRunnable.execute()
                }
            } else {
                if (calledFromOnAdded) {
                    workerRunnableFromOnAdded.run()
                } else {
                    workerRunnable.run()
                }
            }
        }

        if (if (calledFromOnAdded) {
                mainThreadDispatchQueuedFromOnAdded.compareAndSet(false, true)
            } else {
                mainThreadDispatchQueued.compareAndSet(false, true)
            }
        ) {
            if (calledFromOnAdded) {
                mainThreadRunnableFromOnAdded.post()
            } else {
                mainThreadRunnable.post()
            }
        }
    }

    fun runMainThreadCalls(calledFromOnAdded: Boolean) {
        if (calledFromOnAdded) {
            // Cleared before draining, so a dispatch arriving during the drain schedules a new run
            // instead of being lost.
            mainThreadDispatchQueuedFromOnAdded.set(false)
        } else {
            mainThreadDispatchQueued.set(false)
        }

        if (mainThreadQueue.readLock()) {
            try {
                for (i in 0 until Integer.MAX_VALUE) {
                    val call = mainThreadQueue[i] ?: break
                    call.callMainThreadEvent(event, calledFromOnAdded)
                }
            } finally {
                mainThreadQueue.readUnlock()
            }
        }
    }

    fun runWorkerThreadCalls(calledFromOnAdded: Boolean) {
        if (calledFromOnAdded) {
            // Cleared before draining for the same reason as the main thread flag.
            workerDispatchQueuedFromOnAdded.set(false)
        } else {
            workerDispatchQueued.set(false)
        }

        if (workerThreadQueue.readLock()) {
            try {
                for (i in 0 until Integer.MAX_VALUE) {
                    val call = workerThreadQueue[i] ?: break
                    call.callWorkerThreadEvent(event, calledFromOnAdded)
                }
            } finally {
                workerThreadQueue.readUnlock()
            }
        }
    }

}
