/*
 * Helps screens work with files, camera capture and bitmaps through static methods that share no
 * state. The file helpers treat a null or empty path as nothing to do. copyFile and
 * saveBitmapToFile create the target's parent folder first, so callers need not do it. Taking a
 * photo takes two steps: getCameraIntent clears TAKEN_PHOTO_PATH and points the camera at it, and
 * afterwards checkTakenPhoto tells whether a non-empty photo arrived there. Bitmaps are saved as
 * PNG, as JPEG or as an uncompressed 24-bit BMP built by toBmp.
 */
package com.norrotor.global;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MediaUtils {
    /*---------------------------------------------------------------------------------------------
    //------------------------------------------Files and folders----------------------------------
    //---------------------------------------------------------------------------------------------*/
    public static void createDirectory(String path) {
        if (!TextUtils.isEmpty(path)) new File(path).mkdirs();
    }

    public static boolean deleteDirectory(String path) {
        return !TextUtils.isEmpty(path) && deleteRecursively(new File(path));
    }

    /**
     * Deletes the children depth-first, since a folder only deletes once it is empty. listFiles
     * gives null for a plain file, which then goes straight to delete.
     */
    private static boolean deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteRecursively(child);
        }
        // A file that is already gone counts as success. Failures of children are not reported;
        // only the top-level result is returned.
        return file.delete() || !file.exists();
    }

    public static void deleteFile(String path) {
        if (!TextUtils.isEmpty(path)) new File(path).delete();
    }

    public static boolean isFileExist(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    public static long getFileSize(String path) {
        // A missing file or an empty path gives 0, the same as an empty file.
        return isFileExist(path) ? new File(path).length() : 0;
    }

    public static boolean copyFile(String srcPath, String destPath) {
        // getParent is null for a bare file name, and createDirectory skips a null path.
        createDirectory(new File(destPath).getParent());
        try (InputStream in = new FileInputStream(srcPath); OutputStream out = new FileOutputStream(destPath)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The file path behind a file Uri, or behind a media content Uri.
     */
    public static String getPath(Context context, Uri uri) {
        // A file Uri carries the path itself, so no content query is needed.
        if ("file".equalsIgnoreCase(uri.getScheme())) return uri.getPath();
        // Other Uris are asked for the media DATA column. A null cursor or an empty result gives
        // null.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
        }
        return null;
    }

    /*---------------------------------------------------------------------------------------------
    //-------------------------------------Permissions and the camera------------------------------
    //---------------------------------------------------------------------------------------------*/
    public static boolean checkTakePhotoPermission(Activity activity) {
        return checkPermissions(activity, Constants.REQUEST_TAKE_PHOTO_PERMISSION, Manifest.permission.CAMERA);
    }

    public static boolean checkRecordAudioPermission(Activity activity) {
        return checkPermissions(activity, Constants.REQUEST_RECORD_AUDIO_PERMISSION, Manifest.permission.RECORD_AUDIO);
    }

    public static boolean checkRecordVideoPermission(Activity activity) {
        return checkPermissions(activity, Constants.REQUEST_RECORD_VIDEO_PERMISSION, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Asks for what is not granted yet, under the given request code, and says whether all is granted.
     */
    private static boolean checkPermissions(Activity activity, int requestCode, String... permissions) {
        for (String permission : permissions) {
            // Stops at the first permission not yet granted and requests the whole set at once, so
            // the answer comes back for all of them under requestCode. The method returns true
            // only when every permission is already granted.
            if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                return false;
            }
        }
        return true;
    }

    /**
     * A photo is written to TAKEN_PHOTO_PATH; a video comes back as the result's Uri.
     */
    public static Intent getCameraIntent(Activity activity, boolean isVideo) {
        if (isVideo) {
            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            // The recording is not written to a path chosen here; it comes back through the result
            // Intent.
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, Constants.VIDEO_CAPTURE_MAX_LENGTH);
            return intent;
        }
        createDirectory(Constants.TEMP_DIR);
        // Removing any earlier photo means checkTakenPhoto can only see a file written by this
        // capture.
        deleteFile(Constants.TAKEN_PHOTO_PATH);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Constants.TAKEN_PHOTO_PATH)));
        return intent;
    }

    public static boolean checkTakenPhoto() {
        return getFileSize(Constants.TAKEN_PHOTO_PATH) > 0;
    }

    /*---------------------------------------------------------------------------------------------
    //-----------------------------------------------Bitmaps---------------------------------------
    //---------------------------------------------------------------------------------------------*/
    public static Bitmap getBitmapFromFile(String path, int rotation) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        // Rotations that are multiples of 360, such as 0, 720 or -360, return the decoded bitmap
        // unchanged. A file that cannot be decoded gives null.
        if (bitmap == null || rotation % 360 == 0) return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap getBitmapFromView(View view) {
        // A view that is not laid out yet has zero size, and createBitmap rejects zero, so each
        // side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * The format follows the extension: .png, .bmp (24-bit), else JPEG.
     */
    public static boolean saveBitmapToFile(Bitmap bitmap, String path) {
        if (bitmap == null) return false;
        createDirectory(new File(path).getParent());
        try (OutputStream out = new FileOutputStream(path)) {
            // The extension is matched case-insensitively, so photo.PNG is saved as PNG. Anything
            // else that is not .bmp, including a path with no extension, is saved as JPEG.
            String lowerPath = path.toLowerCase();
            if (lowerPath.endsWith(".bmp")) {
                out.write(toBmp(bitmap));
                return true;
            }
            return bitmap.compress(lowerPath.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static byte[] toBmp(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Each BMP row is padded to a multiple of 4 bytes. For example, a width of 5 gives 15
        // bytes of pixels, and (15 + 3) & ~3 = 16.
        int rowSize = (width * 3 + 3) & ~3;
        // The buffer holds 54 bytes of headers followed by the padded rows. Little-endian is the
        // byte order the BMP format uses.
        ByteBuffer buffer = ByteBuffer.allocate(54 + rowSize * height).order(ByteOrder.LITTLE_ENDIAN);
        // The 14-byte file header holds "BM", the total size and the pixel offset of 54. The
        // 40-byte info header then gives its own size, the width, a positive height, 1 plane, 24
        // bits per pixel, no compression, the pixel data size, the resolution and the palette
        // counts.
        buffer.put((byte) 'B').put((byte) 'M').putInt(buffer.capacity()).putInt(0).putInt(54)
                .putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) 24)
                .putInt(0).putInt(rowSize * height).putInt(2835).putInt(2835).putInt(0).putInt(0);
        int[] pixels = new int[width];
        // A positive height means rows are stored bottom-up, so the last row of the bitmap is
        // written first.
        for (int y = height - 1; y >= 0; y--) {
            bitmap.getPixels(pixels, 0, width, 0, y, width, 1);
            for (int pixel : pixels) {
                // Transparent pixels become white paper.
                int alpha = pixel >>> 24;
                // Shifts of 0, 8 and 16 take blue, green and red in that order, which is the byte
                // order of a 24-bit BMP pixel.
                for (int shift = 0; shift <= 16; shift += 8) {
                    int channel = (pixel >> shift) & 0xFF;
                    // Blends each channel over white by alpha. Alpha 255 keeps the channel and
                    // alpha 0 gives 255; alpha 128 on a channel of 0 gives (0 + 255 * 127) / 255 =
                    // 127.
                    buffer.put((byte) ((channel * alpha + 255 * (255 - alpha)) / 255));
                }
            }
            // Skips the padding bytes, which stay zero because allocate fills the buffer with
            // zeros. For a width of 5 this skips one byte.
            buffer.position(buffer.position() + rowSize - width * 3);
        }
        return buffer.array();
    }
}
