/*
 * Compresses raw camera frames in a YuvImage-supported format to JPEG at quality 80, either
 * straight to a stream or into an RGB_565 Bitmap decoded from that JPEG.
 */
package jp.co.tellelio.android.timelapse.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

public final class YuvImageConverter {

    public static void writeJpeg(byte[] data, int format, int w, int h, OutputStream outputStream) {
        // Null strides let YuvImage derive the row strides from the format and width. The whole
        // frame is compressed.
        YuvImage yuvImage = new YuvImage(data, format, w, h, null);
        yuvImage.compressToJpeg(new Rect(0, 0, yuvImage.getWidth(), yuvImage.getHeight()), 80, outputStream);
    }

    public static Bitmap decodeYuvToBitmap(final byte[] data, final int format, final int w, final int h) {
        YuvImage yuvImage = new YuvImage(data, format, w, h, null);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The Bitmap path goes YUV to JPEG bytes in memory and then decodes them, so the result
        // carries JPEG compression loss.
        yuvImage.compressToJpeg(new Rect(0, 0, w, h), 80, baos);
        byte[] rawImage = baos.toByteArray();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 uses 2 bytes per pixel, half of ARGB_8888, and drops alpha. decodeByteArray
        // returns null if the bytes can't be decoded.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length, options);
        return bitmap;
    }

}
