/*
 * Lets the user mark rectangular boxes over a chosen picture, passes them to
 * BitmapUtils.applyMosaicEffect, previews the result, then saves or shares it. onCreate parses the
 * file name and shows a progress dialog, then decodes the picture on a worker thread. The UI
 * thread then scales the picture into iv, records frameRect, bitmapRect and bitmapScaleRatio, and
 * turns on tap-to-add boxes. Each box is kept in mViews and can be dragged, resized by four
 * corners or removed, and getRectList maps the boxes back to original-bitmap pixels. The done
 * button writes the result to a cache file and slides up ll_action, whose save and share buttons
 * work on that file; back either closes that panel or finishes the activity.
 */
package com.ls2021.androidqushuiyin.activity.image;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.renderscript.RenderScript;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.ls2021.androidqushuiyin.R;
import com.ls2021.androidqushuiyin.ZZApplication;
import com.ls2021.androidqushuiyin.activity.BaseActivity;
import com.ls2021.androidqushuiyin.util.CallbackAsyncTask;
import com.ls2021.androidqushuiyin.util.SaveUtils;
import com.ls2021.androidqushuiyin.util.StatusBarCompat;
import com.ls2021.androidqushuiyin.util.Utils;
import com.ls2021.androidqushuiyin.util.ViewUtils;
import com.zyq.easypermission.EasyPermission;
import com.zyq.easypermission.EasyPermissionHelper;
import com.zyq.easypermission.EasyPermissionResult;
import com.zyq.easypermission.bean.PermissionAlertInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the editing state for one picture: the full decode, its scaled preview, the processed
 * preview and the cache file the result is written to.
 */
public class PicEraseAct extends BaseActivity {
    /**
     * Request code that the EasyPermission result callbacks compare against.
     */
    private static final int REQUEST_CODE_STORAGE = 100;
    /**
     * Requested only below Android R, from the save click handler.
     */
    private static final String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Box views in the order they were added; the iv_close handler removes them here, and
     * getRectList, processImage and toggleActionPanel iterate this list.
     */
    private final List<View> mViews = new ArrayList<>();

    /**
     * Margins and default box size are given in dp and turned into pixels once, when the activity
     * object is built, through the application context; e.g. 90 dp is 270 px at 3x density.
     */
    private final int rectMargin = ViewUtils.dp2px(ZZApplication.getInstance(), 7);
    private final int frameMargin = ViewUtils.dp2px(ZZApplication.getInstance(), 15);
    private final int defWidth = ViewUtils.dp2px(ZZApplication.getInstance(), 90);
    private final int defHeight = ViewUtils.dp2px(ZZApplication.getInstance(), 50);
    /**
     * The resize limits are raw pixels, not dp, so the range a box can take differs by screen
     * density; they bound the lp sizes and gate origin moves in addTouchListener.
     */
    private final int minWidth = 100;
    private final int minHeight = 100;
    private final int maxWidth = 1000;
    private final int maxHeight = 1000;

    /**
     * frameRect is frame's rectangle in window coordinates, and its top turns raw touch Y into
     * frame-relative Y. bitmapRect comes from ViewUtils.getBitmapLocation and is the reference for
     * clamping boxes and mapping them back.
     */
    final Rect frameRect = new Rect();
    final Rect bitmapRect = new Rect();

    /**
     * Created in onCreate and destroyed in onDestroy.
     */
    private RenderScript rs;

    /**
     * inputBitmap is the full-resolution decode that processing reads; the two scaled bitmaps are
     * only for display in iv and are swapped by toggleActionPanel.
     */
    private Bitmap inputBitmap;
    private Bitmap inputBitmapScaled;
    private Bitmap processedBitmapScaled;

    private String inputFilePath;
    private String inputFileSuffix;
    private String outputFileName;
    private Bitmap.CompressFormat compressFormat;
    /**
     * Ratio of view size to original bitmap size, set once after layout; dividing a view distance
     * by it gives original pixels.
     */
    private float bitmapScaleRatio;
    /**
     * Cache copy of the processed image, overwritten on each run, read by share and save and
     * deleted in onDestroy.
     */
    private File processedFile;

