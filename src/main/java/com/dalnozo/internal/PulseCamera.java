/*
 * Opens the camera with the torch on and turns each preview frame into averaged values through
 * ImageProcessing.decodeYUV420SPtoAvg, passing them to the Listener. The constructor does all the
 * setup and reports success or failure once through onCameraInitialised. Frames then arrive in
 * onPreviewFrame until disconnect releases the camera.
 */
package com.dalnozo.internal;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.dalnozo.logger.Logger;

/**
 * The back camera with its torch on: the averaged colour of each preview frame is the pulse
 * signal.
 */
@SuppressWarnings("deprecation")
public class PulseCamera implements Camera.PreviewCallback {
    public interface Listener {
        void onCameraInitialised(boolean succeeded);

        void onNewData(double[] data);
    }

    private final Listener m_listener;
    private Camera m_camera = null;

    public PulseCamera(Context context, Listener listener) {
        m_listener = listener;
        try {
            // Any setup failure, including a missing camera permission, releases what was opened
            // and reports false instead of throwing to the caller.
            if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("no camera permission");
            }
            m_camera = Camera.open();
            Camera.Parameters parameters = m_camera.getParameters();
            // Torch mode keeps the flash lit for the whole preview, not only during a capture.
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            m_camera.setParameters(parameters);
            // Frames are only delivered to a preview target; nothing shows it.
            m_camera.setPreviewTexture(new SurfaceTexture(0));
            m_camera.setPreviewCallback(this);
            m_camera.startPreview();
        } catch (Exception e) {
            Logger.err("PulseCamera: camera unavailable", e);
            disconnect();
            m_listener.onCameraInitialised(false);
            return;
        }
        m_listener.onCameraInitialised(true);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The preview size is read for each frame, so the decoder gets the width and height the
        // frame bytes were laid out with, for example 640x480.
        Camera.Size size = camera.getParameters().getPreviewSize();
        m_listener.onNewData(ImageProcessing.decodeYUV420SPtoAvg(data, size.width, size.height));
    }

    /**
     * After the first call m_camera is null, so later calls do nothing. It also releases a partly
     * opened camera after a failed constructor.
     */
    public void disconnect() {
        if (m_camera != null) {
            m_camera.setPreviewCallback(null);
            m_camera.stopPreview();
            m_camera.release();
            m_camera = null;
        }
    }
}
