package app.state.events

import java.util.concurrent.atomic.AtomicBoolean
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.c0_2

internal class EventDispatcher(private val event: String) {
    private val synchronyQueue = c0_2()
    private val mainThreadQueue = c0_2()
    private val workerThreadQueue = c0_2()

    /** This flag indicates that a main thread dispatch call is already placed. */
    private val mainThreadDispatchQueued = AtomicBoolean(false)

    /** This flag indicates that a main thread dispatch call with calledFromOnAdded set is already placed. */
    private val mainThreadDispatchQueuedAlt = AtomicBoolean(false)

    /** This flag indicates that a worker thread dispatch call is already placed. */
    private val workerDispatchQueued = AtomicBoolean(false)

    /** This flag indicates that a worker thread dispatch call with calledFromOnAdded set is already placed. */
    private val workerDispatchQueuedAlt = AtomicBoolean(false)


    /**
     * Each flag has its own runnable, so a run with and without calledFromOnAdded can both be
     * pending.
     */
    private val mainThreadRunnable = object : ThreadUtils.f_2() {
        override fun run() {
            runMainThreadCalls(false)
        }
    }
    private val mainThreadRunnableAlt = object : ThreadUtils.f_2() {
        override fun run() {
            runMainThreadCalls(true)
        }
    }
    private val workerRunnable = object : ThreadUtils.h_2("callWorkerEventsFromMainThread") {
        override fun run() {
            runWorkerThreadCalls(false)
        }
    }
    private val workerRunnableAlt = object : ThreadUtils.h_2("callWorkerEventsFromMainThread") {
        override fun run() {
            runWorkerThreadCalls(true)
        }
    }


    fun addMainThreadCall(obj: EventAccessor) {
        mainThreadQueue.d(obj)
    }

    fun addSynchronyCall(obj: EventAccessor) {
        synchronyQueue.d(obj)
    }

    fun addWorkerThreadCall(obj: EventAccessor) {
        workerThreadQueue.d(obj)
    }

    /** Runs the synchrony calls at once, then schedules the worker and main thread calls. */
    fun dispatch(calledFromOnAdded: Boolean) {

        // Synchrony calls run on the caller's thread before anything is scheduled.
        if (synchronyQueue.h()) {
            try {
                // Reads by index until g returns null; i runs in finally even if a call throws.
                for (i in 0 until Integer.MAX_VALUE) {
                    val call = synchronyQueue.g(i) as EventAccessor? ?: break
                    call.callSynchronyEvent(event, calledFromOnAdded)
                }
            } finally {
                synchronyQueue.i()
            }
        }

        // compareAndSet lets only the first dispatch schedule a run; later dispatches rely on the
        // one already pending.
        if (if (calledFromOnAdded) {
                workerDispatchQueuedAlt.compareAndSet(false, true)
            } else {
                workerDispatchQueued.compareAndSet(false, true)
            }
        ) {
            // When q() is true the runnable goes to c(); otherwise it runs right here, before the
            // main thread call is scheduled.
            if (ThreadUtils.q()) {
                if (calledFromOnAdded) {
                    workerRunnableAlt.c()
                } else {
                    workerRunnable.c()
                }
            } else {
                if (calledFromOnAdded) {
                    workerRunnableAlt.run()
                } else {
                    workerRunnable.run()
                }
            }
        }

        if (if (calledFromOnAdded) {
                mainThreadDispatchQueuedAlt.compareAndSet(false, true)
            } else {
                mainThreadDispatchQueued.compareAndSet(false, true)
            }
        ) {
            if (calledFromOnAdded) {
                ThreadUtils.l(mainThreadRunnableAlt)
            } else {
                ThreadUtils.l(mainThreadRunnable)
            }
        }
    }

    fun runMainThreadCalls(calledFromOnAdded: Boolean) {
        if (calledFromOnAdded) {
            // Cleared before draining, so a dispatch arriving during the drain schedules a new run
            // instead of being lost.
            mainThreadDispatchQueuedAlt.set(false)
        } else {
            mainThreadDispatchQueued.set(false)
        }

        if (mainThreadQueue.h()) {
            try {
                for (i in 0 until Integer.MAX_VALUE) {
                    val call = mainThreadQueue.g(i) as EventAccessor? ?: break
                    call.callMainThreadEvent(event, calledFromOnAdded)
                }
            } finally {
                mainThreadQueue.i()
            }
        }
    }

    fun runWorkerThreadCalls(calledFromOnAdded: Boolean) {
        if (calledFromOnAdded) {
            // Cleared before draining for the same reason as the main thread flag.
            workerDispatchQueuedAlt.set(false)
        } else {
            workerDispatchQueued.set(false)
        }

        if (workerThreadQueue.h()) {
            try {
                for (i in 0 until Integer.MAX_VALUE) {
                    val call = workerThreadQueue.g(i) as EventAccessor? ?: break
                    call.callWorkerThreadEvent(event, calledFromOnAdded)
                }
            } finally {
                workerThreadQueue.i()
            }
        }
    }

}
