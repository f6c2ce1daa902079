package jp.co.tellelio.android.timelapse;

/**
 * Delayed record-button press for the timer task: it presses record and then clears the pending
 * delay.
 */
final class RecButtonDelayRunnable implements Runnable {
	
	final MainActivity.OnTimerTask host;
	
	RecButtonDelayRunnable(MainActivity.OnTimerTask host) {
		this.host = host;
	}

	@Override
	public void run() {
		host.activity.onClickRecButton(null);
		// Cancellation runs after the press, so the press happens before the delay state is
		// cleared.
		MainActivity.cancelRecButtonDelay(host.activity);
	}

}
