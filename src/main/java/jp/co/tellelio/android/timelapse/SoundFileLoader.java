package jp.co.tellelio.android.timelapse;

import jp.co.tellelio.android.timelapse.audio.AudioMixer;
import jp.co.tellelio.android.timelapse.util.Logger;

/**
 * Background thread that decodes the preview's audio file into an AudioMixer and stores it on the
 * activity.
 */
final class SoundFileLoader extends Thread {

	final PreviewActivity activity;
	
	SoundFileLoader(PreviewActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		try {
			// The activity's audioMixer is written from this thread, so a null result is also left
			// on the activity.
			activity.audioMixer = AudioMixer.create(activity.audioFile.getAbsolutePath());
			Logger.debug("CheapSoundFile.create");
			// A null result means the load failed, and the thread ends without further work.
			if (activity.audioMixer == null) {
				// 音声ファイルの読込に失敗しました。
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
