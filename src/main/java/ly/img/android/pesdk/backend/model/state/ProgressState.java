/*
 * Tracks whether an export or a load is running and how far progress has gone. Each flag is an
 * AtomicBoolean switched with compareAndSet, so a start or finish event is sent only on a real
 * change; a second startExport while exporting sends nothing. Finishing either job resets the one
 * shared ProgressTracker.
 */
package ly.img.android.pesdk.backend.model.state;

import java.util.concurrent.atomic.AtomicBoolean;

import ly.img.android.pesdk.backend.model.state.manager.ImglyState;
import ly.img.android.pesdk.utils.ProgressTracker;
import ly.img.android.pesdk.utils.ThreadUtils;

public class ProgressState extends ImglyState {

    private AtomicBoolean exporting = new AtomicBoolean(false);
    private AtomicBoolean loading = new AtomicBoolean(false);
    private AtomicBoolean pending = new AtomicBoolean(false);

    /**
     * One tracker serves both export and loading, and getProgress reads it for either job.
     */
    private ProgressTracker progressTracker = new ProgressTracker();
    private ThreadUtils.ThreadTask progressRunnable = new ThreadUtils.ThreadTask() {
        @Override
        public void run() {
            // No progress listener is kept, so there is nothing to notify.
        }
    };

    public float getProgress() {
        return progressTracker.getProgress();
    }

    public boolean isExporting() {
        return exporting.get();
    }

    public boolean isLoading() {
        return loading.get();
    }

    /** True while an export or a load is running. */
    public boolean isInProgress() {
        return exporting.get() || loading.get();
    }

    public interface ProgressListener {
    }

    public synchronized void finishExport() {
        // compareAndSet lets only the call that ends a running export send EXPORT_FINISH and reset
        // the tracker.
        if (exporting.compareAndSet(true, false)) {
            notifyChanged("ProgressState.EXPORT_FINISH");
            progressTracker.reset();
        }
    }

    public void startExport() {
        if (exporting.compareAndSet(false, true)) {
            notifyChanged("ProgressState.EXPORT_START");
        }
    }

    public void finishLoading() {
        // A finish without a matching start sends nothing and leaves the tracker as it is.
        if (loading.compareAndSet(true, false)) {
            notifyChanged("ProgressState.LOADING_FINISH");
            progressTracker.reset();
        }
    }

    public void startLoading() {
        if (loading.compareAndSet(false, true)) {
            notifyChanged("ProgressState.LOADING_START");
        }
    }

    public void reportProgress(int jobToken, int max, int progress) {
        // The ints widen to long and take the export path, so this always sends EXPORT_PROGRESS,
        // even while loading.
        reportExportProgress(jobToken, max, progress);
    }

    public void reportExportProgress(int jobToken, long max, long progress) {
        // The job token goes to the tracker together with max and progress; the event is sent on
        // every report, even when the value is unchanged.
        progressTracker.updateProgress(jobToken, max, progress);
        notifyChanged("ProgressState.EXPORT_PROGRESS");
    }

    public void setProgressListener(ProgressState.ProgressListener progressListener) {
        // Listeners are not kept.
    }
}
