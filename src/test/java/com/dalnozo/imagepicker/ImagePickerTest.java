/*
 * Robolectric tests of ImagePicker, where a gallery or camera pick is followed by a crop activity
 * and the file name, thumbnail and errors come back as Engine callbacks. Each test gets a fresh
 * activity and listener 9. The crop helper stands in for the host activity: it runs the cropper
 * the picker requested and forwards the cropper's result. A successful pick therefore needs two
 * onActivityResult calls.
 */
package com.dalnozo.imagepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import engine.Engine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class ImagePickerTest {
    /**
     * Host activity for each test; its shadow records the intents the picker starts.
     */
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImagePicker.init(activity);
        ImagePicker.setListener(9);
    }

    @After
    public void tearDown() {
        Engine.reset();
    }

    /**
     * Writes a blank ARGB_8888 PNG of the given size and closes the stream; PNG is lossless, so
     * the quality of 100 has no effect.
     */
    private static void writeImage(OutputStream out, int width, int height) throws Exception {
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /** Runs the cropper the picker started, and hands its result back as the host activity does. */
    private Intent crop() {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, request.requestCode);
        // The cropper is built from the picker's own request intent, and the next assertion
        // requires it to have set RESULT_OK by the end of setup, with no user input.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, request.intent).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        Intent result = shadowOf(cropper).getResultIntent();
        ImagePicker.onActivityResult(request.requestCode, Activity.RESULT_OK, result);
        return result;
    }

    @Test
    public void galleryImageIsCroppedToTheRequestedSize() throws Exception {
        assertTrue(ImagePicker.getGalleryImage(100, 100));
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File source = new File(activity.getCacheDir(), "photo.png");
        // A 400 by 200 source, so a 100 by 100 result shows the crop changed both the aspect ratio
        // and the size.
        writeImage(new FileOutputStream(source), 400, 200);
        ImagePicker.onActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(source)));

        Intent result = crop();
        // The crop result comes back as a content URI under the app's provider authority, while
        // the file name callback carries a plain path in the external pictures directory.
        assertEquals("com.ralnovio.diary.provider", result.getData().getAuthority());
        String cropped = (String) Engine.last("ImagePicker.onFileName").arg(1);
        assertTrue(cropped.startsWith(activity.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES).getPath()));
        Bitmap thumbnail = (Bitmap) Engine.last("ImagePicker.onThumbnail").arg(1);
        assertEquals(100, thumbnail.getWidth());
        assertEquals(100, thumbnail.getHeight());
        // Decoding the saved file checks the image on disk, not only the thumbnail, has the
        // requested width.
        assertEquals(100, BitmapFactory.decodeFile(cropped).getWidth());
    }

    @Test
    public void cameraImageIsCroppedAndRawFileDeleted() throws Exception {
        assertTrue(ImagePicker.getCameraImage(60, 30));
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The camera writes to the URI the picker put in EXTRA_OUTPUT, so the test writes a 300 by
        // 300 image there and returns with no data intent.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writeImage(activity.getContentResolver().openOutputStream(output), 300, 300);
        ImagePicker.onActivityResult(capture.requestCode, Activity.RESULT_OK, null);

        crop();
        Bitmap thumbnail = (Bitmap) Engine.last("ImagePicker.onThumbnail").arg(1);
        assertEquals(60, thumbnail.getWidth());
        assertEquals(30, thumbnail.getHeight());
        // Files with the Avatar prefix but not the AvatarCropped prefix are raw captures; none may
        // remain after cropping.
        File[] raw = activity.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES).listFiles((d, n) -> n.startsWith("Avatar") && !n.startsWith("AvatarCropped"));
        assertEquals(0, raw.length);
    }

    @Test
    public void errorsAndMissingSetup() {
        // Expected error codes: 0 on cancel, 1 on RESULT_OK with an empty intent, and 0 on
        // RESULT_OK with no intent, one onError call each.
        ImagePicker.onActivityResult(5100, Activity.RESULT_CANCELED, null);
        assertEquals(0, Engine.last("ImagePicker.onError").arg(1));
        ImagePicker.onActivityResult(5100, Activity.RESULT_OK, new Intent());
        assertEquals(1, Engine.last("ImagePicker.onError").arg(1));
        ImagePicker.onActivityResult(5100, Activity.RESULT_OK, null);
        assertEquals(0, Engine.last("ImagePicker.onError").arg(1));
        assertEquals(3, Engine.calls("ImagePicker.onError").size());

        // Listener 0 silences callbacks, so the cancel below must leave the onError count at 3.
        ImagePicker.setListener(0);
        ImagePicker.onActivityResult(5100, Activity.RESULT_CANCELED, null);
        assertEquals(3, Engine.calls("ImagePicker.onError").size());
        ImagePicker.init(null);
        assertFalse(ImagePicker.getGalleryImage(1, 1));
        assertFalse(ImagePicker.getCameraImage(1, 1));
    }
}