    /**
     * isSaving and isProcessing block re-entry while a worker runs; once a worker has started,
     * each is cleared only through the listener given to Utils.showProgressDialog.
     */
    private boolean isSaving;
    private File savedFile;

    private ProgressDialog progressDialog;

    private boolean isProcessing;

    private ImageView iv_back;
    private TextView tv_title;
    private TextView tv_end;
    private FrameLayout frame;
    private ImageView iv;

    /**
     * Its visibility drives the screen state: while it is shown, touches on iv are swallowed, the
     * done button does nothing and back closes it.
     */
    LinearLayout ll_action;
    private LinearLayout ll_save;

    private LinearLayout ll_share;

    /**
     * Sets up the screen for the path in the picPath extra and finishes at once when that extra is
     * missing. The steps run in order: views are bound, the file name is parsed, then loading
     * starts, because later processing and saving rely on the names and format computed here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_pic_erase);

        ZZApplication.getInstance().addActivity(this);
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.de_title_bg));
        inputFilePath = getIntent().getStringExtra("picPath");
        if (inputFilePath == null) {
            finish();
            return;
        }

        iv_back = findViewById(R.id.iv_back);
        tv_title = findViewById(R.id.tv_title);
        tv_end = findViewById(R.id.tv_end);
        frame = findViewById(R.id.frame);
        iv = findViewById(R.id.iv);
        ll_action = findViewById(R.id.ll_action);

        ll_share = findViewById(R.id.ll_share);
        ll_save = findViewById(R.id.ll_save);

        setLightStatusBar(true);
        // The done text on the toolbar starts processing; the back icon goes through handleBack
        // like system back.
        setToolbarEditor("图片擦除", v -> {
            handleBack();
        }, "完成", v -> {
            processImage();
        });
        // Routes system back through handleBack, so an open result panel is closed before the
        // activity can finish.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleBack();
            }
        });


        // For /sdcard/DCIM/photo.JPEG the last segment is photo.JPEG, inputFileSuffix becomes JPEG
        // and outputFileName becomes photo.jpg. A name with no dot gives dotIndex -1, so
        // substring(0, -1) throws and the activity finishes with a toast; an exception from
        // BitmapUtils.getCompressFormat takes the same path.
        try {
            String[] pathInfo = inputFilePath.split("/");
            String fileName = pathInfo[pathInfo.length - 1];
            int dotIndex = fileName.lastIndexOf('.');
            inputFileSuffix = fileName.substring(dotIndex + 1);
            outputFileName = fileName.substring(0, dotIndex) + "." + getOutputFileSuffix();
            compressFormat = BitmapUtils.getCompressFormat(inputFileSuffix.toLowerCase());
        } catch (Exception ignored) {
            Utils.toast("无法获取文件名！", true);
            finish();
            return;
        }

        // This dialog is dismissed by the UI step of loadBitmapNatively, and only on its success
        // path.
        progressDialog = Utils.showProgressDialog(this, "加载图片中，请稍后...", false, null);
        rs = RenderScript.create(this);
        loadBitmapNatively();

        // processedFile is set only by processImage; shareImage reports any failure through its
        // return value.
        ll_share.setOnClickListener(view -> {

            if (!shareImage(this.processedFile)) {
                Utils.toast("分享失败");
            }
        });

        ll_save.setOnClickListener(view -> {


            // Storage permissions are requested only below Android 11 (API 30); from that level
            // the click goes straight to saveFile. When the permissions are missing the handler
            // returns, and saving resumes from onPermissionsAccess.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                if (!EasyPermission.build().hasPermission(permissions)) {
                    EasyPermission.build()
                            .setContext(this)
                            .mRequestCode(REQUEST_CODE_STORAGE)
                            .mPerms(permissions)
                            .mAlertInfo(new PermissionAlertInfo(getString(R.string.permission_title), getString(R.string.permission_info_pic_storage)))
                            // 申请权限-结果回调
                            .mResult(new EasyPermissionResult() {
                                @Override
                                public void onPermissionsAccess(int requestCode) {
                                    super.onPermissionsAccess(requestCode);
                                    // Grants for any other request code are ignored, with no follow-up action.
                                    if (requestCode == REQUEST_CODE_STORAGE) {
                                        saveFile();
                                    }
                                }

                                @Override
                                public void onPermissionsDismiss(int requestCode, @NonNull List<String> deniedPermissions) {
                                    super.onPermissionsDismiss(requestCode, deniedPermissions);
                                    if (requestCode == REQUEST_CODE_STORAGE) {
                                        //没有权限
                                        Utils.toast("没有存储权限，保存文件失败！\n您可以到 设置->应用->" + getString(R.string.app_name) + "->权限 管理中打开权限");
                                    } else {
                                        Utils.toast("请允许授权，否则无法保存图片", true);
                                    }
                                }
                            }).requestPermission();
                    return;
                }
            }

            saveFile();
        });


    }

    /**
     * True clears SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, so the system draws light status bar icons;
     * false sets it for dark icons. Masking the current value keeps the other visibility flags.
     */
    public void setLightStatusBar(boolean dark) {
        // 状态栏图标和文字颜色
        View decorView = getWindow().getDecorView();
        if (dark) {
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & (~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR));
        } else {
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * A null left listener makes the back icon just finish. tv_end gets its text and click handler
     * only when endOnClickListener is non-null.
     */
    public void setToolbarEditor(CharSequence title, View.OnClickListener leftClickListener, CharSequence endText, View.OnClickListener endOnClickListener) {
        TextView tv_title = findViewById(R.id.tv_title);
        tv_title.setText(title);
        findViewById(R.id.iv_back).setOnClickListener(v -> {
            if (leftClickListener == null) {
                finish();
            } else {
                leftClickListener.onClick(v);
            }
        });
        if (endOnClickListener != null) {
            TextView tv = findViewById(R.id.tv_end);
            tv.setText(endText);
            tv.setOnClickListener(endOnClickListener);
        }
    }


    /**
     * Loads through Glide instead of a manual decode. The inputBitmap null check keeps only the
     * first delivered bitmap, and pictures below defWidth by defHeight finish the activity, as in
     * loadBitmapNatively.
     */
    @SuppressWarnings("unused")
    private void loadBitmapWithGlide() {
        CustomTarget<Bitmap> target = new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                if (inputBitmap == null) {
                    inputBitmap = resource;
                    if (inputBitmap.getWidth() >= defWidth && inputBitmap.getHeight() >= defHeight) {
                        Glide.with(PicEraseAct.this).asBitmap().load(resource).listener(new RequestListener<Bitmap>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                Utils.toast("图片解析失败！", true);
                                finish();
                                return true;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                return true;
                            }
                        }).into(iv);
                    } else {
                        Utils.toast("图片分辨率太小了，请选择大一些的图片！", true);
                        finish();
                    }
                }
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                Utils.toast("图片解析失败！", true);
                finish();
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
            }
        };

        Glide.with(this).asBitmap().load(inputFilePath).into(target);
    }

    /**
     * Decodes on a new thread, then posts the rest to iv so it runs on the UI thread after iv has
     * been laid out, when getScaledBitmap and getOriginalBitmapRatio can use its width and height.
     * A failed decode or a too-small picture toasts and finishes instead.
     */
    private void loadBitmapNatively() {
        new Thread(() -> {
            inputBitmap = BitmapUtils.decodeImgFile(inputFilePath);
            if (inputBitmap == null) {
                Utils.toast("图片解析失败！", true);
                finish();
                return;
            }
            // Both sides must reach the default box size; with defWidth 270 and defHeight 150 px,
            // a 300 by 140 picture is rejected because of its height.
            if (inputBitmap.getWidth() >= defWidth && inputBitmap.getHeight() >= defHeight) {
                iv.post(() -> {
                    inputBitmapScaled = BitmapUtils.getScaledBitmap(iv, inputBitmap);
                    iv.setImageBitmap(inputBitmapScaled);

                    // 获取框架的位置信息和边界矩形
                    frameRect.set(ViewUtils.getLocationInWindow(frame));

                    // 获取图片的位置信息和边界矩形
                    Rect bitmapLoc = ViewUtils.getBitmapLocation(iv);
                    if (bitmapLoc != null) {
                        bitmapRect.set(bitmapLoc);
                        // Set only after bitmapRect is known; getRectList divides by this value,
                        // so it must be in place before any box is mapped.
                        bitmapScaleRatio = getOriginalBitmapRatio();
                    } else {
                        Utils.toast("无法获取图片坐标！", true);
                        finish();
                        return;
                    }

                    // 触摸事件
                    iv.setOnTouchListener(new View.OnTouchListener() {
                        // Press position and time, kept from DOWN until UP.
                        long downTime;
                        int downX, downY;

                        @SuppressLint("ClickableViewAccessibility")
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // While ll_action is visible, every touch is swallowed, so no box can be added until that
                            // panel is hidden.
                            if (ViewUtils.isVisible(ll_action)) {
                                return true;
                            }
                            switch (event.getActionMasked()) {
                                case MotionEvent.ACTION_DOWN:
                                    downX = (int) event.getRawX();
                                    downY = (int) event.getRawY();
                                    downTime = System.currentTimeMillis();
                                    break;
                                case MotionEvent.ACTION_UP:
                                    // Only the press Y is checked against bitmapRect. The X position and the release
                                    // point are not tested here.
                                    if (downY < bitmapRect.top || downY > bitmapRect.bottom) {
                                        return true;
                                    }
                                    int curX = (int) event.getRawX();
                                    int curY = (int) event.getRawY();
                                    int offsetX = curX - downX;
                                    int offsetY = curY - downY;
                                    // 短按且未移动时添加选框
                                    if (System.currentTimeMillis() - downTime < 500 && offsetX == 0 && offsetY == 0) {
                                        // X stays a raw screen value while Y is made relative to
                                        // frame; e.g. a tap at raw (540, 900) with frameRect.top
                                        // 200 calls addRectView(540, 700).
                                        addRectView(downX, downY - frameRect.top);
                                    }
                                    break;
                                default:
                                    break;
                            }
                            return true;
                        }
                    });

                    progressDialog.dismiss();
                });
            } else {
                Utils.toast("图片分辨率太小了，请选择大一些的图片！", true);
                finish();
            }
        }).start();
    }

    // 获取原始图片与View的缩放比例
    private float getOriginalBitmapRatio() {
        // Smaller of the two axis ratios; e.g. a 1080 by 1500 view and a 2160 by 2000 bitmap give
        // min(0.5, 0.75) = 0.5, so one view pixel spans two bitmap pixels.
        return Math.min(((float) iv.getWidth()) / inputBitmap.getWidth(), ((float) iv.getHeight()) / inputBitmap.getHeight());
    }

    // 获取缩小后的输入图片与View的缩放比例
    private float getScaledBitmapRatio() {
        // Same rule, measured against inputBitmapScaled instead of the full decode.
        return Math.min(((float) iv.getWidth()) / inputBitmapScaled.getWidth(), ((float) iv.getHeight()) / inputBitmapScaled.getHeight());
    }

    //计算擦除矩形坐标
    private List<Rect> getRectList() {
        // Each fl_rect's window rectangle is shifted by bitmapRect's origin and divided by
        // bitmapScaleRatio. Example: left 300 with bitmapRect.left 100 and ratio 0.5 maps to (300
        // - 100) / 0.5 = 400 original pixels, and the int casts truncate toward zero. An empty
        // mViews gives an empty list.
        List<Rect> rects = new ArrayList<>();
        for (View v : mViews) {
            int[] temp = new int[2];
            FrameLayout rect = v.findViewById(R.id.fl_rect);
            rect.getLocationInWindow(temp);
            int left = temp[0];
            int top = temp[1];
            int right = left + rect.getWidth();
            int bottom = top + rect.getHeight();

            int left_new = (int) ((left - bitmapRect.left) / bitmapScaleRatio);
            int top_new = (int) ((top - bitmapRect.top) / bitmapScaleRatio);
            int right_new = (int) ((right - bitmapRect.left) / bitmapScaleRatio);
            int bottom_new = (int) ((bottom - bitmapRect.top) / bitmapScaleRatio);

            rects.add(new Rect(left_new, top_new, right_new, bottom_new));
        }
        return rects;
    }

    /**
     * Does nothing while a run is in progress or while the result panel is shown. Boxes are hidden
     * before measuring so they do not cover the processed preview; toggleActionPanel shows them
     * again when the panel closes.
     */
    private void processImage() {

        if (isProcessing)
            return;
        try {
            if (ViewUtils.isVisible(ll_action))
                return;
            isProcessing = true;
            for (View view : mViews) {
                view.setVisibility(View.GONE);
            }
            final List<Rect> rectList = getRectList();
            if (rectList.isEmpty()) {
                Utils.toast("请点击图片添加选择框");
                isProcessing = false;
                return;
            }
            // After this point only the dialog listener clears isProcessing; the worker thread
            // never resets it.
            progressDialog = Utils.showProgressDialog(this, "处理图片中，请稍后...", false, dialog -> isProcessing = false);
            new Thread(() -> {
                try {
                    // Works on the full-resolution inputBitmap with rectangles already in its
                    // pixel space; the scaled copy made next is only for the preview.
                    Bitmap bitmapOriginal = BitmapUtils.applyMosaicEffect(inputBitmap, rectList);

                    processedBitmapScaled = BitmapUtils.getScaledBitmap(iv, bitmapOriginal);

                    // A write failure toasts and returns, so the panel is not opened, while the
                    // finally block still dismisses the dialog.
                    try {
                        processedFile = getProcessedFile();
                        try (FileOutputStream out = new FileOutputStream(processedFile)) {
                            bitmapOriginal.compress(compressFormat, 100, out);
                        }
                    } catch (Exception e) {
                        Utils.toast("图片保存失败！\n" + e.getMessage(), true);
                        return;
                    }

                    // The panel animation and the image swap must run on the UI thread.
                    runOnUiThread(this::toggleActionPanel);
                } catch (Exception e) {
                    Utils.toast("图片处理失败！\n" + e.getMessage(), true);
                } finally {
                    runOnUiThread(() -> progressDialog.dismiss());
                }
            }).start();
        } catch (Exception ignored) {
        }

    }

    /**
     * Slides ll_action by its own height. Closing: after the slide-down the panel goes GONE, iv
     * shows the input preview, every box reappears and the done text returns. Opening: at
     * animation start the done text hides, the panel shows and iv switches to the processed
     * preview, then the panel slides to translationY 0.
     */
    private void toggleActionPanel() {
        if (ViewUtils.isVisible(ll_action)) {
            ll_action.animate().translationY(ll_action.getHeight()).setDuration(300)
                    .setInterpolator(new DecelerateInterpolator())
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            ViewUtils.gone(ll_action);
                            iv.setImageBitmap(inputBitmapScaled);
                            for (View view : mViews) {
                                view.setVisibility(View.VISIBLE);
                            }
                            ViewUtils.show(tv_end);
                        }
                    }).start();
        } else {
            ll_action.animate().translationY(0).setDuration(300)
                    .setInterpolator(new DecelerateInterpolator())
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            ViewUtils.hide(tv_end);
                            ViewUtils.show(ll_action);
                            iv.setImageBitmap(processedBitmapScaled);
                        }
                    }).start();
        }
    }

    /**
     * Inflates a box centred on (left, top), where left is raw X and top is frame-relative Y, and
     * places it through Utils.getValueInRange. X lies between bitmapRect.left - frameMargin and
     * bitmapRect.right - frameMargin - defWidth. Y uses the bitmap's top and bottom shifted by
     * frameRect.top and rectMargin, less defHeight at the bottom. The box is added to mViews as
     * well as frame, so getRectList sees it.
     */
    @SuppressLint("ClickableViewAccessibility")
    final void addRectView(int left, int top) {
        View rectView = View.inflate(this, R.layout.rect_view, null);
        rectView.setX(Utils.getValueInRange(left - defWidth / 2, bitmapRect.left - frameMargin, bitmapRect.right - frameMargin - defWidth));
        rectView.setY(Utils.getValueInRange(top - defHeight / 2, bitmapRect.top - frameRect.top - rectMargin, bitmapRect.bottom - frameRect.top - rectMargin - defHeight));

        FrameLayout root = rectView.findViewById(R.id.fl_root);
        FrameLayout rect = rectView.findViewById(R.id.fl_rect);
        ImageView iv_close = rectView.findViewById(R.id.iv_close);
        ImageView iv_topS = rectView.findViewById(R.id.iv_topS);
        ImageView iv_topE = rectView.findViewById(R.id.iv_topE);
        ImageView iv_botS = rectView.findViewById(R.id.iv_botS);
        ImageView iv_botE = rectView.findViewById(R.id.iv_botE);

        // Wrap content so the box takes its size from its children, which the corner handles later
        // resize.
        root.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Drags the whole box. Each MOVE applies the step since the previous event, so x and y are
        // updated afterwards. The limits use v's current size instead of defWidth, so they follow
        // a box after it has been resized.
        rect.setOnTouchListener(new View.OnTouchListener() {
            int x, y, downX, downY, movedX, movedY;
            long downTime;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        x = downX = (int) event.getRawX();
                        y = downY = (int) event.getRawY();
                        downTime = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int nowX = (int) event.getRawX();
                        int nowY = (int) event.getRawY();

                        movedX = nowX - x;
                        movedY = nowY - y;

                        rectView.setX(Utils.getValueInRange((int) rectView.getX() + movedX, bitmapRect.left - frameMargin, bitmapRect.right - frameMargin - v.getWidth()));
                        rectView.setY(Utils.getValueInRange((int) rectView.getY() + movedY, bitmapRect.top - frameRect.top - rectMargin, bitmapRect.bottom - frameRect.top - rectMargin - v.getHeight()));

                        x = nowX;
                        y = nowY;
                        break;

                    // A tap is under 500 ms with zero net movement since DOWN. It toggles
                    // iv_close, so deleting a box takes a tap and then the close icon.
                    case MotionEvent.ACTION_UP:
                        movedX = (int) (event.getRawX() - downX);
                        movedY = (int) (event.getRawY() - downY);

                        long upTime = System.currentTimeMillis();

                        if ((upTime - downTime) < 500 && movedX == 0 && movedY == 0) {
                            ViewUtils.toggleVisible(iv_close);
                        }

                        break;
                }
                return true;
            }
        });

        // Removing the box from mViews as well as from frame keeps it out of getRectList and out
        // of the visibility loops.
        iv_close.setOnClickListener(v -> {
            frame.removeView((View) v.getParent());
            mViews.remove(rectView);
        });

        // Corner codes: 1 top-left, 2 top-right, 3 bottom-left, 4 bottom-right, as read by the
        // switch in addTouchListener.
        addTouchListener(rectView, iv_topS, 1);
        addTouchListener(rectView, iv_topE, 2);
        addTouchListener(rectView, iv_botS, 3);
        addTouchListener(rectView, iv_botE, 4);

        mViews.add(rectView);
        frame.addView(rectView);
    }

    /**
     * Resizes from one corner. lp belongs to the corner's parent and is captured when the listener
     * is created, so every event edits and reapplies the same params object.
     */
    private void addTouchListener(View rootView, View cornerView, int pos) {
        cornerView.setOnTouchListener(new View.OnTouchListener() {
            int x, y, newWidth, newHeight;
            final View rectView = (View) cornerView.getParent();

            final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) rectView.getLayoutParams();

            @Override
            public boolean onTouch(View v1, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        x = (int) event.getRawX();
                        y = (int) event.getRawY();
                        // Seeding from the measured size replaces WRAP_CONTENT (-2), which would
                        // otherwise be the base for the first newWidth and newHeight.
                        lp.width = rectView.getWidth();
                        lp.height = rectView.getHeight();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        boolean flagL = true, flagT = true;
                        int nowX = (int) event.getRawX();
                        int nowY = (int) event.getRawY();
                        // movedX and movedY are per-event steps, because x and y are reset to the
                        // current point at the end of each MOVE.
                        int movedX = nowX - x;
                        int movedY = nowY - y;

                        int newX = (int) rootView.getX() + movedX;
                        int newY = (int) rootView.getY() + movedY;

                        // flagL and flagT tell whether the moved origin would stay inside the same
                        // range that dragging uses.
                        if (newX < bitmapRect.left - frameMargin || newX > bitmapRect.right - frameMargin - rectView.getWidth()) {
                            flagL = false;
                        }
                        if (newY < bitmapRect.top - frameRect.top - rectMargin || newY > bitmapRect.bottom - frameRect.top - rectMargin - rectView.getHeight()) {
                            flagT = false;
                        }

                        // 1: 左上角 2: 右上角 3: 左下角 4: 右下角
                        switch (pos) {
                            // Case 1 has no break and runs into case 2, so the top-left corner
                            // moves both origins and inverts both steps; growing up or left means
                            // moving the origin and adding the opposite of the motion. Case 2
                            // moves only Y, case 3 only X, and case 4 moves neither, so its steps
                            // add straight to the size. Example: dragging top-left 20 px left at
                            // width 300 moves X by -20 and gives newWidth 320.
                            case 1:
                                // Strict comparisons mean that once lp.width equals minWidth or
                                // maxWidth, the origin stops moving while the width can still
                                // change.
                                if (lp.width > minWidth && lp.width < maxWidth && flagL) {
                                    rootView.setX(newX);
                                }
                                movedX = -movedX;
                            case 2:
                                if (lp.height > minHeight && lp.height < maxHeight && flagT) {
                                    rootView.setY(newY);
                                }
                                movedY = -movedY;
                                break;
                            case 3:
                                if (lp.width > minWidth && lp.width < maxWidth && flagL) {
                                    rootView.setX(newX);
                                }
                                movedX = -movedX;
                                break;
                        }

                        newWidth = lp.width + movedX;
                        newHeight = lp.height + movedY;

                        int[] position = new int[2];
                        rectView.getLocationInWindow(position);

                        // Window rectangle at the size from before this event's change.
                        Rect newRect = new Rect(position[0], position[1], position[0] + rectView.getWidth(), position[1] + rectView.getHeight());

                        // Width and height change only while the right or bottom edge plus the
                        // step stays short of bitmapRect's edge, and they are held within minWidth
                        // to maxWidth and minHeight to maxHeight.
                        if (newRect.right + movedX < bitmapRect.right) {
                            lp.width = Utils.getValueInRange(newWidth, minWidth, maxWidth);
                        }
                        if (newRect.bottom + movedY < bitmapRect.bottom) {
                            lp.height = Utils.getValueInRange(newHeight, minHeight, maxHeight);
                        }

                        rectView.setLayoutParams(lp);

                        x = nowX;
                        y = nowY;
                        break;
                }
                return true;
            }
        });
    }

    /**
     * JPEG in any letter case becomes jpg; any other suffix is lowercased, e.g. PNG gives png.
     */
    private String getOutputFileSuffix() {
        if (inputFileSuffix.equalsIgnoreCase("jpeg")) {
            return "jpg";
        }
        return inputFileSuffix.toLowerCase();
    }

    /**
     * Uses the app's external cache dir, or a path built under external storage when that is null.
     * mkdirs failures are ignored, so a missing directory shows up later as the write error in
     * processImage. The fixed outputFileName means each run overwrites the last result.
     */
    private File getProcessedFile() {
        File dir = getExternalCacheDir();
        if (dir == null) {
            dir = new File(Environment.getExternalStorageDirectory().getPath()
                    + "/Android/data/" + this.getPackageName() + "/cache");
        }
        try {
            if (!dir.exists())
                dir.mkdirs();
        } catch (Exception ignored) {
        }
        return new File(dir, outputFileName);
    }

    /**
     * Reached directly or from the permission callback. run() reads processedFile's path, so
     * processImage must have written it first. The tips dialog follows in OnPostExecute whatever
     * saveImgFileToAlbum did, since none of its results is checked.
     */
    final void saveFile() {

        if (isSaving)
            return;
        isSaving = true;

        progressDialog = Utils.showProgressDialog(this, "保存图片中，请稍后...", false, dialog -> isSaving = false);

        new CallbackAsyncTask() {

            @Override
            public void run() {

                SaveUtils.saveImgFileToAlbum(PicEraseAct.this, PicEraseAct.this.processedFile.getAbsolutePath());
            }

            @Override
            public void OnPostExecute() {
                try {
                    // A dismissal error is only logged, so the tips dialog is still shown.
                    progressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                showTipsDialog();

            }
        }.execute();

    }


    /**
     * Overload with no completion listener.
     */
    public static void scanFile(Context context, String filePath) {
        scanFile(context, filePath, null);
    }

    /**
     * Asks the media scanner to index one path, with null MIME types so the scanner infers them;
     * any exception is swallowed.
     */
    public static void scanFile(Context context, String filePath, MediaScannerConnection.OnScanCompletedListener listener) {
        try {
            MediaScannerConnection.scanFile(context, new String[]{filePath}, null, listener);
        } catch (Exception ignored) {
        }
    }

    /**
     * Copies processedFile into Pictures/VideoEditor under outputFileName in 8192-byte chunks and
     * records the copy in savedFile. Throws FileNotFoundException when no processed file exists;
     * other I/O errors go to the caller.
     */
    private void saveBitmapToPic() throws Exception {
        File picDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File sourceFile = this.processedFile;
        File destDir = new File(picDir, "VideoEditor");

        if (sourceFile == null || !sourceFile.exists()) {
            throw new FileNotFoundException("source file not found");
        }

        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        File destFile = new File(destDir, outputFileName);

        FileInputStream inputStream = new FileInputStream(sourceFile);
        FileOutputStream outputStream = new FileOutputStream(destFile);

        byte[] buffer = new byte[8192];
        int bytesRead;
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, bytesRead);
        }

        inputStream.close();
        outputStream.close();

        this.savedFile = destFile;
    }

    /**
     * The only button has an empty handler, so pressing it just closes the dialog.
     */
    private void showTipsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("图片处理成功，已保存到手机相册");
        builder.setNegativeButton("知道了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }


    /**
     * Shares through FileProvider with the authority package name plus .provider and grants the
     * receiver read access to the URI. Any exception while building the URI or starting the
     * chooser returns false, which the caller turns into a toast.
     */
    private boolean shareImage(File file) {

        try {
            Uri imageUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            shareIntent.setType("image/*");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(shareIntent, "分享图片"));
        } catch (Exception e) {
            return false;
        }
        return true;
    }


    /**
     * Used by both toolbar back and system back. An open result panel is closed first, which
     * returns to box editing; only otherwise does the activity finish.
     */
    private void handleBack() {
        if (ViewUtils.isVisible(ll_action)) {
            toggleActionPanel();
        } else {
            finish();
        }
    }


    /**
     * Forwards results to EasyPermissionHelper, which is how the mResult callbacks set in the save
     * handler get called.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissionHelper.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Releases RenderScript, then deletes the cached result and dismisses any dialog before super.
     * Errors in the file and dialog steps are ignored, so super.onDestroy still runs.
     */
    @Override
    protected void onDestroy() {
        if (rs != null)
            rs.destroy();
        try {

            if (processedFile != null && processedFile.exists()) {
                processedFile.delete();
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception ignored) {
        }

        super.onDestroy();
    }


}
