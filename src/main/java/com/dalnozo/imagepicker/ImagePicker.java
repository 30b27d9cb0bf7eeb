/*
 * Runs a pick-and-crop flow for one image on behalf of a native listener. The caller gets a
 * picture from the gallery or the camera, the picture is passed to the CropImage cropper at the
 * requested size, and the cropped file's path and a bitmap are sent back through native callbacks.
 * All state is static, so every caller shares one activity, one listener and one pending
 * operation, and a new request overwrites the URIs and paths of the previous one. init must be
 * called before getGalleryImage or getCameraImage. The host activity must also forward its
 * onActivityResult here, because each step continues from there according to its request code.
 */
package com.dalnozo.imagepicker;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.dalnozo.logger.Logger;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.IOException;

public class ImagePicker {
    /**
     * Activity that launches every intent and serves as the Context for files and the
     * FileProvider; while it is null, the public entry points return false and launch nothing.
     */
    private static Activity m_activity = null;
    /**
     * Requested output size in pixels. It is stored before each launch and read again only when
     * the cropper starts after the gallery or camera result, so a second request made before that
     * result changes the size used for the first.
     */
    private static int m_dImageWidth = 0;
    private static int m_dImageHeight = 0;
    /**
     * Read only when a crop is cancelled; with its value of 2, the test there chooses CROP_ERROR
     * for a cancelled crop.
     */
    private static int m_dNumberOfCropAgents = 2;

    /**
     * Native listener address, passed back as the first argument of every callback; 0 means none,
     * and onActivityResult then drops every result.
     */
    private static long m_nListenerPtr = 0;

    //
    // Setup app activity to work with. This should be the activity that initiates
    // image picking.
    //
    public static void init(Activity activity) {
        m_activity = activity;
    }

    //
    // Set pointer to listener
    //
    public static void setListener(long listener) {
        m_nListenerPtr = listener;
    }

    //
    // Unit is in pixelsspace
    //
    private static void setPictureProperties(int width, int height) {
        m_dImageHeight = height;
        m_dImageWidth = width;
    }

    //
    // initiate gallery find by intent
    //
    public static boolean getGalleryImage(int width, int height) {
        Logger.str("ImagePicker::getGalleryImage()");
        // Without init, this returns false and sends no callback, so the caller learns of the
        // failure only from the return value.
        if (m_activity == null) {
            return false;
        }
        setPictureProperties(width, height);
        doGetGalleryImage();
        return true;
    }

    //
    // initiate gallery find by intent
    //
    private static void doGetGalleryImage() {
        if (m_activity == null) {
            onError(m_nListenerPtr, PERMISSION_ERROR);
            return;
        }
        // ACTION_PICK on the external images collection; the chosen item's content URI comes back
        // as the data of the result intent.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        m_activity.startActivityForResult(intent, RESULT_FROM_GALLERY);
    }

    //
    // initiate camera
    //
    public static boolean getCameraImage(int width, int height) {
        Logger.str("ImagePicker::getCameraImage()");
        if (m_activity == null) {
            return false;
        }
        setPictureProperties(width, height);
        doGetCameraImage();
        return true;
    }

    /**
     * Source image for the cropper: a FileProvider URI for a camera capture, or the URI returned
     * by the gallery.
     */
    private static Uri m_imageUri;
    /**
     * Destination URI the cropper writes to; m_cropFile holds the same file's path, which is used
     * for decoding and for reporting.
     */
    private static Uri m_CropUri;
    /**
     * Path of the temporary camera capture, deleted after a successful crop or a cancel.
     */
    private static String m_cameraImageFile;
    private static String m_cropFile;
    /**
     * Prefixes for File.createTempFile, which adds a unique number and the .jpg suffix, so each
     * request gets new files.
     */
    private static final String IMAGE_NAME = "Avatar";
    private static final String CROPPED_IMAGE_NAME = "AvatarCropped";


