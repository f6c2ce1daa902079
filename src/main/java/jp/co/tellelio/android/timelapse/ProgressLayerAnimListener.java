/*
 * Animation listener that, once the progress layer's animation ends, activates the real progress
 * layer and hides the placeholder layer.
 */
package jp.co.tellelio.android.timelapse;

import android.animation.Animator;
import android.view.View;

final class ProgressLayerAnimListener implements Animator.AnimatorListener {
	
	final MainActivity.UiHandler host;
	
	ProgressLayerAnimListener(MainActivity.UiHandler host) {
		super();
		this.host = host;
	}

	@Override
	public void onAnimationStart(Animator animation) {
        // NOP
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		// The real layer is activated before the placeholder disappears, so no frame shows
		// neither.
		MainActivity.setProgressLayerActive(host.activity, true);
        host.activity.findViewById(R.id.dummyProgressLayer).setVisibility(View.GONE);
	}

	@Override
	public void onAnimationCancel(Animator animation) {
		// NOP
	}

	@Override
	public void onAnimationRepeat(Animator animation) {
		// NOP
	}

}
