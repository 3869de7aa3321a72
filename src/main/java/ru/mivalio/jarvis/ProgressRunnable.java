/*
 * Carries a done count, a total, a bar and a label, and passes them to MainActivity.updateProgress
 * when run, so one progress update can be handed to anything that accepts a Runnable.
 */
package ru.mivalio.jarvis;

import android.widget.ProgressBar;
import android.widget.TextView;

// Posts a progress update for the given bar and label to MainActivity.
public final class ProgressRunnable implements Runnable {
    public final long done;
    public final long total;
    public final ProgressBar bar;
    public final TextView label;

    public ProgressRunnable(long done, long total, ProgressBar bar, TextView label) {
        this.done = done;
        this.total = total;
        this.bar = bar;
        this.label = label;
    }

    /**
     * The values were fixed at construction, so a queued update shows the numbers from when it was
     * created.
     */
    public final void run() {
        MainActivity.updateProgress(this.done, this.total, this.bar, this.label);
    }
}