    //
    // initiate camera picking intent
    //
    private static void doGetCameraImage() {
        if (m_activity == null) {
            onError(m_nListenerPtr, PERMISSION_ERROR);
            return;
        }
        File picturesDirectory = m_activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File fileImage = null;
        File cropImage = null;
        try {
            // Both files are made before the camera starts: one is the capture target, the other
            // the crop destination that the cropper fills later.
            fileImage = File.createTempFile(IMAGE_NAME, ".jpg", picturesDirectory);
            cropImage = File.createTempFile(CROPPED_IMAGE_NAME, ".jpg", picturesDirectory);
            m_cameraImageFile = fileImage.getAbsolutePath();
            // The authority is the package name plus .provider, so a FileProvider with that
            // authority must be declared, or getUriForFile throws. The content URI lets the camera
            // app write into this app-specific file.
            m_imageUri = FileProvider.getUriForFile(m_activity, m_activity.getPackageName() + ".provider", fileImage);

            m_cropFile = cropImage.getAbsolutePath();
            m_CropUri = FileProvider.getUriForFile(m_activity, m_activity.getPackageName() + ".provider", cropImage);
        } catch (IOException e) {
            Logger.str("Exception while creating file: " + e.getMessage());
            e.printStackTrace();
            // Error code 0 is the generic failure, kept apart from the PICK, CROP and PERMISSION
            // codes.
            onError(m_nListenerPtr, 0);
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT set, the camera writes the full image to m_imageUri, so the camera
        // result handler does not need the returned intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, m_imageUri);
        try {
            m_activity.startActivityForResult(intent, RESULT_FROM_CAMERA);
        } catch (ActivityNotFoundException e) {
            // When no camera app exists, a toast is shown and the native listener gets an error.
            Toast.makeText(m_activity, "No camera app available", Toast.LENGTH_SHORT).show();
            onError(m_nListenerPtr, 0);
        }
    }


    /**
     * Filters out results not started by this class, then routes by outcome; result codes other
     * than OK and CANCELED are dropped without any callback.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (m_nListenerPtr == 0) {
            return;
        }
        if (!isImagePickerRequest(requestCode)) {
            return;
        }
        Logger.str("ImagePicker.onActivityResult: " + resultCode);
        if (resultCode == Activity.RESULT_CANCELED) {
            processActivityResultCancelled(requestCode);
        } else if (resultCode == Activity.RESULT_OK) {
            processActivityResultOk(requestCode, data);
        }
    }

    private static void processActivityResultCancelled(int requestCode) {
        // The cropper starts with its own request code, not RESULT_FROM_CROP. The temp files made
        // for a capture or crop are deleted; a gallery pick made none yet.
        if (requestCode != RESULT_FROM_GALLERY && m_cropFile != null) {
            new File(m_cropFile).delete();
            if (m_cameraImageFile != null)
                new File(m_cameraImageFile).delete();
        }
        // A cancelled crop reports CROP_ERROR (2); a cancelled gallery pick or camera capture
        // reports the generic code 0.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE && m_dNumberOfCropAgents > 1) {
            Logger.str("Crop fail");
            onError(m_nListenerPtr, CROP_ERROR);
        } else {
            Logger.str("Generic fail");
            onError(m_nListenerPtr, 0);
        }
    }

    private static void processActivityResultOk(int requestCode, Intent data) {
        // A gallery or camera result only leads on to the cropper; the crop result is the one that
        // ends the flow with callbacks to the listener.
        switch (requestCode) {
            case RESULT_FROM_GALLERY:
                processActivityResultFromGallery(data);
                break;
            case RESULT_FROM_CAMERA:
                processActivityResultFromCamera();
                break;
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                processActivityResultFromCrop(data);
                break;
            default:
                Logger.str("[E]ImagePicker::processActivityResultOk() for unknown operation");
                break;
        }
    }

    //
    // Picture from gallery is chosen, now initiate cropping
    //
    private static void processActivityResultFromGallery(Intent data) {
        Logger.str("ImagePicker::processActivityResultFromGallery()");
        if (data == null) {
            onError(m_nListenerPtr, 0);
            return;
        }
        // For ACTION_PICK, the chosen item's URI is the intent's data; it replaces any URI left
        // over from an earlier camera request.
        m_imageUri = data.getData();
        File picturesDirectory = m_activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File cropImage;

        try {
            // A new crop target is made for each gallery pick. If creation fails, the pick ends
            // with a crop error.
            cropImage = File.createTempFile(CROPPED_IMAGE_NAME, ".jpg", picturesDirectory);
            m_CropUri = FileProvider.getUriForFile(m_activity, m_activity.getPackageName() + ".provider", cropImage);
            m_cropFile = cropImage.getAbsolutePath();
        } catch (IOException e) {
            Logger.str("Exception creating temp file: " + e.getMessage());
            e.printStackTrace();
            onError(m_nListenerPtr, CROP_ERROR);
            return;
        }
        // A pick that returns no URI ends with PICK_ERROR (1).
        if (m_imageUri == null) {
            onError(m_nListenerPtr, PICK_ERROR);
            return;
        }
        Logger.str("File chosen: " + m_imageUri.getPath());
        // The size passed to getGalleryImage becomes both the crop ratio and the output size.
        CropPicture(m_imageUri, m_dImageWidth, m_dImageHeight);
    }

    //
    // Picture taken, now initiate cropping
    //
    private static void processActivityResultFromCamera() {
        Logger.str("ImagePicker:: processActivityResultFromCamera()");
        // m_imageUri still holds the FileProvider URI the camera wrote to, and m_CropUri holds the
        // crop file made in doGetCameraImage.
        CropPicture(m_imageUri, m_dImageWidth, m_dImageHeight);
    }

    //
    // Initiate cropping of existing picture
    //
    private static void CropPicture(Uri tempUri, int nImageWidth, int nImageHeight) {
        // Crops into m_CropUri; the crop result handler then reads the output back through
        // m_cropFile.
        InvokeCrop(m_CropUri, tempUri, nImageWidth, nImageHeight);
    }

    //
    // Passing cropped image to the caller
    //
    private static void processActivityResultFromCrop(Intent data) {
        Logger.str("ImagePicker::processActivityResultFromCrop()");
        if (data == null) {
            onError(m_nListenerPtr, 0);
            return;
        }

        // The bundle's "data" bitmap is used first. If photo is still null after the file decode
        // below, it is passed on as null.
        final Bundle bundle = data.getExtras();
        Bitmap photo = null;
        if (bundle != null) {
            photo = bundle.getParcelable("data");
        }
        if (photo == null) {
 // try to get full resolution image
            photo= BitmapFactory.decodeFile(m_cropFile);
        }
        // The listener gets the path first and the bitmap second. The cropped file is kept; only
        // the camera source file is deleted.
        onFileName(m_nListenerPtr, m_cropFile);
        onThumbnail(m_nListenerPtr, photo);
        if (m_cameraImageFile != null) {
            File file = new File(m_cameraImageFile);
            file.delete();
        }
    }

    //
    //  Internal picture cropping function
    //
    private static void InvokeCrop(Uri destination, Uri tempUri, int nImageWidth, int nImageHeight) {
        // Width and height serve as both the aspect ratio and the requested size: 300 by 200 gives
        // a 3:2 crop frame and a requested 300x200 result. The cropper starts with its own request
        // code, which isImagePickerRequest accepts.
        Logger.str("InvokeCrop::" + nImageWidth + "x" + nImageHeight);
        CropImage.activity(tempUri)
                .setOutputUri(destination)
                .setAspectRatio(nImageWidth, nImageHeight)
                .setRequestedSize(nImageWidth, nImageHeight)
                .start(m_activity);
    }

    /**
     * Limits handling to the codes this class launches, so other results forwarded by the host
     * activity are ignored.
     */
    private static boolean isImagePickerRequest(int requestCode) {
        return requestCode == RESULT_FROM_CAMERA
                || requestCode == RESULT_FROM_GALLERY
                || requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE;
    }

    /**
     * Error codes sent to onError; 0 is used for the generic failure.
     */
    private final static int PICK_ERROR = 1;
    private final static int CROP_ERROR = 2;
    private final static int PERMISSION_ERROR = 3;

    /**
     * Request codes for the gallery and camera intents; the crop step uses the cropper library's
     * code.
     */
    private final static int RESULT_FROM_GALLERY = 5100;
    private final static int RESULT_FROM_CAMERA = 5101;
    private final static int RESULT_FROM_CROP = 5102;

    // Call back to the caller
    private static native void onThumbnail(long nListenerAddr, Bitmap b);

    private static native void onBitmap(long nListenerAddr, Bitmap b);

    /**
     * Each callback takes the listener address first; a native implementation must be registered
     * for it, or the call throws UnsatisfiedLinkError.
     */
    private static native void onError(long nListenerAddr, int nError);

    private static native void onFileName(long nListenerAddr, String sFileName);
}
