package com.dalnozo.barcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceView;

import com.dalnozo.barcodescanner.BarcodeScanner;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import engine.Engine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScannersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Engine.reset();
    }

    @Test
    public void scannerAppResultReachesEngine() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BarcodeScanner.init(activity);
        BarcodeScanner.setListener(3);
        assertTrue(BarcodeScanner.startScan(1));
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        assertEquals("QR_CODE_MODE", scan.intent.getStringExtra("SCAN_MODE"));

        BarcodeScanner.onActivityResult(scan.requestCode, Activity.RESULT_OK, new Intent(scan.intent.getAction())
                .putExtra("SCAN_RESULT", "4006381333931").putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
        assertArrayEquals(new Object[]{3L, "4006381333931", "EAN_13"}, Engine.last("BarcodeScanner.onResult").args);
        BarcodeScanner.onActivityResult(scan.requestCode, Activity.RESULT_OK, new Intent());
        assertEquals(3, Engine.last("BarcodeScanner.onError").arg(1));
        BarcodeScanner.onActivityResult(scan.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(1, Engine.last("BarcodeScanner.onError").arg(1));
    }

    @Test
    public void scannerWithoutAppOrInit() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BarcodeScanner.init(activity);
        BarcodeScanner.setListener(3);
        shadowOf(app).checkActivities(true);
        assertFalse(BarcodeScanner.startScan(0));
        assertEquals(2, Engine.last("BarcodeScanner.onError").arg(1));
        BarcodeScanner.init(null);
        assertFalse(BarcodeScanner.startScan(0));
    }

    /** An NV21 frame of the given size showing a QR code of the text. */
    private static byte[] qrFrame(String text, int width, int height) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, height, height);
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                frame[y * width + x] = (byte) (x < matrix.getWidth() && matrix.get(x, y) ? 0 : 255);
            }
        }
        return frame;
    }

    @Test
    public void barcodeActivityDecodesPreviewAndFinishes() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        Barcode.init(app);
        Barcode.setListener(8);
        assertTrue(Barcode.startScan(0));
        Intent start = shadowOf(app).getNextStartedActivity();
        ActivityController<BarcodeActivity> controller = Robolectric.buildActivity(BarcodeActivity.class, start).setup();
        BarcodeActivity activity = controller.get();
        SurfaceView preview = (SurfaceView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        activity.surfaceCreated(preview.getHolder());
        Camera.Size size = cameraOf(activity).getParameters().getPreviewSize();
        ShadowCamera camera = shadowOf(cameraOf(activity));
        assertTrue(camera.isPreviewing());

        camera.invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        assertNull(Engine.last("Barcode.onResult"));
        camera.invokePreviewCallback(qrFrame("diary:device=42", size.width, size.height));
        assertArrayEquals(new Object[]{8L, "diary:device=42"}, Engine.last("Barcode.onResult").args);
        assertTrue(activity.isFinishing());
        assertTrue(camera.isReleased());
    }

    private static Camera cameraOf(BarcodeActivity activity) throws Exception {
        java.lang.reflect.Field f = BarcodeActivity.class.getDeclaredField("m_camera");
        f.setAccessible(true);
        return (Camera) f.get(activity);
    }

    @Test
    public void backOrCameraFailureReportErrors() {
        Barcode.setListener(8);
        BarcodeActivity activity = Robolectric.buildActivity(BarcodeActivity.class).setup().get();
        activity.onBackPressed();
        assertArrayEquals(new Object[]{8L, BarcodeActivity.BCERR_CANCEL}, Engine.last("Barcode.onError").args);
        assertTrue(activity.isFinishing());

        activity = Robolectric.buildActivity(BarcodeActivity.class).setup().get();
        activity.surfaceCreated(null);
        assertArrayEquals(new Object[]{8L, BarcodeActivity.BCERR_CAMERA}, Engine.last("Barcode.onError").args);

        Barcode.init(null);
        assertFalse(Barcode.startScan(0));
    }
}
