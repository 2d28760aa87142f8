package ly.img.android.pesdk.utils

import android.os.Handler
import android.os.Looper
import android.os.Process
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The editor's two kinds of thread: the Android main thread, and worker threads from one pool.
 */
class ThreadUtils {

    /** A piece of work handed to [runOnMainThread] or [execute]. */
    abstract class ThreadTask : Runnable

    /** A task that is posted to the main thread at most once until it has run. */
    abstract class MainThreadRunnable : Runnable {
        private val queued = AtomicBoolean(false)
        private val wrapper = Runnable {
            // Cleared before run(), so a post() made during the run queues one more run.
            queued.set(false)
            run()
        }

        fun post() {
            // Repeated post() calls before the run collapse into a single queued run.
            if (queued.compareAndSet(false, true)) {
                runOnMainThread(wrapper)
            }
        }
    }

    /** A named task that is queued on a worker thread at most once until it has run. */
    abstract class WorkerThreadTask(val name: String) : Runnable {
        private val queued = AtomicBoolean(false)
        private val wrapper = Runnable {
            // Cleared before run(), so execute() during the run queues one more run.
            queued.set(false)
            val thread = Thread.currentThread()
            val threadName = thread.name
            // The thread carries the task's name while the task runs; finally restores the pool
            // name even if run() throws.
            thread.name = name
            try {
                run()
            } finally {
                thread.name = threadName
            }
        }

        fun execute() {
            if (queued.compareAndSet(false, true)) {
                workers.execute(wrapper)
            }
        }
    }

    /** A result that one thread sets and another waits for. */
    class PendingResult<T> {
        private var latch = java.util.concurrent.CountDownLatch(1)
        @Volatile
        private var result: T? = null

        /** Makes this wait for a new result. */
        @Synchronized
        fun reset() {
            latch = java.util.concurrent.CountDownLatch(1)
            result = null
        }

        fun setResult(value: T) {
            // Written before the count-down, so waitForResult sees the value once the latch opens.
            result = value
            latch.countDown()
        }

        @Suppress("UNCHECKED_CAST")
        fun waitForResult(): T {
            latch.await()
            // Unchecked cast: a null result comes back as null when T is nullable.
            return result as T
        }
    }

    companion object {
        private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
        /**
         * Daemon threads never keep the process alive. The cached pool adds threads for concurrent
         * tasks and reuses idle ones.
         */
        private val workers: ExecutorService = Executors.newCachedThreadPool { runnable ->
            Thread(runnable, "ImglyWorker").apply { isDaemon = true }
        }

        @JvmStatic
        fun isMainThread(): Boolean = Looper.getMainLooper().thread === Thread.currentThread()

        @JvmStatic
        fun checkMainThread() {
            if (!isMainThread()) throw IllegalStateException("This must be called on the main thread")
        }

        /** Runs the task on the main thread: posted, even when called from the main thread. */
        @JvmStatic
        fun runOnMainThread(runnable: Runnable) {
            // Always posted, so the task never runs inside the caller's stack, even on the main
            // thread.
            mainHandler.post(runnable)
        }

        /**
         * Runs [block] on the main thread and returns its result; the calling thread waits for it.
         * Called on the main thread, the block runs at once.
         */
        @JvmStatic
        fun <T> runOnMainThreadAndWait(block: () -> T): T {
            // On the main thread the block runs at once. Posting it and then blocking that same
            // thread would never finish.
            if (isMainThread()) return block()
            val job = PendingResult<T>()
            mainHandler.post { job.setResult(block()) }
            return job.waitForResult()
        }

        /** Runs the task on a worker thread. */
        @JvmStatic
        fun execute(runnable: Runnable) {
            workers.execute(runnable)
        }

        /** An export runs on the calling thread from now on: it gets foreground priority. */
        @JvmStatic
        fun onExportStarted() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND)
        }

        /** The export running on the calling thread has finished: back to default priority. */
        @JvmStatic
        fun onExportFinished() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT)
        }

        /** The task running on the calling worker thread has finished: back to default priority. */
        @JvmStatic
        fun finishTask() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT)
        }
    }
}
