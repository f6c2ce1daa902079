package jp.co.tellelio.android.timelapse;

/**
 * Refreshes the import playback display and reschedules itself through activity.updateTask.
 */
final class ProgressUpdateRunnable
        implements Runnable
{
    final ImportActivity activity;

    ProgressUpdateRunnable(ImportActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        // Example: p = 1200 gives a 300 ms delay; p = 1500 gives a full 500 ms.
        int p = activity.updatePlayback();

        // Schedule the next update at the next 500 ms boundary of the playback position.
        activity.handler.postDelayed(activity.updateTask, 500 - (p % 500));
    }
}
