/*
 * 视频去水印: opened by VideoEraseBeforeActivity with the picked video's path (extra "videoPath"). The
 * video's first frame is shown; a tap on it adds a box (as on the picture screen PicEraseAct), which can be
 * dragged, resized by its lower right corner and removed with its ×. toErase asks for storage (request
 * code 100, VideoEraseStoragePermissionResult), and saveFile covers the boxed regions of every frame
 * (VideoUtils.createDeLogoFilter), writes the new video, copies it to the album and shows a tip dialog.
 */
package com.ls2021.androidqushuiyin.activity.video;

import Jni.FFmpegCmd;
import VideoHandle.OnEditorListener;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.ls2021.androidqushuiyin.R;
import com.ls2021.androidqushuiyin.ZZApplication;
import com.ls2021.androidqushuiyin.util.CallbackAsyncTask;
import com.ls2021.androidqushuiyin.util.SaveUtils;
import com.ls2021.androidqushuiyin.util.StatusBarCompat;
import com.ls2021.androidqushuiyin.util.Utils;
import com.ls2021.androidqushuiyin.util.VideoUtils;
import com.ls2021.androidqushuiyin.util.ViewUtils;
import com.zyq.easypermission.EasyPermission;
import com.zyq.easypermission.EasyPermissionHelper;
import com.zyq.easypermission.bean.PermissionAlertInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoEraseActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Request code for the storage request in toErase.
     */
    static final int REQUEST_CODE_STORAGE = 100;

    /**
     * Box views now on the frame, in the order they were added. getRectList turns each one into a
     * video rectangle, and toErase requires at least one; deleting a box also removes it here.
     */
    private final List<View> mViews = new ArrayList<>();

    /**
     * Default box size of 90×50 dp in pixels. It comes from the application instance because these
     * fields are set when the activity object is built, before onCreate.
     */
    private final int defWidth = ViewUtils.dp2px(ZZApplication.getInstance(), 90);
    private final int defHeight = ViewUtils.dp2px(ZZApplication.getInstance(), 50);
    /**
     * Smallest width and height that a resize may reach, 20 dp.
     */
    private final int minSize = ViewUtils.dp2px(ZZApplication.getInstance(), 20);

    private String videoPath;
    /**
     * 0->是否有视频轨道（1/0） 1-> 宽 2-> 高 3->时长(毫秒)
     */
    private int[] videoInfo;

    private RelativeLayout rl_top;
    private FrameLayout fl_frame;
    private ImageView iv_frame;
    private ProgressDialog mProgressDialog;//弹出框

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_erase);
        ZZApplication.getInstance().addActivity(VideoEraseActivity.this);
        // 沉浸状态栏
        StatusBarCompat.setStatusBarColor(VideoEraseActivity.this, this.getResources().getColor(R.color.de_title_bg));

        videoPath = getIntent().getStringExtra("videoPath");
        videoInfo = videoPath == null ? null : VideoUtils.getVideoInfo(videoPath);
        // Later scaling divides by the video's width and height, so the screen closes unless there
        // is a video track and both sizes are positive.
        if (videoInfo == null || videoInfo[0] != 1 || videoInfo[1] <= 0 || videoInfo[2] <= 0) {
            Toast.makeText(VideoEraseActivity.this, "无法读取视频信息", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        rl_top = (RelativeLayout) findViewById(R.id.rl_top);
        rl_top.setOnClickListener(this);
        fl_frame = (FrameLayout) findViewById(R.id.fl_frame);
        iv_frame = (ImageView) findViewById(R.id.iv_frame);
        // 显示视频画面
        Glide.with(this).load(videoPath).into(iv_frame);

        // 短按且未移动时在点击处添加选框
        fl_frame.setOnTouchListener(new View.OnTouchListener() {
            // Stored at ACTION_DOWN and compared at ACTION_UP.
            long downTime;
            float downX, downY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        downY = event.getY();
                        downTime = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_UP:
                        // A tap counts only if the finger lifts within 500 ms at exactly the down
                        // coordinates and inside the picture, not on the bars around it. Any
                        // movement at all cancels it; e.g. down and up at (300, 500) after 200 ms
                        // inside the picture add a box there.
                        if (System.currentTimeMillis() - downTime < 500 && event.getX() == downX && event.getY() == downY
                                && getFrameArea().contains((int) downX, (int) downY)) {
                            addRectView((int) downX, (int) downY);
                        }
                        break;
                }
                // Returning true for every event, ACTION_DOWN included, keeps the frame receiving
                // the matching ACTION_UP.
                return true;
            }
        });
    }

    /**
     * 画面在 fl_frame 中的位置 (按比例缩放后居中)
     */
    private Rect getFrameArea() {
        // The smaller ratio fits the whole video inside the frame. E.g. a 1080×1200 frame and a
        // 1920×1080 video give scale min(0.5625, 1.11) = 0.5625, size 1080×608 (607.5 rounded),
        // left 0 and top (1200−608)/2 = 296.
        float scale = Math.min((float) fl_frame.getWidth() / videoInfo[1], (float) fl_frame.getHeight() / videoInfo[2]);
        int width = Math.round(videoInfo[1] * scale);
        int height = Math.round(videoInfo[2] * scale);
        int left = (fl_frame.getWidth() - width) / 2;
        int top = (fl_frame.getHeight() - height) / 2;
        return new Rect(left, top, left + width, top + height);
    }

    @SuppressLint("ClickableViewAccessibility")
    final void addRectView(int x, int y) {
        Rect area = getFrameArea();
        View rectView = View.inflate(this, R.layout.item_video_erase_rect, null);
        // The box starts at 90×50 dp but never larger than the picture, so it always fits.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Math.min(defWidth, area.width()), Math.min(defHeight, area.height()));
        rectView.setLayoutParams(lp);
        // The box is centred on the tap. The range passed runs from the picture's left edge to its
        // right edge minus the box width, which are the positions where the whole box lies on the
        // picture; the next line does the same vertically.
        rectView.setX(Utils.getValueInRange(x - lp.width / 2, area.left, area.right - lp.width));
        rectView.setY(Utils.getValueInRange(y - lp.height / 2, area.top, area.bottom - lp.height));

        // 拖动选框
        rectView.setOnTouchListener(new View.OnTouchListener() {
            // Raw screen coordinates are used because the box moves under the finger, so
            // coordinates relative to the box would shift with every move.
            float lastX, lastY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        lastX = event.getRawX();
                        lastY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        Rect area = getFrameArea();
                        // Each move adds the finger's change since the last event. The area is
                        // re-read every time, and lp.width is read at move time, so a resize also
                        // changes how far the box may travel.
                        v.setX(Utils.getValueInRange((int) (v.getX() + event.getRawX() - lastX), area.left, area.right - lp.width));
                        v.setY(Utils.getValueInRange((int) (v.getY() + event.getRawY() - lastY), area.top, area.bottom - lp.height));
                        lastX = event.getRawX();
                        lastY = event.getRawY();
                        break;
                }
                return true;
            }
        });

        // 拖动右下角调整大小
        rectView.findViewById(R.id.v_scale).setOnTouchListener(new View.OnTouchListener() {
            float lastX, lastY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        lastX = event.getRawX();
                        lastY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        Rect area = getFrameArea();
                        // The width grows by the finger's horizontal change, from minSize up to
                        // the space between the box's left side and the picture's right edge; e.g.
                        // a picture ending at 1080 and a box at x 900 allow a width of up to 180.
                        lp.width = Utils.getValueInRange((int) (lp.width + event.getRawX() - lastX), minSize, area.right - (int) rectView.getX());
                        lp.height = Utils.getValueInRange((int) (lp.height + event.getRawY() - lastY), minSize, area.bottom - (int) rectView.getY());
                        // lp is the same object the drag listener reads, so applying it here
                        // updates both the layout and the drag bounds.
                        rectView.setLayoutParams(lp);
                        lastX = event.getRawX();
                        lastY = event.getRawY();
                        break;
                }
                return true;
            }
        });

        // The box is removed from both the frame and mViews, so getRectList and toErase no longer
        // count it.
        rectView.findViewById(R.id.tv_delete).setOnClickListener(v -> {
            fl_frame.removeView(rectView);
            mViews.remove(rectView);
        });

        mViews.add(rectView);
        fl_frame.addView(rectView);
    }

    /**
     * 选框换算成视频画面上的区域
     */
    private List<Rect> getRectList() {
        Rect area = getFrameArea();
        // One ratio serves both axes because the area keeps the video's aspect ratio. E.g. a 1920
        // px video shown 1080 wide gives 1.778, and a 270×150 box at (100, 396) in an area
        // starting at (0, 296) maps to (177, 177, 657, 444) after truncation.
        float ratio = (float) videoInfo[1] / area.width();
        List<Rect> rects = new ArrayList<>();
        for (View v : mViews) {
            int left = (int) ((v.getX() - area.left) * ratio);
            int top = (int) ((v.getY() - area.top) * ratio);
            // The width comes from the layout params rather than the measured width, so a box that
            // was just resized counts at its new size.
            int right = (int) ((v.getX() + v.getLayoutParams().width - area.left) * ratio);
            int bottom = (int) ((v.getY() + v.getLayoutParams().height - area.top) * ratio);
            rects.add(new Rect(left, top, right, bottom));
        }
        return rects;
    }

    /**
     * 去除水印: 至少要有一个选框, 有存储权限后保存
     */
    public void toErase(View view) {
        // Without boxes there is nothing to cover, so no permission is asked for.
        if (mViews.isEmpty()) {
            Toast.makeText(VideoEraseActivity.this, "请点击画面添加选择框", Toast.LENGTH_SHORT).show();
            return;
        }
        // Below Android 6.0, storage permissions are granted at install, so saving starts
        // directly; otherwise VideoEraseStoragePermissionResult receives the outcome.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//6.0以上版本
            EasyPermission.build()
                    .setContext(VideoEraseActivity.this)
                    .mRequestCode(REQUEST_CODE_STORAGE)
                    .mPerms(
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                    .mAlertInfo(new PermissionAlertInfo(getString(R.string.permission_title), getString(R.string.head_permission_desc_save)))
                    .mResult(new VideoEraseStoragePermissionResult(VideoEraseActivity.this))
                    .requestPermission();
        } else {
            saveFile();
        }
    }

    final void saveFile() {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);//水平显示
        mProgressDialog.setMax(100);
        mProgressDialog.setCancelable(false);//不能取消
        mProgressDialog.setCanceledOnTouchOutside(false);//点外不能取消
        mProgressDialog.setTitle("正在处理");
        mProgressDialog.setProgress(0);//设置初始化进度
        mProgressDialog.show();

        // Built from the boxes as they stand at this moment, in video pixel coordinates.
        String filter = VideoUtils.createDeLogoFilter(getRectList(), videoInfo);
        String medioADir = getExternalFilesDir(null).getAbsolutePath() + "/EpMedia/";//生成的视频存放的文件夹
        File file = new File(medioADir);
        if (!file.exists()) {
            file.mkdirs();
        }
        // The millisecond timestamp gives each run its own output name: the count followed by
        // out.mp4.
        final String path = medioADir + System.currentTimeMillis() + "out.mp4";
        // 参数逐个传入: 路径中可以有空格
        String[] cmd = {"ffmpeg", "-i", videoPath, "-filter_complex", filter, "-map", "[v]", "-map", "0:a?", "-acodec", "copy", "-preset", "superfast", path};
        // videoInfo[3] is in milliseconds, and 1000L makes the product a long. Int arithmetic
        // would overflow for long videos: 3,000,000 ms (50 minutes) times 1000 is beyond the int
        // range.
        FFmpegCmd.exec(cmd, videoInfo[3] * 1000L, new OnEditorListener() {
            @Override
            public void onSuccess() {
                // Work that touches the dialog and starts the task is posted to the main thread.
                VideoEraseActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressDialog.setMessage("保存到相册中,请稍后..");
                        // run() copies the file into the album; OnPostExecute then closes the
                        // dialog and shows the tip.
                        new CallbackAsyncTask() {
                            @Override
                            public void run() {
                                SaveUtils.saveVideoToAlbum(VideoEraseActivity.this, path);
                            }

                            @Override
                            public void OnPostExecute() {
                                // A failing dismiss, e.g. when the window is already gone, is
                                // caught so that the tip still appears.
                                try {
                                    mProgressDialog.dismiss();//隐藏布局
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                                showTipsDialog();
                            }
                        }.execute();
                    }
                });
            }

            @Override
            public void onFailure() {
                VideoEraseActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On failure the user gets a toast and nothing is copied to the album.
                        Toast.makeText(VideoEraseActivity.this, "编辑失败", Toast.LENGTH_SHORT).show();
                        mProgressDialog.dismiss();//隐藏布局
                    }
                });
            }

            @Override
            public void onProgress(float progress) {
                // A progress of 0.42 becomes 42 against the dialog's maximum of 100.
                mProgressDialog.setProgress((int) (progress * 100));//设置进度
            }
        });
    }

    private void showTipsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(VideoEraseActivity.this);
        builder.setTitle("提示");
        builder.setMessage("视频去水印完成，已保存到手机相册");
        // The empty listener means the button only closes the dialog.
        builder.setNegativeButton("知道了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_top:
                // The top bar works as a back button.
                finish();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result so EasyPermission can report the outcome to the
        // VideoEraseStoragePermissionResult set in toErase.
        EasyPermissionHelper.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
}
