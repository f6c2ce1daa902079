/*
 * Completion listener for preview playback that does nothing when playback ends.
 */
package jp.co.tellelio.android.timelapse;

import android.media.MediaPlayer;

final class PreviewCompletionListener implements MediaPlayer.OnCompletionListener {
	
	final PreviewActivity activity;
	
	PreviewCompletionListener(PreviewActivity activity) {
		this.activity = activity;
	}

    @Override
    public void onCompletion(MediaPlayer mp) {
    }

}
