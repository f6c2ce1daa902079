package jp.co.tellelio.android.timelapse;

/**
 * Runnable that presses the record button on behalf of the off-timer task.
 */
final class RecButtonRunnable implements Runnable {
	
	final MainActivity.OffTimerTask host;
	
	RecButtonRunnable(MainActivity.OffTimerTask host) {
		this.host = host;
	}

	@Override
	public void run() {
		host.activity.onClickRecButton(null);
	}

}
