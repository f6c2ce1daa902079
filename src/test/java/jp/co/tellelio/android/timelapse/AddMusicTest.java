/*
 * Exercises AddMusicActivity, the screen that puts background music onto a saved clip, using real
 * media made by ffmpeg and checked by ffprobe, so both tools must be on the PATH. setUp builds a 4
 * s tone and a cover for every built-in track, serves them from a local HTTP server and points
 * music_pack_url at it. It also makes a 3 s clip with sound. Each test opens the screen through
 * open(), which waits for the muted copy of the clip. It then drives the download offer, track
 * list, seek bar and OK or cancel buttons, and checks views, started intents and the written
 * video.
 */
package jp.co.tellelio.android.timelapse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class AddMusicTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private HttpServer server;
    private File clip;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The music pack host: 4 s tracks and plain covers, zipped by the local server.
        File music = new File(tmp.getRoot(), "music");
        music.mkdirs();
        // musicFileNames gives the base names; each track gets name.mp3 and a name.jpg cover,
        // which are what the pack list shows.
        for (String name : PreviewActivity.musicFileNames) {
            run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=660:duration=4", "-ac", "2",
                    "-b:a", "128k", music + "/" + name + ".mp3");
            run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "color=c=orange:s=32x32", "-frames:v", "1",
                    music + "/" + name + ".jpg");
        }
        server = LocalServer.start(0, tmp.getRoot());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("music_pack_url",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/music/music.zip").commit();
        // A saved 3 s video with sound.
        clip = new File(tmp.getRoot(), "clip.mp4");
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=s=160x120:r=10:d=3", "-f", "lavfi", "-i",
                "sine=frequency=440:duration=3", "-c:v", "mpeg4", "-c:a", "aac", "-shortest", clip.getPath());
        // Every data source the shadow MediaPlayer opens reports 4000 ms, matching the generated
        // tracks, and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(4000, 0));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static List<String> run(String... cmd) throws Exception {
        // stderr is merged into stdout so a failing tool's messages end up in the assertion text.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        List<String> out = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String line; (line = r.readLine()) != null; ) out.add(line);
        }
        // A non-zero exit fails the test with the whole output as its message; the lines are also
        // returned for ffprobe checks.
        assertEquals(String.join("\n", out), 0, p.waitFor());
        return out;
    }

    private static void waitFor(BooleanSupplier done) throws Exception {
        // Polls for up to 60 s of real time. Each round advances the main looper's clock by 100
        // ms, so posted UI work and delays run while background threads progress, then sleeps 20
        // ms.
        for (long end = System.currentTimeMillis() + 60000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Opens the screen for the clip, as the video list does, and waits until its sound is stripped. */
    private AddMusicActivity open() throws Exception {
        Intent intent = new Intent(app, AddMusicActivity.class).putExtra("filename", clip.getPath());
        AddMusicActivity a = Robolectric.buildActivity(AddMusicActivity.class, intent).setup().get();
        waitFor(() -> a.findViewById(R.id.progressBarLayer).getVisibility() == View.GONE);
        assertEquals(muteVideo(a).getPath(), shadowOf(a.videoView).getVideoPath());
        // ffprobe prints one line per audio stream, so an empty list, shown as [], proves the
        // muted copy has no audio at all.
        assertEquals("[]", run("ffprobe", "-v", "error", "-select_streams", "a", "-show_entries",
                "stream=codec_name", "-of", "csv=p=0", muteVideo(a).getPath()).toString());
        return a;
    }

    private static File muteVideo(Context c) {
        return new File(SettingsActivity.getTempFolder(c), "mute_video.mp4");
    }

    @Test
    public void downloadsPackPicksTrackAndWritesVideoWithThatRange() throws Exception {
        AddMusicActivity a = open();
        // No music yet: the download offer.
        assertEquals(View.VISIBLE, a.findViewById(R.id.dialogLayer).getVisibility());
        a.onDialogOk(null);
        ListView list = a.findViewById(R.id.music_itemList);
        waitFor(() -> a.findViewById(R.id.dialogMusicLayer).getVisibility() == View.VISIBLE);
        int n = PreviewActivity.musicFileNames.length;
        // The list holds every pack track plus two more rows: position 0 clears the music, and the
        // last row picks a file from the device, as a later test shows.
        assertEquals(n + 2, list.getAdapter().getCount());
        assertTrue(new File(a.getFilesDir(), PreviewActivity.musicFileNames[0] + ".mp3").length() > 0);
        // The tracks are unpacked into the files dir and the downloaded zip is deleted afterwards.
        assertTrue(!new File(a.getFilesDir(), "music.zip").exists());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(PreviewActivity.musicTitles[0], ((TextView) row.findViewById(R.id.music_title)).getText());
        assertNotNull(((ImageView) row.findViewById(R.id.music_cover)).getDrawable());

        list.performItemClick(row, 1, 1);
        assertTrue(a.hasMusic);
        assertEquals(View.VISIBLE, a.findViewById(R.id.bgmSeekArea).getVisibility());
        assertTrue(a.musicPlayer.isPlaying());
        // frameCutter is set by background work once a track is chosen; OK is only pressed after
        // it exists.
        waitFor(() -> a.frameCutter != null);

        // The track starts 2 s in; the video lasts 3 s, so 2 s of the 4 s track remain.
        SeekBar bar = a.musicSeekBar;
        MusicSeekBarListener seek = new MusicSeekBarListener(a);
        seek.onStartTrackingTouch(bar);
        bar.setProgress(2000);
        // The listener is driven by hand in the order a drag produces: start, progress change,
        // stop.
        seek.onProgressChanged(bar, 2000, true);
        // A device's player reports the seek target at once; Robolectric's only after its seek event.
        shadowOf(a.musicPlayer).setCurrentPosition(2000);
        seek.onStopTrackingTouch(bar);
        waitFor(() -> "00:00:02.000".equals(a.musicPosition.getText().toString()));
        // startTime is in seconds: progress 2000 ms gives 2.0, and the position label shows it as
        // 00:00:02.000.
        assertEquals(2.0, a.startTime, 0.01);
        assertTrue(a.musicPlayer.isPlaying());

        shadowOf(a.videoView).setDuration(3000);
        // The mix runs in the background; VerifyActivity is then started for a result with
        // from=200 and the output path as filename.
        a.onClickAddMusicOk(null);
        ShadowActivity.IntentForResult[] verify = new ShadowActivity.IntentForResult[1];
        waitFor(() -> (verify[0] = shadowOf(a).getNextStartedActivityForResult()) != null);
        Intent intent = verify[0].intent;
        assertEquals(VerifyActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(200, intent.getIntExtra("from", 0));
        String out = intent.getStringExtra("filename");
        List<String> audio = run("ffprobe", "-v", "error", "-select_streams", "a", "-show_entries",
                "stream=codec_name,duration", "-of", "csv=p=0", out);
        assertEquals(1, audio.size());
        assertTrue(audio.get(0), audio.get(0).startsWith("aac,"));
        // The 4 s track started at 2 s leaves 2 s, shorter than the 3 s video, so the mixed audio
        // lasts about 2 s, within 0.15 s.
        assertEquals(2.0, Double.parseDouble(audio.get(0).split(",")[1]), 0.15);
        assertEquals("[video]", run("ffprobe", "-v", "error", "-select_streams", "v", "-show_entries",
                "stream=codec_type", "-of", "csv=p=0", out).toString());
    }

    @Test
    public void withoutNetworkTheDownloadShowsTheNetworkError() throws Exception {
        AddMusicActivity a = open();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the offer shows the network error dialog without starting a
        // download, so no zip appears.
        shadowOf(cm).setActiveNetworkInfo(null);
        a.onDialogOk(null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.caution_error_network_fail),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(!new File(a.getFilesDir(), "music.zip").exists());
    }

    @Test
    public void aFailedDownloadShowsTheNetworkErrorAndNoList() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("music_pack_url",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/music/missing.zip").commit();
        AddMusicActivity a = open();
        a.onDialogOk(null);
        // Waits for either outcome, so a wrongly shown list also ends the wait and the next
        // assertion fails instead of timing out.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                || a.findViewById(R.id.dialogMusicLayer).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, a.findViewById(R.id.dialogMusicLayer).getVisibility());
        assertEquals(app.getString(R.string.caution_error_network_fail),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void aMixTooShortToUseOpensNoVideo() throws Exception {
        AddMusicActivity a = open();
        File song = new File(tmp.getRoot(), "song.mp3");
        // A 4 s tone at 32 kbit/s, picked directly rather than from the pack.
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=330:duration=4", "-b:a", "32k",
                song.getPath());
        a.onMusicPicked(song.getPath());
        waitFor(() -> a.frameCutter != null);
        // From the end of the track: next to nothing is left to mix.
        a.startTime = 4.0;
        shadowOf(a.videoView).setDuration(3000);
        // Starting at 4.0 s on a 4 s track leaves nothing usable. No VerifyActivity is started,
        // and a music_cut_failed toast appears once the processing layer hides.
        a.onClickAddMusicOk(null);
        waitFor(() -> a.findViewById(R.id.processingLayer).getVisibility() == View.GONE);
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        assertEquals(app.getString(R.string.music_cut_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelClearsTheTempFolderAndReturns() throws Exception {
        AddMusicActivity a = open();
        assertTrue(muteVideo(a).exists());
        // Dismisses the download offer first, then cancels the screen itself.
        a.onDialogCancel(null);
        a.onClickCancel(null);
        // Cancel deletes everything in the temp folder, including mute_video.mp4, finishes with
        // result code 0 (RESULT_CANCELED) and starts nothing.
        assertEquals(0, new File(SettingsActivity.getTempFolder(a)).list().length);
        assertTrue(a.isFinishing());
        assertEquals(0, shadowOf(a).getResultCode());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void aTrackFromTheDeviceIsPickedThenNoneClearsIt() throws Exception {
        AddMusicActivity a = open();
        a.onDialogOk(null);
        ListView list = a.findViewById(R.id.music_itemList);
        waitFor(() -> a.findViewById(R.id.dialogMusicLayer).getVisibility() == View.VISIBLE);
        int last = list.getAdapter().getCount() - 1;
        // The last row asks the system for an openable audio file with ACTION_GET_CONTENT and
        // hides the list while it is open.
        list.performItemClick(list.getAdapter().getView(last, null, list), last, last);
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("audio/*", pick.intent.getType());
        assertTrue(pick.intent.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals(View.GONE, a.findViewById(R.id.dialogMusicLayer).getVisibility());

        File song = new File(tmp.getRoot(), "song.mp3");
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=330:duration=4", "-b:a", "128k",
                song.getPath());
        // Returns the picked file as a file: URI; the activity loads its path into the player.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(song)));
        assertTrue(a.hasMusic);
        assertEquals(DataSource.toDataSource(song.getPath()),
                shadowOf(a.musicPlayer).getDataSource());
        shadowOf(a.musicPlayer).invokePreparedListener(); // a device's player reports prepared after prepare()
        assertTrue(a.musicPlayer.isPlaying());
        assertEquals(View.VISIBLE, a.findViewById(R.id.bgmSeekArea).getVisibility());
        assertEquals(app.getString(R.string.music_change),
                ((TextView) a.findViewById(R.id.button_add_music)).getText().toString());
        waitFor(() -> a.frameCutter != null);

        a.onClickAddMusic(null);
        assertEquals(View.VISIBLE, a.findViewById(R.id.dialogMusicLayer).getVisibility());
        // Row 0 removes the music: the player is released to null, the seek area hides and the
        // button reads music_add again.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(!a.hasMusic);
        assertNull(a.musicPlayer);
        assertEquals(View.GONE, a.findViewById(R.id.bgmSeekArea).getVisibility());
        assertEquals(app.getString(R.string.music_add),
                ((TextView) a.findViewById(R.id.button_add_music)).getText().toString());
    }
}
