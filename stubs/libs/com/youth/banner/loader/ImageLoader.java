/* Stand-in for Youth Banner 1.4.x (com.youth.banner, not served by any registry here): see Banner. */
package com.youth.banner.loader;

import android.content.Context;
import android.widget.ImageView;

/** Shows one picture of the banner; the app says how (e.g. with Glide). */
public abstract class ImageLoader {

    public ImageView createImageView(Context context) {
        return new ImageView(context);
    }

    public abstract void displayImage(Context context, Object path, ImageView imageView);
}
