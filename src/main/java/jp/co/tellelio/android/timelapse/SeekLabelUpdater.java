package jp.co.tellelio.android.timelapse;

/**
 * Runnable that shows a seek position, in the preview's time format, on the preview time label.
 */
final class SeekLabelUpdater implements Runnable {
	
	final PreviewSeekBarListener listener;
	final int progress;

	SeekLabelUpdater(PreviewSeekBarListener listener, int progress) {
		this.listener = listener;
		this.progress = progress;
	}
	
	@Override
	public void run() {
        listener.activity.timeLabel.setText(listener.activity.timeFormat.format(progress));
	}

}
