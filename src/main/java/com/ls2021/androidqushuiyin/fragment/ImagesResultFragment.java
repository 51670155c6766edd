/*
 * Shows extracted images in a two-column grid, lets the user pick some, and saves the picked ones
 * to the phone's album. setImages seeds the list of picked paths, and the adapter later replaces
 * it through onSelect. A tap on the save button runs a gate: first login, then membership, then
 * the storage permission check. Only then does downloadImageBatch queue every picked URL on the
 * shared DownloadManager, counting each result until all have reported. It then shows one summary
 * dialog. The progress dialog and the counters are fields shared by the download methods and
 * showTipsDialog.
 */
package com.ls2021.androidqushuiyin.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.ls2021.androidqushuiyin.R;
import com.ls2021.androidqushuiyin.ZZApplication;
import com.ls2021.androidqushuiyin.activity.LoginMainActivity;
import com.ls2021.androidqushuiyin.activity.VipPayActivity;
import com.ls2021.androidqushuiyin.adapter.ImagesResultAdapter;
import com.ls2021.androidqushuiyin.util.SaveUtils;
import com.ls2021.androidqushuiyin.util.SharedPreferencesSettings;
import com.ls2021.androidqushuiyin.util.TimeUtils;
import com.ls2021.androidqushuiyin.util.entity.ImageItem;
import com.ls2021.androidqushuiyin.util.log.Logger;
import com.ls2021.androidqushuiyin.util.network.download.DownLoadCallback;
import com.ls2021.androidqushuiyin.util.network.download.DownloadManager;
import com.ls2021.androidqushuiyin.widgets.MyPaddingDecoration;
import com.ls2021.androidqushuiyin.widgets.RecyclerViewNoBugGridLayoutManager;
import com.zyq.easypermission.EasyPermission;
import com.zyq.easypermission.EasyPermissionResult;
import com.zyq.easypermission.bean.PermissionAlertInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ImagesResultFragment extends BaseAsyncLazyFragment implements View.OnClickListener, ImagesResultAdapter.OnSelectListener {

    private RecyclerView rv_images;
    /**
     * Backing list for the adapter; it must be set through setImages before initData runs, because
     * the adapter is built from it there.
     */
    private List<ImageItem> images;

    private Button btn_save;

    private ImagesResultAdapter adapter;


    /**
     * Paths the user has picked for saving. It starts as this fragment's own list and is swapped
     * for the adapter's list on each onSelect.
     */
    private List<String> selectImages = new ArrayList<>();


    /**
     * Rebuilds the picked paths from items already flagged as selected, so a preset selection can
     * be saved without any taps. For example, three items where only the second is selected leave
     * one path in the list.
     */
    public void setImages(List<ImageItem> images) {
        selectImages.clear();
        for (int i = 0; i < images.size(); i++) {
            if (images.get(i).isSelected()) {
                selectImages.add(images.get(i).getImagePath());
            }
        }
        this.images = images;
    }


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_images_result;
    }

    @Override
    protected void initView() {
        rv_images = findView(R.id.rv_images);
        btn_save = findView(R.id.btn_save);
        btn_save.setOnClickListener(this);

    }


    /**
     * Read-only source of the login and membership values that doVipLogic checks.
     */
    private SharedPreferencesSettings sps;

    @Override
    protected void initData() {
        sps = new SharedPreferencesSettings(getActivity());
        adapter = new ImagesResultAdapter(images, this);
        RecyclerViewNoBugGridLayoutManager manager = new RecyclerViewNoBugGridLayoutManager(mContext, 2);
        rv_images.setLayoutManager(manager);
        rv_images.addItemDecoration(new MyPaddingDecoration(mContext, 1));
        rv_images.setAdapter(adapter);
        // A tap flips the item's flag and redraws only that cell, so the rest of the grid keeps
        // its state.
        adapter.setOnItemClickListener(new ImagesResultAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                ImageItem imageItem = images.get(position);
                imageItem.setSelected(!imageItem.isSelected());
                adapter.notifyItemChanged(position);
            }
        });

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_save) {
            //点击保存图片
            doVipLogic(getActivity());
        }
    }


    /**
     * Gate before saving. Without both a token and a phone number the login screen opens and
     * nothing is saved. When the application flag isShowAd is on, only a vipState of "1" passes,
     * and any other value brings up the membership prompt. When the flag is off, every logged-in
     * user goes straight to the permission step.
     */
    public void doVipLogic(Context context) {
        String tokenid = sps.getPreferenceValue("tokenid", "");
        String userphone = sps.getPreferenceValue("userPhone", "");
        String vipState = sps.getPreferenceValue("vipState", "");//0普通  1vip
        if (TextUtils.isEmpty(tokenid) || TextUtils.isEmpty(userphone)) {
            startActivity(new Intent(getActivity(), LoginMainActivity.class));
            return;
        }
        if (ZZApplication.isShowAd) {
            // A missing state is treated as "0", the ordinary user, so it gets the prompt.
            if (TextUtils.isEmpty(vipState)) vipState = "0";
            if (!"1".equals(vipState)) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                dialog.setTitle("提示");
                dialog.setMessage("开通会员解锁功能");

                // The prompt cannot be dismissed by tapping outside it, so the user must choose
                // one of its buttons.
                dialog.setCancelable(false);
                dialog.setPositiveButton("去开通", new DialogInterface.OnClickListener() {


                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Intent intent = new Intent(context, VipPayActivity.class);
                        startActivity(intent);
                        dialog.dismiss();
                    }
                });
                // Cancel only closes the dialog; no save is attempted.
                dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {


                    }
                });
                dialog.show();
            } else {
                doRequestPermission();
            }
        } else {
            doRequestPermission();

        }
    }


    /**
     * Keeps the adapter's list itself rather than a copy, so later changes the adapter makes to
     * that list are seen here.
     */
    @Override
    public void onSelect(List<String> selectImages) {
        this.selectImages = selectImages;
    }


    /**
     * Picks the permission path by API level. From API 33 on, no storage permission is requested
     * before saving. From API 23 to 32, WRITE_EXTERNAL_STORAGE is requested at runtime with code
     * 1003. Below 23 it is granted at install time. Each path shows a toast instead of downloading
     * when nothing is picked.
     */
    public void doRequestPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!selectImages.isEmpty()) {
                downloadImageBatch(selectImages);
            } else {
                Toast.makeText(mContext, "请选择您要保存的图片", Toast.LENGTH_SHORT).show();
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            EasyPermission.build().mRequestCode(1003).setContext(requireActivity())
                    .mPerms(Manifest.permission.WRITE_EXTERNAL_STORAGE).mAlertInfo(new PermissionAlertInfo(getString(R.string.permission_tips), getString(R.string.head_permission_desc_save)))
                    .mResult(new EasyPermissionResult() {
                        @Override
                        public void onPermissionsAccess(int requestCode) {
                            super.onPermissionsAccess(requestCode);
                            // The selection is read when the grant arrives, so picks made while
                            // the permission dialog was open are included.
                            if (!selectImages.isEmpty()) {
                                downloadImageBatch(selectImages);
                            } else {
                                Toast.makeText(mContext, "请选择您要保存的图片", Toast.LENGTH_SHORT).show();
                            }

                        }

                        // A refusal ends the flow silently, with no download and no toast.
                        @Override
                        public void onPermissionsDismiss(int requestCode, @NonNull List<String> permissions) {
                            super.onPermissionsDismiss(requestCode, permissions);

                        }

                    }).requestPermission();
        } else {
            if (!selectImages.isEmpty()) {
                downloadImageBatch(selectImages);
            } else {
                Toast.makeText(mContext, "请选择您要保存的图片", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Loads each URL as a bitmap through Glide and writes it into Pictures/copyWritingPicture.
     * Each load finishes on its own callback, so the files can be written in any order.
     */
    private void saveImage(List<String> imgurls) {


        for (int i = 0; i < imgurls.size(); i++) {
            final int finalI = i;
            Glide.with(this).asBitmap().load(imgurls.get(i)).into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {

                    try {
                        // The folder is created on first use; mkdirs also creates any missing
                        // parent folders.
                        File appDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "copyWritingPicture");
                        if (!appDir.exists()) {
                            appDir.mkdirs();
                        }

                        // Index plus a random digit from 0 to 9 keeps names apart when several
                        // images share one time stamp. For example, item 2 might give
                        // image_<time>_2_7.png.
                        String timeStr = TimeUtils.getCurrTime_sss() + "_" + finalI + "_" + (new Random().nextInt(10));
                        String fileName = "image_" + timeStr + ".png";
                        File file = new File(appDir, fileName);
                        FileOutputStream fo = new FileOutputStream(file);
                        resource.compress(Bitmap.CompressFormat.JPEG, 100, fo);
                        fo.flush();
                        fo.close();

                        // Asks the media scanner to index the new file so it shows up in gallery
                        // apps.
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        Uri uri = Uri.fromFile(file);
                        intent.setData(uri);
                        mContext.sendBroadcast(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    super.onLoadFailed(errorDrawable);
                }
            });
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, "保存成功", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears whichever list onSelect last supplied, which may be the adapter's own list.
        selectImages.clear();
    }



    /**
     * Position in selectList that downloadImage is fetching now.
     */
    int currentIndex = 0;

    private ProgressDialog mProgressDialog;
    /**
     * Downloads one URL at a time. The next URL is queued only from onSuccess. With three URLs,
     * index 0 starts, each success moves the index on, and the success at index 2 makes it 3,
     * which is past the last index, so the summary is shown. onFailure only logs, so the chain
     * stops at a failed item.
     */
    public void downloadImage(List<String> selectList) {
        currentIndex = 0;

        // A failure to build or show the progress dialog is logged, and the download still starts.
        try {
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setTitle("提示");
            mProgressDialog.setMessage("下载中, 请稍后...");
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMax(selectList.size());
            mProgressDialog.setProgress(currentIndex + 1);
            mProgressDialog.show();
            mProgressDialog.setIndeterminate(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        DownloadManager instance = DownloadManager.getInstance(getActivity());
        instance.setDownLoadCallback(new DownLoadCallback() {
            @Override
            public void onLoading(String url, int curr, int total) {
                super.onLoading(url, curr, total);
                Logger.e("xxx", "bytesWritten/totalSize=" + curr + "/" + total);
            }

            @Override
            public void onSuccess(String url, String filePath) {
                super.onSuccess(url, filePath);
                Logger.e("xxx", "onSuccess=" + url + "/" + filePath);
                SaveUtils.saveImgFileToAlbum(getActivity(), filePath);
                currentIndex++;
                try {
                    mProgressDialog.setProgress(currentIndex + 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (currentIndex <= selectList.size() - 1) {
                    String url2 = selectList.get(currentIndex);
                    String nextDownloadUrl = "";
                    // A null or empty entry is passed to the manager as an empty string.
                    if (!TextUtils.isEmpty(url2)) {
                        nextDownloadUrl = url2;
                    }
                    instance.addHandler(nextDownloadUrl);
                } else {
                    showTipsDialog();

                }

            }

            @Override
            public void onFailure(String url, String e) {
                super.onFailure(url, e);
                Logger.e("xxx", "onFailure=" + url + "/" + e);
            }
        });

        // selectList must not be empty here; get(0) on an empty list throws.
        String url = selectList.get(currentIndex);
        String downloadUrl = "";
        if (!TextUtils.isEmpty(url)) {
            downloadUrl = url;
        }
        instance.addHandler(downloadUrl);
    }

    /**
     * downloadImageBatchCount counts finished downloads, whether they succeeded or failed;
     * downloadFailCount counts only the failures. Both are reset at the start of each batch.
     */
    int downloadImageBatchCount = 0;
    int downloadFailCount = 0;

    /**
     * Queues every picked URL at once rather than chaining them, then waits until the success and
     * failure callbacks together have reported once for each URL.
     */
    public void downloadImageBatch(List<String> selectList) {
        downloadImageBatchCount = 0;
        downloadFailCount = 0;

        try {
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setTitle("提示");
            mProgressDialog.setMessage("下载中, 请稍后...");
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMax(selectList.size());
            mProgressDialog.setProgress(downloadImageBatchCount);
            mProgressDialog.show();
            mProgressDialog.setIndeterminate(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        DownloadManager instance = DownloadManager.getInstance(getActivity());
        for (String url : selectList) {
            String downloadUrl = "";
            // Every callback made in this loop behaves the same way and reads the same counters
            // and list. So whichever one the manager holds counts each result toward the same
            // total.
            instance.setDownLoadCallback(new DownLoadCallback() {
                @Override
                public void onLoading(String url, int curr, int total) {
                    super.onLoading(url, curr, total);
                    Logger.e("xxx", "bytesWritten/totalSize=" + curr + "/" + total);
                }

                @Override
                public void onSuccess(String url, String filePath) {
                    super.onSuccess(url, filePath);
                    // Counting before the size check makes the last result, success or failure,
                    // the one that triggers the summary.
                    downloadImageBatchCount++;

                    try {
                        mProgressDialog.setProgress(downloadImageBatchCount);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Logger.e("xxx", "onSuccess=" + url + "/" + filePath);
                    SaveUtils.saveImgFileToAlbum(getActivity(), filePath);
                    // Five URLs with one failure reach a count of 5 after the fifth result, and
                    // the summary reports 4 saved and 1 failed.
                    if (downloadImageBatchCount == selectList.size()) {
                        showTipsDialog();
                    }
                }

                @Override
                public void onFailure(String url, String e) {
                    super.onFailure(url, e);
                    Logger.e("xxx", "onFailure=" + url + "/" + e);
                    downloadImageBatchCount++;
                    downloadFailCount++;
                    try {
                        mProgressDialog.setProgress(downloadImageBatchCount);
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                    if (downloadImageBatchCount == selectList.size()) {
                        showTipsDialog();
                    }
                }
            });
            if (!TextUtils.isEmpty(url)) {
                downloadUrl = url;
            }
            instance.addHandler(downloadUrl);

        }
    }

    /**
     * Closes the progress dialog, then reports the outcome. Saved images are the finished count
     * minus the failures, and the plain completion text is used when there were no failures.
     */
    private void showTipsDialog() {
        try {
            mProgressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("提示");
        builder.setMessage(downloadFailCount == 0 ? "图片下载完成，已保存到手机相册"
                : (downloadImageBatchCount - downloadFailCount) + "张图片已保存到手机相册，" + downloadFailCount + "张下载失败");
        builder.setNegativeButton("知道了", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Negative button clicked, do nothing
            }
        });
        builder.show();
    }
}
