/*
 * Static view helpers: dp-to-px conversion, the window-coordinate bounds of a view or of the image
 * drawn inside an ImageView, and visibility shortcuts.
 */
package com.ls2021.androidqushuiyin.util;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

public class ViewUtils {

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 rounds to the nearest pixel: 10dp at density 2.75 gives 27.5 + 0.5, which
        // becomes 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** 控件在窗口中的位置 */
    public static Rect getLocationInWindow(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    /** ImageView 中图片实际绘制的区域在窗口中的位置, 没有图片时为 null */
    public static Rect getBitmapLocation(ImageView imageView) {
        Drawable drawable = imageView.getDrawable();
        if (drawable == null) {
            return null;
        }
        // Starts from the drawable's intrinsic size and maps it through the image matrix. That
        // matrix works inside the padded content area, so the view's window position and padding
        // are added afterwards.
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        imageView.getImageMatrix().mapRect(rect);
        int[] location = new int[2];
        imageView.getLocationInWindow(location);
        int left = location[0] + imageView.getPaddingLeft();
        int top = location[1] + imageView.getPaddingTop();
        return new Rect(left + Math.round(rect.left), top + Math.round(rect.top),
                left + Math.round(rect.right), top + Math.round(rect.bottom));
    }

    public static boolean isVisible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    public static void show(View view) {
        view.setVisibility(View.VISIBLE);
    }

    public static void hide(View view) {
        // INVISIBLE keeps the view's space in the layout, unlike gone.
        view.setVisibility(View.INVISIBLE);
    }

    public static void gone(View view) {
        view.setVisibility(View.GONE);
    }

    public static void toggleVisible(View view) {
        // Any state other than VISIBLE, INVISIBLE included, becomes VISIBLE, and VISIBLE becomes
        // GONE.
        view.setVisibility(isVisible(view) ? View.GONE : View.VISIBLE);
    }
}
