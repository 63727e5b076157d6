package com.ElbeRel.SquareInstaPicPhotoEditor.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves edited pictures to external storage and tells the gallery about them.
 */
public class ImageUtility {
    private static ImageUtility instance;

    public static synchronized ImageUtility getInstance() {
        if (instance == null) {
            instance = new ImageUtility();
        }
        return instance;
    }

    /**
     * Writes the bitmap as a JPEG to a new, time-stamped file in folder under external storage
     * and returns the file's path, or null if it could not be written.
     */
    public String saveBitmap(Bitmap bitmap, String folder) {
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        dir.mkdirs();
        File file = new File(dir, "Image" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return null;
        }
        return file.getPath();
    }

    /**
     * Has the media scanner add the file at path to the gallery.
     */
    public void updateGallery(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }
}
