/*
 * Runs VideoKit's ffmpeg entry point and its VideoEncoder service under Robolectric, using real
 * media made by the host's ffmpeg and checked with ffprobe. The direct tests call run() and judge
 * the result by exit code, file header bytes and stream types. The service tests queue commands
 * with add() and start them with execute(app). Robolectric only records that start request, so
 * each test hands the intent to a VideoEncoder it builds itself. The encoder works on its own
 * thread, so tests poll with waitFor. setUp's receiver collects each encode-finished broadcast
 * into finished, which the service tests count.
 */
package jp.co.tellelio.android.videokit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import jp.co.tellelio.android.videokit.receiver.NotificationReceiver;

@RunWith(RobolectricTestRunner.class)
public class VideoKitTest {

    /**
     * Each test gets a fresh folder that JUnit deletes afterwards, so names like clip.mp4 can
     * repeat across tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    /**
     * Every ACTION_ENCODE_FINISHED broadcast, in arrival order; they arrive only while the main
     * looper runs, which waitFor drives.
     */
    private final List<Intent> finished = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finished.add(intent);
            }
        }, new IntentFilter(VideoEncoder.ACTION_ENCODE_FINISHED));
    }

    @Test
    public void runTurnsClipIntoGifAudioAndMuxedVideo() throws Exception {
        String clip = clip("clip.mp4");
        String mp3 = path("tone.mp3");
        // A one-second 440 Hz tone made by the host ffmpeg, not by the code under test, so a
        // failure here points at the environment.
        host("-f", "lavfi", "-i", "sine=frequency=440:duration=1", mp3);
        VideoKit kit = VideoKit.getInstance();

        // The GIF export's command (GifExportTask).
        String gif = path("clip.mp4.gif");
        assertEquals(0, kit.run(new String[]{"ffmpeg", "-y", "-i", clip, "-r", "15",
                "-vf", "scale=320:-1,format=rgb8,format=rgb24", "-an", gif}));
        // GIF files begin with the ASCII bytes GIF8, so bytes 0 to 3 prove a GIF was written and
        // not just any file.
        assertEquals("GIF8", head(gif, 0, 4));

        // AddMusicActivity's music conversion and mux.
        String m4a = path("mix.m4a");
        assertEquals(0, kit.run(new String[]{"ffmpeg", "-i", mp3, "-strict", "experimental", m4a}));
        // MP4-family files carry the box type ftyp at bytes 4 to 7, right after the 4-byte size of
        // the first box.
        assertEquals("ftyp", head(m4a, 4, 8));
        String out = path("out.mp4");
        assertEquals(0, kit.run(new String[]{"ffmpeg", "-i", clip, "-i", m4a,
                "-vcodec", "copy", "-acodec", "copy", out}));
        // Streams come out in input order: the clip's video, then the m4a's audio; a dropped
        // stream would give a shorter list.
        assertEquals(Arrays.asList("video", "audio"), streams(out));
    }

    @Test
    public void runReportsFailure() throws Exception {
        VideoKit kit = VideoKit.getInstance();
        String gif = path("none.gif");
        // A missing input must give a nonzero code and leave no partial output behind.
        assertNotEquals(0, kit.run(new String[]{"ffmpeg", "-y", "-i", path("missing.mp4"), gif}));
        assertFalse(new File(gif).exists());

        // Without -y an existing output is not overwritten, and ffmpeg does not wait for an answer.
        String clip = clip("clip.mp4");
        String other = clip("other.mp4");
        long size = new File(other).length();
        assertNotEquals(0, kit.run(new String[]{"ffmpeg", "-i", clip, "-r", "5", other}));
        assertEquals(size, new File(other).length());
    }

    @Test
    public void jobRunsInEncoderServiceAndIsAnnounced() throws Exception {
        String clip = clip("clip.mp4");
        String m4a = path("music.m4a");
        host("-f", "lavfi", "-i", "sine=duration=1", m4a);
        String mute = path("mute.mp4");
        String out = path("movie.mp4");

        VideoKit kit = VideoKit.getInstance();
        // Both commands are added before a single execute, so they form one job with one finished
        // broadcast and one notification; the second reads mute.mp4, which the first writes, so
        // their order matters.
        kit.add(new String[]{"ffmpeg", "-y", "-i", clip, "-vcodec", "copy", "-an", mute});
        kit.add(new String[]{"ffmpeg", "-i", mute, "-i", m4a, "-vcodec", "copy", "-acodec", "copy", out});
        kit.execute(app);

        // Nothing runs until a VideoEncoder is built with this intent and given startCommand.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(VideoEncoder.ACTION_ENCODE_EXECUTE, intent.getAction());
        VideoEncoder encoder = Robolectric.buildService(VideoEncoder.class, intent).create()
                .startCommand(0, 1).get();

        waitFor(() -> finished.size() == 1);
        assertEquals(Arrays.asList("video", "audio"), streams(out));
        // Notification 1 is the completion notice: its title is the last command's output file
        // name and its text the completion string formatted with 1.
        Notification done = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1);
        assertEquals("movie.mp4", done.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.videokit_notification_completion, 1),
                done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The output must also be handed to the media scanner, whose shadow records it by path.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(out));
        waitFor(() -> shadowOf(encoder).isStoppedBySelf());
    }

    @Test
    public void cancelledWaitingJobDoesNotRun() throws Exception {
        // The first job reads a pipe, so it runs until the test feeds it.
        String pipe = path("pcm");
        // Opening a named pipe for reading blocks until a writer opens it, which keeps the first
        // job running until the feeder thread writes.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe).start().waitFor());
        VideoKit kit = VideoKit.getInstance();
        // 8000 Hz, mono, 16-bit raw input: the 16000 bytes fed later are 8000 samples, one second
        // of audio.
        kit.add(new String[]{"ffmpeg", "-y", "-f", "s16le", "-ar", "8000", "-ac", "1", "-i", pipe, path("first.wav")});
        kit.execute(app);
        ServiceController<VideoEncoder> controller =
                Robolectric.buildService(VideoEncoder.class, shadowOf(app).getNextStartedService()).create()
                        .startCommand(0, 1);
        VideoEncoder encoder = controller.get();
        // A foreground notification shows the first job has started, so the second one has to wait
        // behind it.
        waitFor(() -> shadowOf(encoder).getLastForegroundNotification() != null);

        String second = path("second.mp4");
        kit.add(new String[]{"ffmpeg", "-y", "-f", "lavfi", "-i", "testsrc=duration=1", second});
        kit.execute(app);
        // Same service instance, start id 2: the second job is queued behind the running one, and
        // notification 2 is its waiting notice.
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);

        // The user swipes the second job's waiting notification away.
        Notification waiting = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(2);
        assertNotNull(waiting);
        // Delivers the delete intent as the system would on a swipe; the receiver must answer by
        // starting VideoEncoder with ACTION_ENCODE_CANCELED.
        new NotificationReceiver().onReceive(app, shadowOf(waiting.deleteIntent).getSavedIntent());
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(VideoEncoder.ACTION_ENCODE_CANCELED, cancel.getAction());
        // The cancel reaches the service while the first job is still blocked on the pipe, so the
        // second job is still waiting when it is cancelled.
        controller.withIntent(cancel).startCommand(0, 3);

        Thread feeder = new Thread(() -> {
            try (FileOutputStream in = new FileOutputStream(pipe)) {
                // Closing the stream after the write gives ffmpeg end of input, so the first job
                // can finish.
                in.write(new byte[16000]);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        // A daemon thread cannot keep the JVM alive if it stays blocked opening the pipe.
        feeder.setDaemon(true);
        feeder.start();
        waitFor(() -> shadowOf(encoder).isStoppedBySelf());
        // Only one job finished; first.wav is larger than the 16000 fed bytes because a WAV header
        // precedes them.
        assertEquals(1, finished.size());
        assertTrue(new File(path("first.wav")).length() > 16000);
        assertFalse(new File(second).exists());
    }

    @Test
    public void jobsQueuedAtOnceRunOneAfterTheOther() throws Exception {
        Set<Thread> workers = ConcurrentHashMap.newKeySet();
        // A one-element array lets the anonymous list read a flag the test sets later; both sides
        // touch it under the list's monitor.
        boolean[] go = {false};
        // The worker takes its first job only when the test lets it, so both jobs are queued by then.
        ArrayList<Intent> queue = new ArrayList<Intent>() {
            @Override
            public synchronized Intent remove(int index) {
                workers.add(Thread.currentThread());
                while (!go[0]) {
                    try {
                        // wait() releases the monitor so the synchronized block below can set go
                        // and call notifyAll.
                        wait();
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
                return super.remove(index);
            }
        };
        VideoKit kit = VideoKit.getInstance();
        ServiceController<VideoEncoder> controller = null;
        for (int id = 1; id <= 2; id++) {
            kit.add(new String[]{"ffmpeg", "-y", "-f", "lavfi", "-i", "testsrc=duration=1", path(id + ".mp4")});
            kit.execute(app);
            Intent intent = shadowOf(app).getNextStartedService();
            if (controller == null) {
                controller = Robolectric.buildService(VideoEncoder.class, intent).create();
                // Swapped in after create and before the first startCommand, so the first intent
                // already goes through this list.
                controller.get().queuedIntents = queue;
            }
            // Each pass is one job: one add, one execute, and start id 1 or 2 on the same service.
            controller.withIntent(intent).startCommand(0, id);
        }
        synchronized (queue) {
            go[0] = true;
            queue.notifyAll();
        }
        VideoEncoder encoder = controller.get();
        waitFor(() -> shadowOf(encoder).isStoppedBySelf());
        // A single recorded thread means one worker took both jobs in turn, not a thread per
        // start.
        assertEquals(1, workers.size());
        waitFor(() -> finished.size() == 2);
        assertTrue(new File(path("1.mp4")).exists());
        assertTrue(new File(path("2.mp4")).exists());
    }

    private String path(String name) {
        return new File(tmp.getRoot(), name).getPath();
    }

    private String clip(String name) throws Exception {
        String clip = path(name);
        // A one-second 160x120 test pattern at 10 frames per second, so 10 frames, in yuv420p.
        host("-f", "lavfi", "-i", "testsrc=duration=1:size=160x120:rate=10", "-pix_fmt", "yuv420p", clip);
        return clip;
    }

    /** Makes a test input with the host's ffmpeg. */
    private static void host(String... args) throws Exception {
        // -nostdin stops the host ffmpeg reading from stdin, and -y lets it overwrite without
        // asking. Merging stderr into a discarded stdout means no unread pipe can fill up and
        // stall it.
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-loglevel", "error", "-y"));
        cmd.addAll(Arrays.asList(args));
        assertEquals(0, new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
    }

    private static String head(String file, int from, int to) throws IOException {
        byte[] bytes = Files.readAllBytes(new File(file).toPath());
        // ISO-8859-1 maps each byte to one char, so magic bytes compare as text; a file shorter
        // than to throws.
        return new String(bytes, from, to - from, StandardCharsets.ISO_8859_1);
    }

    private static List<String> streams(String file) throws Exception {
        // Prints one codec_type per line in stream order, such as video then audio.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type",
                "-of", "csv=p=0", file).start();
        String text;
        try (InputStream in = p.getInputStream()) {
            // All output is read before waitFor, so ffprobe cannot block on a full pipe.
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
        p.waitFor();
        // Empty output gives a list holding one empty string, not an empty list.
        return Arrays.asList(text.split("\\s+"));
    }

    /** Runs the main looper until the condition holds; the encoder works on its own thread. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Sixty-second limit, after which the test fails instead of hanging.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
            // Runs work posted to the main thread, such as broadcasts and notification updates,
            // which would otherwise never run in the test.
            ShadowLooper.idleMainLooper();
        }
    }
}
