/*
 * Reads the whole MP3 into memory once, during create, and records each frame's offset and length,
 * taking the format from the first accepted frame. After any ID3v2 tag, it scans byte by byte for
 * headers whose computed length lands on another header. Later calls use only that index: times
 * convert to frame numbers through sampleRate and samplesPerFrame, and exportAudioRange copies the
 * indexed frames back out of the file in order.
 */
package jp.co.tellelio.android.timelapse.audio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Indexes the frames of an MP3 file from their headers and writes a range of them as a new MP3.
 */
public class AudioMixer {

    private static final int[][] BITRATES = {
            // MPEG-1 layer I, II, III
            {0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
            {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
            {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
            // MPEG-2/2.5 layer I, II and III
            {0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
            {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160},
    };
    private static final int[] SAMPLE_RATES = {44100, 48000, 32000};

    private final File file;
    private int frameCount;
    /**
     * These are parallel arrays, where entry i of offsets and lengths describes frame i. Both
     * start at 256 and double together, and only the first frameCount entries are valid.
     */
    private int[] offsets = new int[256];
    private int[] lengths = new int[256];
    private int sampleRate;
    private int samplesPerFrame;
    private int channels;
    private long audioBytes;

    private AudioMixer(File file) {
        this.file = file;
    }

    /**
     * @return the indexed file, or null when it cannot be read or holds no MP3 frame
     */
    public static AudioMixer create(String path) {
        AudioMixer mixer = new AudioMixer(new File(path));
        try {
            mixer.readFrames();
        } catch (IOException e) {
            return null;
        }
        // A readable file with no valid frame also gives null, so a non-null result always has at
        // least one frame and a sample rate.
        return mixer.frameCount > 0 ? mixer : null;
    }

    private void readFrames() throws IOException {
        byte[] data;
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            data = new byte[(int) in.length()];
            in.readFully(data);
        }
        int pos = 0;
        // ID3v2 tag: 10-byte header, sync-safe size, optional 10-byte footer.
        if (data.length >= 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
            // Each of the four size bytes carries 7 bits, so 00 00 02 01 gives (2 << 7) | 1 = 257
            // tag bytes after the header.
            int size = ((data[6] & 0x7f) << 21) | ((data[7] & 0x7f) << 14) | ((data[8] & 0x7f) << 7) | (data[9] & 0x7f);
            pos = 10 + size + ((data[5] & 0x10) != 0 ? 10 : 0);
        }
        while (pos + 4 <= data.length) {
            int len = frameLength(data, pos);
            // A header counts only when the next frame (or the end of the file) follows it.
            if (len <= 0 || pos + len > data.length
                    || (pos + len + 4 <= data.length && frameLength(data, pos + len) <= 0)) {
                // On a false match the scan moves one byte forward rather than len bytes, because
                // those bytes were not a real frame.
                pos++;
                continue;
            }
            if (frameCount == 0) {
                int h = data[pos + 1] & 0xff;
                boolean mpeg1 = (h & 0x18) == 0x18;
                int layer = 4 - ((h >> 1) & 3);
                int sr = SAMPLE_RATES[(data[pos + 2] >> 2) & 3];
                // MPEG-2 halves the table rate and MPEG-2.5 quarters it, so index 0 gives 44100,
                // 22050 or 11025 Hz.
                sampleRate = mpeg1 ? sr : ((h & 0x18) == 0x10 ? sr / 2 : sr / 4);
                samplesPerFrame = layer == 1 ? 384 : (layer == 3 && !mpeg1 ? 576 : 1152);
                channels = ((data[pos + 3] >> 6) & 3) == 3 ? 1 : 2;
                // When the info frame is skipped, frameCount stays 0. The next accepted frame then
                // sets the format fields again and is checked in the same way.
                if (isInfoFrame(data, pos, mpeg1)) {
                    // The Xing/Info frame holds no audio and counts of the whole file: leave it out.
                    pos += len;
                    continue;
                }
            }
            if (frameCount == offsets.length) {
                offsets = Arrays.copyOf(offsets, frameCount * 2);
                lengths = Arrays.copyOf(lengths, frameCount * 2);
            }
            offsets[frameCount] = pos;
            lengths[frameCount] = len;
            frameCount++;
            audioBytes += len;
            pos += len;
        }
    }

    /**
     * @return the frame's length in bytes from the header at pos, or 0 when there is none
     */
    private static int frameLength(byte[] d, int pos) {
        int b1 = d[pos + 1] & 0xff, b2 = d[pos + 2] & 0xff;
        if ((d[pos] & 0xff) != 0xff || (b1 & 0xe0) != 0xe0) {
            return 0;
        }
        int version = (b1 >> 3) & 3;     // 0 MPEG-2.5, 2 MPEG-2, 3 MPEG-1
        int layer = 4 - ((b1 >> 1) & 3); // 4 is reserved
        int bitrateIndex = b2 >> 4;
        int srIndex = (b2 >> 2) & 3;
        // Version 1, layer value 4, sample rate index 3 and bitrate indexes 0 and 15 are all
        // rejected, so a free-format stream (index 0) indexes no frames.
        if (version == 1 || layer == 4 || bitrateIndex == 0 || bitrateIndex == 15 || srIndex == 3) {
            return 0;
        }
        boolean mpeg1 = version == 3;
        int bitrate = BITRATES[mpeg1 ? layer - 1 : (layer == 1 ? 3 : 4)][bitrateIndex] * 1000;
        int sr = SAMPLE_RATES[srIndex] >> (mpeg1 ? 0 : (version == 2 ? 1 : 2));
        int padding = (b2 >> 1) & 1;
        if (layer == 1) {
            return (12 * bitrate / sr + padding) * 4;
        }
        // For MPEG-1 Layer III at 128 kbps and 44100 Hz, integer division gives 144 × 128000 /
        // 44100 = 417 bytes, or 418 with padding.
        return (layer == 3 && !mpeg1 ? 72 : 144) * bitrate / sr + padding;
    }

    private static boolean isInfoFrame(byte[] d, int pos, boolean mpeg1) {
        boolean mono = ((d[pos + 3] >> 6) & 3) == 3;
        // The Xing or Info tag follows the header and side information, whose size depends on
        // version and channel count. For MPEG-1 stereo that puts it at pos + 36, while VBRI is
        // always checked at pos + 36.
        int at = pos + 4 + (mpeg1 ? (mono ? 17 : 32) : (mono ? 9 : 17));
        return tagAt(d, at, "Xing") || tagAt(d, at, "Info") || tagAt(d, pos + 36, "VBRI");
    }

    private static boolean tagAt(byte[] d, int at, String tag) {
        if (at + 4 > d.length) {
            return false;
        }
        for (int i = 0; i < 4; i++) {
            if (d[at + i] != tag.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    public String describe() {
        return "MP3 " + sampleRate + " Hz, " + (channels == 1 ? "mono" : "stereo") + ", "
                + (int) (audioBytes * 8 / getSeconds() / 1000) + " kbps, " + frameCount + " frames, "
                + String.format("%.2f", getSeconds()) + " s";
    }

    private double getSeconds() {
        return (double) frameCount * samplesPerFrame / sampleRate;
    }

    public int getFrameForTime(double seconds) {
        // Rounds to the nearest frame. For example, 1.0 s at 44100 Hz with 1152 samples per frame
        // is 38.28 frames, which gives frame 38.
        return (int) (seconds * sampleRate / samplesPerFrame + 0.5);
    }

    public int getFrameCount() {
        return frameCount;
    }

    /**
     * Writes frames startFrame .. startFrame + numFrames - 1 (as far as the file has them) to out.
     */
    public void exportAudioRange(File out, int startFrame, int numFrames) throws IOException {
        // The end is clamped to frameCount, so a range past the last frame writes fewer frames. A
        // startFrame at or beyond the end writes an empty file.
        int end = Math.min(frameCount, startFrame + numFrames);
        try (RandomAccessFile in = new RandomAccessFile(file, "r");
             FileOutputStream os = new FileOutputStream(out)) {
            byte[] buffer = new byte[4096];
            for (int i = startFrame; i < end; i++) {
                // Each frame is copied by seeking to its indexed offset, so the ID3 tag, skipped
                // bytes and the info frame are all left out of the output.
                in.seek(offsets[i]);
                in.readFully(buffer, 0, lengths[i]);
                os.write(buffer, 0, lengths[i]);
            }
        }
    }
}
