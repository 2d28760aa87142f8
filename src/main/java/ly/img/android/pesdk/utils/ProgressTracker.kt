package ly.img.android.pesdk.utils

/**
 * The progress of several jobs, each known by a token, as one fraction from 0 to 1.
 */
class ProgressTracker {
    private val jobs = HashMap<Int, Pair<Long, Long>>()

    @Synchronized
    fun updateProgress(jobToken: Int, max: Long, progress: Long) {
        // A later update for the same token replaces its earlier values.
        jobs[jobToken] = max to progress
    }

    @Synchronized
    fun getProgress(): Float {
        val max = jobs.values.sumOf { it.first }
        // With no jobs, or a total max of 0, progress is 0.
        return if (max <= 0) 0f else (jobs.values.sumOf { it.second }.toFloat() / max).coerceIn(0f, 1f)
    }

    @Synchronized
    fun reset() {
        jobs.clear()
    }
}
