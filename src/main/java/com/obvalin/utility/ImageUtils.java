package com.obvalin.utility;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.obvalin.BuildConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Takes a picture with the camera or from the gallery into one working file (cache/images/
 * source_image), then compresses it to a JPEG for upload.
 */
public class ImageUtils {

    private static final int GALLERY_REQUEST_CODE = 302;
    private static final int MAXIMUM_SIDE_PIXELS = 1024;
    private static final int JPEG_QUALITY = 80;
    private static final String COMPRESSED_PREFIX = "profile_";

    private final Activity activity;
    private final File imagesDirectory;
    private int cameraRequestCode = 301;

    public ImageUtils(Activity activity) {
        this.activity = activity;
        imagesDirectory = new File(activity.getCacheDir(), "images");
    }

    public int getCameraRequestCode() {
        return cameraRequestCode;
    }

    public void setCameraRequestCode(int cameraRequestCode) {
        this.cameraRequestCode = cameraRequestCode;
    }

    /**
     * Opens the camera to write the working file; the result comes with cameraRequestCode. Without
     * the camera permission it is asked for (same request code) and the camera is not opened.
     */
    public void startCamera() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, cameraRequestCode);
            return;
        }
        File workingFile = workingFile();
        workingFile.delete();
        Uri uri = FileProvider.getUriForFile(activity, BuildConfig.APPLICATION_ID + ".provider", workingFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, cameraRequestCode);
    }

    /**
     * Opens the gallery; the picked image comes back with request code 302.
     */
    public void pickImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(intent, GALLERY_REQUEST_CODE);
    }

    /**
     * Copies the picked content into the working file.
     */
    public void copyFileFromUri(Uri uri) throws IOException {
        if (uri == null) throw new IOException("No image was picked");
        try (InputStream input = activity.getContentResolver().openInputStream(uri);
             OutputStream output = new FileOutputStream(workingFile())) {
            if (input == null) throw new IOException("Cannot read " + uri);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
        }
    }

    /**
     * Writes the working image, scaled to at most 1024 pixels a side, as a new JPEG and returns its
     * path; null when the working image can't be read. Each result has a new name, so an image
     * loader's cache never shows the previous picture; the older results are deleted.
     */
    public String compressImage() {
        File source = workingFile();
        if (!source.isFile()) return null;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getPath(), bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= MAXIMUM_SIDE_PIXELS) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(source.getPath(), options);
        if (bitmap == null) return null;
        int largestSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (largestSide > MAXIMUM_SIDE_PIXELS) {
            float scale = (float) MAXIMUM_SIDE_PIXELS / largestSide;
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
        }
        File[] previous = imagesDirectory.listFiles((directory, name) -> name.startsWith(COMPRESSED_PREFIX));
        if (previous != null) {
            for (File file : previous) file.delete();
        }
        File target = new File(imagesDirectory, COMPRESSED_PREFIX + System.currentTimeMillis() + ".jpg");
        try (OutputStream output = new FileOutputStream(target)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, output)) return null;
        } catch (IOException e) {
            return null;
        }
        return target.getPath();
    }

    private File workingFile() {
        imagesDirectory.mkdirs();
        return new File(imagesDirectory, "source_image");
    }
}
