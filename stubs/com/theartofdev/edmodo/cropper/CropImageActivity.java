/*
 * Small working replacement for the Android Image Cropper library's crop screen (not served here).
 * With no window to drag, it takes the initial crop window at once: the largest window of the asked
 * aspect ratio, centred inside the padded image. It writes the crop as a new file at the top of the
 * app's cache folder and returns RESULT_OK with its Uri; an image that can't be read returns no result.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        try {
            Bitmap source;
            try (InputStream in = getContentResolver().openInputStream(request.getData())) {
                source = BitmapFactory.decodeStream(in);
            }
            if (source != null) {
                File out = File.createTempFile("cropped", ".jpg", getCacheDir());
                try (OutputStream stream = new FileOutputStream(out)) {
                    crop(source, request).compress(Bitmap.CompressFormat.JPEG, 95, stream);
                }
                setResult(RESULT_OK, new Intent().setData(Uri.fromFile(out)));
            }
        } catch (IOException e) {
            // No result: the caller sees RESULT_CANCELED.
        }
        finish();
    }

    private static Bitmap crop(Bitmap source, Intent request) {
        float padding = request.getFloatExtra(CropImage.EXTRA_PADDING_RATIO, 0f);
        int left = Math.round(source.getWidth() * padding);
        int top = Math.round(source.getHeight() * padding);
        int width = source.getWidth() - 2 * left;
        int height = source.getHeight() - 2 * top;
        if (request.getBooleanExtra(CropImage.EXTRA_FIX_ASPECT_RATIO, false)) {
            int aspectX = request.getIntExtra(CropImage.EXTRA_ASPECT_X, 1);
            int aspectY = request.getIntExtra(CropImage.EXTRA_ASPECT_Y, 1);
            if ((long) width * aspectY > (long) height * aspectX) {
                int fitted = height * aspectX / aspectY;
                left += (width - fitted) / 2;
                width = fitted;
            } else {
                int fitted = width * aspectY / aspectX;
                top += (height - fitted) / 2;
                height = fitted;
            }
        }
        return Bitmap.createBitmap(source, left, top, width, height);
    }
}
