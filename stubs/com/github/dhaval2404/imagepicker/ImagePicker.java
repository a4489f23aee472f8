/*
 * Stand-in for the dhaval2404 ImagePicker library (served by no registry here). start opens
 * ImagePickerActivity, which asks the device's camera (cameraOnly) or its picture picker for a
 * picture and returns it as a .jpg file: Uri in the app's cache. crop() keeps the picture whole:
 * no crop screen is rebuilt.
 */
package com.github.dhaval2404.imagepicker;

import android.app.Activity;
import android.content.Intent;

public class ImagePicker {

    public static final Companion Companion = new Companion();

    static final String EXTRA_CAMERA_ONLY = "imagepicker.cameraOnly";
    static final String EXTRA_MAX_KB = "imagepicker.maxKb";

    public static final class Companion {
        public Builder with(Activity activity) {
            return new Builder(activity);
        }
    }

    public static final class Builder {
        private final Activity activity;
        private boolean cameraOnly;
        private long maxKb;

        Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder crop() {
            return this;
        }

        public Builder cameraOnly() {
            cameraOnly = true;
            return this;
        }

        public Builder compress(int maxSize) {
            maxKb = maxSize;
            return this;
        }

        public void start(int reqCode) {
            Intent intent = new Intent(activity, ImagePickerActivity.class);
            intent.putExtra(EXTRA_CAMERA_ONLY, cameraOnly);
            intent.putExtra(EXTRA_MAX_KB, maxKb);
            activity.startActivityForResult(intent, reqCode);
        }
    }
}
