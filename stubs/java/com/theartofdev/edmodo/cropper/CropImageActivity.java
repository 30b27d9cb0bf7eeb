// Stand-in for the image cropper library's activity (not served): crops the source image to the
// aspect ratio around its centre, scales it to the requested size and writes a JPEG to the output URI.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri output = intent.getParcelableExtra(CropImage.EXTRA_OUTPUT);
        int[] aspect = intent.getIntArrayExtra(CropImage.EXTRA_ASPECT);
        int[] size = intent.getIntArrayExtra(CropImage.EXTRA_SIZE);
        try (InputStream in = getContentResolver().openInputStream(intent.getParcelableExtra(CropImage.EXTRA_SOURCE));
             OutputStream out = getContentResolver().openOutputStream(output)) {
            Bitmap source = BitmapFactory.decodeStream(in);
            int width = source.getWidth();
            int height = source.getHeight();
            // the widest part of the image that has the wanted aspect ratio
            if ((long) width * aspect[1] > (long) height * aspect[0]) {
                width = height * aspect[0] / aspect[1];
            } else {
                height = width * aspect[1] / aspect[0];
            }
            Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - width) / 2, (source.getHeight() - height) / 2, width, height);
            // This stub stretches the image to exactly the requested size. By default the library
            // fits it inside that size and keeps the aspect ratio.
            Bitmap.createScaledBitmap(cropped, size[0], size[1], true).compress(Bitmap.CompressFormat.JPEG, 90, out);
            setResult(RESULT_OK, new Intent().setData(output));
        } catch (Exception e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
