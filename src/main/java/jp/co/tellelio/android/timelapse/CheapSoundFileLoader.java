package jp.co.tellelio.android.timelapse;

import java.io.File;

import jp.co.tellelio.android.timelapse.audio.AudioMixer;
import jp.co.tellelio.android.timelapse.util.Logger;

/**
 * Parses the picked sound file off the UI thread and stores the result in the activity's
 * frameCutter.
 */
final class CheapSoundFileLoader
        extends Thread
{
    CheapSoundFileLoader(AddMusicActivity activity, File file)
    {
        this.activity = activity;
        this.file = file;
    }

    final AddMusicActivity activity;
    final File file;

    public final void run()
    {
        // Load the sound file in a background thread
        try
        {
            // If create throws, frameCutter keeps its previous value; the track is dropped and the
            // user is asked for another.
            activity.frameCutter = AudioMixer.create(file.getAbsolutePath());
            Logger.debug("CheapSoundFile.create mCheapSoundFile=" + activity.frameCutter.describe());
            AudioMixer soundFile = activity.frameCutter;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            activity.hasMusic = false;
            activity.runOnUiThread(new MixFailureRunnable(activity));
        }
    }
}
