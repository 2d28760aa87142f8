package ly.img.android.opengl.canvas

import ly.img.android.opengl.egl.EglThread
import java.util.concurrent.Executors
import kotlin.reflect.KProperty

/**
 * Stand-in for the editor's GL context handling (the GL renderer is not part of this build): objects
 * that hold GL resources extend this class and hear when their context is lost ([onRelease]) and
 * back ([onRebound]); [post] runs work on the render thread.
 */
abstract class GlRenderThread {
    open fun onRebound() {
    }

    open fun onRelease() {
    }

    /** A value held once for each render thread. */
    class Holder<T>(private val initializer: () -> T) {
        /**
         * Each thread gets its own value, made by initializer on that thread's first read. A set
         * is seen only by the thread that made it.
         */
        private val values = ThreadLocal.withInitial(initializer)

        operator fun getValue(thisRef: Any?, property: KProperty<*>): T = values.get()

        operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            values.set(value)
        }

        fun get(): T = values.get()

        fun set(value: T) = values.set(value)
    }

    companion object {
        /**
         * A single thread runs every posted block one at a time, in posting order. Being an
         * EglThread, it is a daemon and does not keep the process alive.
         */
        private val renderThread = Executors.newSingleThreadExecutor { EglThread(it, "GlRenderThread") }

        /** Runs [block] on the render thread. */
        @JvmStatic
        fun post(block: () -> Unit) {
            // Returns at once; the block runs later on the render thread.
            renderThread.execute(block)
        }
    }
}
