/*
 * Shows a full-screen camera preview and runs ZXing on each preview frame until one decodes, then
 * reports the text through Barcode.onResult. A camera failure or a Back press reports an error
 * code through Barcode.onError instead. The surface callbacks open and release the camera, and
 * onPreviewFrame does the decoding. The m_bDone flag lets at most one outcome be reported per
 * activity.
 */
package com.dalnozo.barcode;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dalnozo.logger.Logger;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/**
 * Shows the camera preview and decodes its frames until a barcode is read; the text goes to
 * Barcode.onResult, a camera failure or Back to Barcode.onError.
 */
@SuppressWarnings("deprecation")
public class BarcodeActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    static final int BCERR_CANCEL = 1;
    static final int BCERR_CAMERA = 3;

    private final MultiFormatReader m_reader = new MultiFormatReader();
    private Camera m_camera = null;
    /**
     * Set once a result or an error has been reported; later frames and error paths then report
     * nothing more.
     */
    private boolean m_bDone = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        setContentView(preview);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The camera is opened only once the surface exists, because setPreviewDisplay needs a
        // ready holder. Any failure here, including a missing permission, ends the activity with
        // BCERR_CAMERA.
        try {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("no camera permission");
            }
            m_camera = Camera.open();
            m_camera.setPreviewDisplay(holder);
            m_camera.setPreviewCallback(this);
            m_camera.startPreview();
        } catch (Exception e) {
            Logger.err("BarcodeActivity: camera unavailable", e);
            finishWithError(BCERR_CAMERA);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (m_bDone) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Only the luminance of the YUV frame is used. The crop starts at (0,0) and covers the
        // whole frame, for example 640x480, and false means no horizontal flip.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
        try {
            // A ReaderException means this frame held no readable barcode; the catch ignores it
            // and the next frame is tried.
            Result result = m_reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            // Marked done before reporting, so frames still queued for this callback return at
            // once.
            m_bDone = true;
            Logger.str("BarcodeActivity: decoded " + result.getBarcodeFormat());
            Barcode.onResult(result.getText());
            releaseCamera();
            finish();
        } catch (ReaderException e) {
            // no barcode in this frame
        } finally {
            // Reset after every attempt, whether a barcode was found or not, so decoder state from
            // one frame does not carry into the next.
            m_reader.reset();
        }
    }

    @Override
    public void onBackPressed() {
        finishWithError(BCERR_CANCEL);
    }

    @Override
    protected void onDestroy() {
        releaseCamera();
        super.onDestroy();
    }

    /**
     * Reports nError only if nothing has been reported yet. It still releases the camera and
     * finishes in every case, so a Back press after a decode still closes the activity.
     */
    private void finishWithError(int nError) {
        if (!m_bDone) {
            m_bDone = true;
            Barcode.onError(nError);
        }
        releaseCamera();
        finish();
    }

    /**
     * The callback is cleared before stopPreview so no frame arrives for a released camera.
     * m_camera is nulled so that surfaceDestroyed, onDestroy and the finishing paths can all call
     * this in turn.
     */
    private void releaseCamera() {
        if (m_camera != null) {
            m_camera.setPreviewCallback(null);
            m_camera.stopPreview();
            m_camera.release();
            m_camera = null;
        }
    }
}
