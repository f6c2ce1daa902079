/*
 * Runs the preview screen in Robolectric against real media: setUp writes 30 noisy JPEG frames
 * into the cache folder with ffmpeg, and every test builds a PreviewActivity that loads them.
 * Tests drive the screen through its click handlers, seek-bar listeners and activity results, then
 * check the mp4 that encode hands to VerifyActivity with ffprobe. The `verify` field carries that
 * intent from encode to the later receiveResult calls, so encode must run first. Because the work
 * runs off the main thread, waitFor keeps pumping the main looper until a result shows up. The
 * last test checks AudioMixer on its own against ffprobe's packet count.
 */
package jp.co.tellelio.android.timelapse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.tellelio.android.timelapse.audio.AudioMixer;
import jp.co.tellelio.android.timelapse.util.Preferences;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest {

    private Application app;
    private File frameDir;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The frames go where PreviewActivity reads them, so each test starts with EL000000.jpg to
        // EL000029.jpg in that folder.
        frameDir = new File(SettingsActivity.getCacheFolder(app));
        // Noisy 320x240 frames, so the bit rate of the video follows the quality setting.
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "nullsrc=s=320x240,geq=random(1)*255:128:128",
                "-frames:v", "30", "-q:v", "3", frameDir + "/EL%06d.jpg");
        // Every MediaPlayer data source reports 8000 ms, so the preview and music players can
        // prepare without a real decoder.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(8000, 0));
    }

    /**
     * Starts an external tool and fails the test on a non-zero exit, putting the tool's output in
     * the message.
     */
    private static List<String> run(String... cmd) throws Exception {
        // Stderr is merged into stdout so that one reader drains everything and the error text
        // ends up in the assertion message.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        List<String> out = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            // The output is read to its end before waitFor, so a full pipe can't stall the
            // process.
            for (String line; (line = r.readLine()) != null; ) out.add(line);
        }
        assertEquals(String.join("\n", out), 0, p.waitFor());
        return out;
    }

    /**
     * Writes a stereo 440 Hz sine at 128 kbit/s to the given path and returns the same File, so it
     * can be passed straight to a constructor or AudioMixer.
     */
    private static File mp3(File file, double seconds) throws Exception {
        run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds,
                "-ac", "2", "-b:a", "128k", file.getPath());
        return file;
    }

    /** video frame rate, duration, then one line per audio stream */
    private static List<String> probe(File file) throws Exception {
        // With csv=p=0 the stream and format sections each print one line, so a file with no audio
        // gives a list of exactly two entries.
        List<String> out = new ArrayList<>(run("ffprobe", "-v", "error", "-select_streams", "v",
                "-show_entries", "stream=r_frame_rate:format=duration", "-of", "csv=p=0", file.getPath()));
        out.addAll(run("ffprobe", "-v", "error", "-select_streams", "a", "-show_entries", "stream=codec_name",
                "-of", "csv=p=0", file.getPath()));
        return out;
    }

    /**
     * Runs whatever is queued on the paused main looper, such as posted UI updates and listener
     * callbacks.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
        // Polls every 20 ms for up to 60 s and idles the looper on each pass, so results posted
        // from background threads get delivered while the test waits.
        for (long end = System.currentTimeMillis() + 60000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
    }

    /**
     * Copies a user's drag: start, the new progress flagged as fromUser, then stop, so listeners
     * that act only on touch release or on user changes still fire.
     */
    private static void slide(SeekBar bar, SeekBar.OnSeekBarChangeListener l, int progress) {
        l.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        l.onProgressChanged(bar, progress, true);
        l.onStopTrackingTouch(bar);
    }

    private SeekBar bar(PreviewActivity a, int id) {
        return a.findViewById(id);
    }

    /**
     * A lambda can't assign a local variable, so encode stores the started intent here, and tests
     * later pass it back to receiveResult.
     */
    private Intent verify;

    /**
     * Each button area wraps its clickable view as the first child, so the click goes to that
     * child.
     */
    private static void click(PreviewActivity a, int area) {
        ((ViewGroup) a.findViewById(area)).getChildAt(0).performClick();
    }

    /** Encodes and returns the mp4 that VerifyActivity is opened on. */
    private File encode(PreviewActivity a) throws Exception {
        // The processing layer must show at once, before the background encode finishes and
        // VerifyActivity is started.
        click(a, R.id.encordingArea);
        assertEquals(View.VISIBLE, a.findViewById(R.id.processingLayer).getVisibility());
        waitFor(() -> (verify = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals(VerifyActivity.class.getName(), verify.getComponent().getClassName());
        assertEquals(201, verify.getIntExtra("from", 0));
        String name = verify.getStringExtra("filename");
        // Only a bare file name is passed; it is resolved against the temp folder below.
        assertEquals(name, new File(name).getName());
        File mp4 = new File(SettingsActivity.getTempFolder(a), name);
        assertTrue(mp4.length() > 0);
        return mp4;
    }

    @Test
    public void playsFramesThenEncodesAtChosenSpeedWithMusicAndOpensVerify() throws Exception {
        // The bundled track is looked up as musicFileNames[0] plus ".mp3" under filesDir, which is
        // why the list then offers it.
        mp3(new File(app.getFilesDir(), PreviewActivity.musicFileNames[0] + ".mp3"), 8);
        PreviewActivity a = Robolectric.buildActivity(PreviewActivity.class).setup().get();
        assertEquals(30, a.frames.length);
        PreviewActivity.PreviewSurface surface = (PreviewActivity.PreviewSurface)
                ((ViewGroup) a.findViewById(R.id.previewLayout)).getChildAt(0);
        idle();
        assertEquals(0, surface.shownFrame);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // At 15 fps, one second moves the frame shown from 0 to about 15, with one frame of slack
        // for timer rounding.
        assertEquals("15 fps by default", 15, surface.shownFrame, 1);

        // Speed bar to 10 fps: the preview follows it.
        slide(bar(a, R.id.speedSeekBar), new PreviewSpeedListener(a, bar(a, R.id.speedSeekBar)), 35);
        // The config changes right away, while the playback rate in use only follows after the
        // looper runs.
        assertEquals(10, a.frameRateConfig.fps);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(10, a.frameRate);

        // A bundled track from the list: it plays, and AudioMixer indexes it.
        a.onClickAddMusic(null);
        assertEquals(View.VISIBLE, a.findViewById(R.id.dialogMusicLayer).getVisibility());
        ListView list = a.findViewById(R.id.music_itemList);
        assertEquals("none, one track, device", 3, list.getAdapter().getCount());
        // Position 1 is the bundled track, between "none" at 0 and the device picker at 2.
        list.performItemClick(null, 1, 1);
        idle();
        assertEquals(View.GONE, a.findViewById(R.id.dialogMusicLayer).getVisibility());
        assertTrue(a.player.isPlaying());
        assertEquals(app.getString(R.string.music_change), ((Button) a.findViewById(R.id.button_add_music)).getText());
        // The mixer is built in the background after playback starts, so the test waits before
        // encoding.
        waitFor(() -> a.audioMixer != null);

        List<String> info = probe(encode(a));
        assertEquals("10/1", info.get(0));
        // 30 frames at 10 fps gives 3.0 s; the tolerance allows for container rounding.
        assertEquals("30 frames at 10 fps", 3.0, Double.parseDouble(info.get(1)), 0.15);
        assertEquals("aac", info.get(2));

        // Saving in VerifyActivity ends the preview.
        shadowOf(a).receiveResult(verify, 101, null);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void qualityAndCustomFpsChangeWhatIsMade() throws Exception {
        Preferences.putString(app, app.getString(R.string.key_video_quality), "0"); // Settings: very high
        PreviewActivity a = Robolectric.buildActivity(PreviewActivity.class).setup().get();
        SeekBar quality = bar(a, R.id.qualitySeekBar);
        // Preference "0" gives quality code 10, two steps above the high setting's 8.
        assertEquals("very high starts a step above high's 8", 10, a.qualityCode);
        slide(quality, new QualitySeekBarListener(a, quality), 5);
        assertEquals(2, a.qualityCode);
        File lowFile = encode(a);
        // The length is kept now because the second encode may overwrite this file.
        long lowLength = lowFile.length(); // a second video made within the same second takes the same name
        List<String> low = probe(lowFile);
        assertEquals("no music, no audio", 2, low.size());
        // Verify's "retry" keeps the preview.
        shadowOf(a).receiveResult(verify, 100, null);
        assertFalse(a.isFinishing());

        slide(quality, new QualitySeekBarListener(a, quality), 95);
        assertEquals(12, a.qualityCode);
        assertEquals(app.getString(R.string.preview_quality, 12), a.qualityLabel.getText().toString());
        // The custom step opens the fps dialog; the typed rate, clamped, is the one used.
        SeekBar speed = bar(a, R.id.speedSeekBar);
        slide(speed, new PreviewSpeedListener(a, speed), 100);
        assertEquals(View.VISIBLE, a.findViewById(R.id.fpsDialogLayer).getVisibility());
        a.fpsEditor.setText("1");
        a.onClickFpsOk(null);
        assertEquals(View.GONE, a.findViewById(R.id.fpsDialogLayer).getVisibility());
        // The typed 1 is raised to 2, and 2 is also stored under "fpsAny".
        assertEquals(2, a.frameRateConfig.fps);
        assertEquals(2, Preferences.getInt(app, "fpsAny", 0));
        File highFile = encode(a);
        List<String> high = probe(highFile);
        assertEquals("2/1", high.get(0));
        // 30 frames at 2 fps gives 15 s.
        assertEquals(15.0, Double.parseDouble(high.get(1)), 0.6);
        assertTrue("same 30 frames at 12 Mbps against 2 Mbps", highFile.length() > 2 * lowLength);

        // Back on the top step later, the stored custom rate comes back.
        slide(speed, new PreviewSpeedListener(a, speed), 40);
        slide(speed, new PreviewSpeedListener(a, speed), 100);
        assertEquals(2, a.frameRateConfig.fps);
    }

    @Test
    public void deviceTrackIsLoadedThenClearedFromTheList() throws Exception {
        File track = mp3(new File(app.getCacheDir(), "picked.mp3"), 4);
        PreviewActivity a = Robolectric.buildActivity(PreviewActivity.class).setup().get();
        a.onClickAddMusic(null);
        ListView list = a.findViewById(R.id.music_itemList);
        // With no bundled track in filesDir, the list has only "none" and the device picker, so
        // position 1 opens the system picker.
        assertEquals("none, device: no pack downloaded", 2, list.getAdapter().getCount());
        list.performItemClick(null, 1, 1);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The picker's answer is a file Uri to the mp3 just written, so the player and mixer load
        // a real file.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(track)));
        idle();
        assertNotNull(a.player);
        assertEquals(View.VISIBLE, a.findViewById(R.id.bgmSeekArea).getVisibility());
        waitFor(() -> a.audioMixer != null);

        a.onClickAddMusic(null);
        // Position 0 is "none": it releases the player and mixer at once and hides the seek area.
        list.performItemClick(null, 0, 0);
        assertNull(a.player);
        assertNull(a.audioMixer);
        assertEquals(View.GONE, a.findViewById(R.id.bgmSeekArea).getVisibility());
        assertEquals(app.getString(R.string.music_add), ((Button) a.findViewById(R.id.button_add_music)).getText());
    }

    @Test
    public void cancelClearsTheFramesAndReturns() {
        PreviewActivity a = Robolectric.buildActivity(PreviewActivity.class).setup().get();
        click(a, R.id.cancelArea);
        idle();
        // The cancel path deletes every frame file in the cache folder before finishing.
        assertEquals(0, frameDir.listFiles().length);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    @Test
    public void audioMixerIndexesFramesAndExportsAPlayableRange() throws Exception {
        File src = mp3(new File(app.getCacheDir(), "a.mp3"), 5);
        AudioMixer mixer = AudioMixer.create(src.getPath());
        int packets = Integer.parseInt(run("ffprobe", "-v", "error", "-count_packets", "-show_entries",
                "stream=nb_read_packets", "-of", "csv=p=0", src.getPath()).get(0));
        // The mixer keeps one entry per MP3 frame, so its count must equal the number of packets
        // ffprobe reads.
        assertEquals(packets, mixer.getFrameCount());
        assertTrue(mixer.describe(), mixer.describe().startsWith("MP3 44100 Hz, stereo"));
        // One 44.1 kHz MP3 frame holds 1152 samples, about 26.1 ms, so 1.0 s falls in frame 38
        // (1.0 / 0.0261 ≈ 38.3).
        assertEquals(38, mixer.getFrameForTime(1.0));

        File out = new File(app.getCacheDir(), "cut.mp3");
        // The expected 2.0 s and the frame count of getFrameForTime(2.0), which is 76, show the
        // third argument works as a frame count here: 76 × 26.1 ms ≈ 1.99 s.
        mixer.exportAudioRange(out, mixer.getFrameForTime(1.0), mixer.getFrameForTime(2.0));
        String duration = run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0",
                out.getPath()).get(0);
        assertEquals(2.0, Double.parseDouble(duration), 0.05);
        assertEquals(mixer.getFrameForTime(2.0), AudioMixer.create(out.getPath()).getFrameCount());
        // -xerror makes ffmpeg exit non-zero on any decode error, so run fails if the cut isn't
        // playable.
        run("ffmpeg", "-v", "error", "-xerror", "-i", out.getPath(), "-f", "null", "-");

        assertNull("not an mp3", AudioMixer.create(frameDir + "/EL000000.jpg"));
        assertNull("missing", AudioMixer.create(app.getCacheDir() + "/none.mp3"));
    }
}
