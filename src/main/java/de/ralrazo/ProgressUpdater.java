/*
 * Polls a ProgressSource and shows its value as a rounded percentage on a ProgressBar and an
 * optional TextView, reposting itself on the Handler every delayMillis. The caller must post the
 * first run. The chain ends after cancel, or once the handler or bar has been collected, because
 * both are held only weakly.
 */
package de.ralrazo;

import android.os.Handler;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;

class ProgressUpdater implements Runnable {

    private final WeakReference<Handler> handlerRef;

    private WeakReference<ProgressBar> barRef;
    private WeakReference<TextView> textRef;
    private ProgressSource progressSource;

    private int delayMillis;

    private boolean cancelled;

    public ProgressUpdater(Handler handler, ProgressBar progressBar, int delayMillis, ProgressSource progressSource, TextView text) {
        cancelled = false;
        this.handlerRef = new WeakReference<>(handler);
        this.barRef = new WeakReference<>(progressBar);
        this.textRef = new WeakReference<>(text);
        this.progressSource = progressSource;
        this.delayMillis = delayMillis;
    }

    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {

        Handler handler = handlerRef.get();
        ProgressBar bar = barRef.get();
        TextView text = textRef.get();

        // A missing text view does not stop the loop. Returning here without reposting is what
        // ends the chain.
        if (cancelled || bar == null || handler == null) {
            return;
        }

        synchronized (bar) {

            // Adding 0.5 before truncation rounds half up. For example, 0.424 gives 42.9 and shows
            // 42, while 0.426 gives 43.1 and shows 43.
            int percentage = (int) (progressSource.getProgress() * 100.0F + 0.5F);
            bar.setProgress(percentage);
            if (text != null) {
                text.setText(percentage + " %");
            }

            handler.postDelayed(this, delayMillis);
        }

    }
}
