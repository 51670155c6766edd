/*
 * Stand-in for ImageSelector (com.donkingliang.imageselector), which no registry here serves: the user picks through
 * the system's picker (ImageSelectorActivity), and the result comes back in the library's extras "select_result"
 * (ArrayList<String> of file paths) and "is_camera_image"; only the members the app calls.
 */
package com.donkingliang.imageselector.utils;

import android.app.Activity;
import android.content.Intent;

import com.donkingliang.imageselector.ImageSelectorActivity;

public class ImageSelector {

    public static final String SELECT_RESULT = "select_result";
    public static final String IS_CAMERA_IMAGE = "is_camera_image";

    public static ImageSelectorBuilder builder() {
        return new ImageSelectorBuilder();
    }

    public static class ImageSelectorBuilder {

        private boolean onlyImage;
        private boolean single;
        private int maxSelectCount;

        // The system picker has no camera tile, tags or full-screen preview: these choices have no effect here.
        public ImageSelectorBuilder useCamera(boolean useCamera) {
            return this;
        }

        public ImageSelectorBuilder isTagging(boolean isTagging) {
            return this;
        }

        public ImageSelectorBuilder setViewImage(boolean viewImage) {
            return this;
        }

        public ImageSelectorBuilder setSingle(boolean single) {
            this.single = single;
            return this;
        }

        public ImageSelectorBuilder onlyImage(boolean onlyImage) {
            this.onlyImage = onlyImage;
            return this;
        }

        public ImageSelectorBuilder setMaxSelectCount(int maxSelectCount) {
            this.maxSelectCount = maxSelectCount;
            return this;
        }

        public void start(Activity activity, int requestCode) {
            Intent intent = new Intent(activity, ImageSelectorActivity.class);
            intent.putExtra("onlyImage", onlyImage);
            intent.putExtra("multiple", !single && maxSelectCount > 1);
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
