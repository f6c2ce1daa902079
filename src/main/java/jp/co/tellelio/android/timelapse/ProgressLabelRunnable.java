/*
 * When run, shows a music position on the preview's label by formatting the captured progress
 * value with the activity's timeFormat.
 */
package jp.co.tellelio.android.timelapse;

final class ProgressLabelRunnable implements Runnable {

    final MusicSeekBarListener owner;
    final int progress;

    ProgressLabelRunnable(MusicSeekBarListener parent, int progress) {
        this.owner = parent;
        this.progress = progress;
    }

    @Override
    public void run() {
        owner.activity.musicPosition.setText(owner.activity.timeFormat.format(progress));
    }
}
