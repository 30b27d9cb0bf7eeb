// Stand-in for the image cropper library (not served): the builder the app starts CropImageActivity with.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class CropImage {
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;

    static final String EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE";
    static final String EXTRA_OUTPUT = "CROP_IMAGE_EXTRA_OUTPUT";
    static final String EXTRA_ASPECT = "CROP_IMAGE_EXTRA_ASPECT";
    static final String EXTRA_SIZE = "CROP_IMAGE_EXTRA_SIZE";

    private CropImage() {
    }

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    public static final class ActivityBuilder {
        private final Intent m_intent = new Intent();

        private ActivityBuilder(Uri source) {
            m_intent.putExtra(EXTRA_SOURCE, source);
        }

        public ActivityBuilder setOutputUri(Uri output) {
            m_intent.putExtra(EXTRA_OUTPUT, output);
            return this;
        }

        public ActivityBuilder setAspectRatio(int x, int y) {
            m_intent.putExtra(EXTRA_ASPECT, new int[]{x, y});
            return this;
        }

        public ActivityBuilder setRequestedSize(int width, int height) {
            m_intent.putExtra(EXTRA_SIZE, new int[]{width, height});
            return this;
        }

        public void start(Activity activity) {
            m_intent.setClass(activity, CropImageActivity.class);
            activity.startActivityForResult(m_intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }
}
