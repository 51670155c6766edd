/*
 * Shows a list of live items in a two-column grid and saves the selected ones to the phone album.
 * setImages must run before initData, because the adapter is built from the stored list. The save
 * button leads through doVipLogic (login and VIP checks), then doRequestPermission (storage write
 * access), then saveLive. saveLive downloads each selected path, updates a progress dialog and
 * saves each finished file. selectImages and the two batch counters are the state these steps
 * share, and showTipsDialog reads the counters to report how many downloads succeeded and how many
 * failed.
 */
package com.ls2021.androidqushuiyin.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.ls2021.androidqushuiyin.R;
import com.ls2021.androidqushuiyin.ZZApplication;
import com.ls2021.androidqushuiyin.activity.LoginMainActivity;
import com.ls2021.androidqushuiyin.activity.VipPayActivity;
import com.ls2021.androidqushuiyin.adapter.LiveResultAdapter;
import com.ls2021.androidqushuiyin.util.SaveUtils;
import com.ls2021.androidqushuiyin.util.SharedPreferencesSettings;
import com.ls2021.androidqushuiyin.util.entity.LiveItem;
import com.ls2021.androidqushuiyin.util.log.Logger;
import com.ls2021.androidqushuiyin.util.network.download.DownLoadCallback;
import com.ls2021.androidqushuiyin.util.network.download.DownloadManager;
import com.ls2021.androidqushuiyin.widgets.MyPaddingDecoration;
import com.ls2021.androidqushuiyin.widgets.RecyclerViewNoBugGridLayoutManager;
import com.zyq.easypermission.EasyPermission;
import com.zyq.easypermission.EasyPermissionResult;
import com.zyq.easypermission.bean.PermissionAlertInfo;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

import java.util.ArrayList;
import java.util.List;

public class LiveResultFragment extends BaseAsyncLazyFragment implements View.OnClickListener, LiveResultAdapter.OnSelectListener {
    /**
     * Grid view found in initView and filled with the adapter in initData.
     */
    private RecyclerView rv_images;
    /**
     * The same list object is handed to the adapter, so toggling an item here changes what the
     * adapter draws.
     */
    private List<LiveItem> images;
    /**
     * Paths to download on save. setImages rebuilds it from the items' selected flags, and
     * onSelect swaps it for the adapter's list.
     */
    private List<String> selectImages = new ArrayList<>();
    private Button btn_save;
    private SharedPreferencesSettings sps;
    /**
     * Created anew for each saveLive batch; the download callbacks and showTipsDialog reach it
     * only inside try blocks.
     */
    private ProgressDialog mProgressDialog;


    /**
     * Keeps only the live paths of items already flagged as selected, so items chosen before the
     * fragment opens are saved without being tapped again.
     */
    public void setImages(List<LiveItem> images) {
        selectImages.clear();
        for (int i = 0; i < images.size(); i++) {
            if (images.get(i).isSelected()) {
                selectImages.add(images.get(i).getLivePath());
            }
        }
        this.images = images;
    }


    @Override
    protected void initView() {
        rv_images = findView(R.id.rv_lives);
        btn_save = findView(R.id.btn_save);
        btn_save.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        sps = new SharedPreferencesSettings(getActivity());
        // Needs images to be set already; this fragment is passed as the OnSelectListener that
        // feeds selectImages.
        LiveResultAdapter adapter = new LiveResultAdapter(images,this);
        RecyclerViewNoBugGridLayoutManager manager = new RecyclerViewNoBugGridLayoutManager(mContext, 2);
        rv_images.setLayoutManager(manager);
        rv_images.addItemDecoration(new MyPaddingDecoration(mContext, 1));
        rv_images.setAdapter(adapter);
        adapter.setOnItemClickListener(new LiveResultAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Flips only the item's flag and redraws that one cell; selectImages itself is
                // changed only through onSelect or setImages.
                LiveItem item = images.get(position);
                item.setSelected(!item.isSelected());
                adapter.notifyItemChanged(position);
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_live_result;
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_save) {
            // getActivity() serves as the dialog context for the VIP prompt.
            doVipLogic(getActivity());
        }
    }

    @Override
    public void onSelect(List<String> selectImages) {
        // Stores the adapter's list reference as it is, with no copy, so later changes the adapter
        // makes to it show up here.
        this.selectImages = selectImages;
    }

    /**
     * Checks run in a fixed order: missing login data goes to the login screen and stops, then the
     * VIP gate, then the permission request.
     */
    public void doVipLogic(Context context) {
        String tokenId = sps.getPreferenceValue("tokenid", "");
        String userPhone = sps.getPreferenceValue("userPhone", "");
        String vipState = sps.getPreferenceValue("vipState", "");
        if (TextUtils.isEmpty(tokenId) || TextUtils.isEmpty(userPhone)) {
            startActivity(new Intent(getActivity(), LoginMainActivity.class));
            return;
        }

        if (ZZApplication.isShowAd) {
            // An empty vipState is treated as "0", so only the exact value "1" counts as VIP; for
            // example, "" or "2" both bring up the dialog.
            if (!"1".equals(TextUtils.isEmpty(vipState) ? "0" : vipState)) {//不是VIP,就弹出对话框，去开通VIP
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("提示");
                builder.setMessage("开通会员解锁功能");
                builder.setCancelable(false);
                builder.setPositiveButton("去开通", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(context, VipPayActivity.class);
                        startActivity(intent);
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
            } else {//是VIP,直接申请权限并保存
                doRequestPermission();
            }
        } else {//不显示广告的时候，直接申请权限并保存
            doRequestPermission();
        }
    }

    public void doRequestPermission() {
        // From Android 6.0 on, WRITE_EXTERNAL_STORAGE must be granted at run time; below that it
        // is granted at install, so the else branch saves at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            EasyPermission.build().mRequestCode(1003).setContext(requireActivity())
                    .mPerms(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .mAlertInfo(new PermissionAlertInfo(getString(R.string.permission_tips),
                            getString(R.string.head_permission_desc_save))).mResult(new EasyPermissionResult() {
                @Override
                public void onPermissionsAccess(int requestCode) {
                    super.onPermissionsAccess(requestCode);
                    // The empty check runs only after the grant, so a user with nothing selected
                    // still sees the permission prompt first.
                    if (selectImages.isEmpty()) {
                        Toast.makeText(mContext, "请选择您要保存的动图", Toast.LENGTH_SHORT).show();
                    } else {
                        saveLive(selectImages);
                    }
                }

                @Override
                public void onPermissionsDismiss(int requestCode, List<String> permissions) {
                    // A refused permission does nothing beyond the library's default handling, and
                    // nothing is saved.
                    super.onPermissionsDismiss(requestCode, permissions);
                }
            }).requestPermission();
        } else {
            if (!selectImages.isEmpty()) {
                saveLive(selectImages);
            } else {
                Toast.makeText(mContext, "请选择您要保存的动图", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void saveLive(List<String> selectImages) {
        // Counters are reset for each batch so that finishing is detected against this batch's
        // size alone.
        downloadImageBatchCount = 0;
        downloadFailCount = 0;
        try {
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setTitle("提示");
            mProgressDialog.setMessage("下载中, 请稍后...");
            // 进度条展示形式
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // 设置是否点击空白不能消失
            mProgressDialog.setCancelable(false);
            // 设置进度条的最大值
            mProgressDialog.setMax(selectImages.size());
            // 设置当前的默认进度值
            mProgressDialog.setProgress(downloadImageBatchCount);
            //显示进度dialog
            mProgressDialog.show();
            // 关闭不确定模式
            mProgressDialog.setIndeterminate(false);
        } catch (Exception e) {
            // If the dialog cannot be built or shown, the error is only printed and the downloads
            // still start.
            e.printStackTrace();
        }
        DownloadManager manager = DownloadManager.getInstance(getActivity());
        for (String value : selectImages) {
            // A new callback is set before each addHandler call so that every download reports
            // back to these shared counters.
            manager.setDownLoadCallback(new DownLoadCallback() {
                @Override
                public void onLoading(String msg, int bytesWritten, int totalSize) {
                    super.onLoading(msg, bytesWritten, totalSize);
                    Logger.e("xxx", "bytesWritten/totalSize=" + bytesWritten + "/" + totalSize);
                }

                @Override
                public void onSuccess(String msg, String fileName) {
                    super.onSuccess(msg, fileName);
                    // Successes and failures both raise the batch count, so the last callback to
                    // arrive ends the batch whatever its result.
                    downloadImageBatchCount++;
                    try {
                        // 设置当前的进度值
                        mProgressDialog.setProgress(downloadImageBatchCount);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Logger.e("xxx", "onSuccess=" + msg + "/" + fileName);
                    // Each downloaded file is saved to the album as soon as it arrives, not at the
                    // end of the batch.
                    SaveUtils.saveVideoToAlbum(getActivity(), fileName);
                    // Example: with 3 paths, the third callback makes the count 3, equal to the
                    // size, and opens the summary dialog.
                    if (downloadImageBatchCount == selectImages.size()) {
                        showTipsDialog();
                    }
                }

                @Override
                public void onFailure(String msg, String e) {
                    super.onFailure(msg, e);
                    Logger.e("xxx", "onFailure=" + msg + "/" + e);
                    downloadImageBatchCount++;
                    downloadFailCount++;
                    try {
                        // 设置当前的进度值
                        mProgressDialog.setProgress(downloadImageBatchCount);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    if (downloadImageBatchCount == selectImages.size()) {
                        showTipsDialog();
                    }
                }
            });
            // TextUtils.isEmpty is true for null as well, so a null path is passed on as an empty
            // string.
            manager.addHandler(TextUtils.isEmpty(value) ? "" : value);
        }

    }

    int downloadCount = 0;
    /**
     * Callbacks done in the current batch, whether they succeeded or failed.
     */
    int downloadImageBatchCount = 0;
    /**
     * Failed downloads in the current batch.
     */
    int downloadFailCount = 0;

    private void showTipsDialog() {
        try {
            mProgressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("提示");
        // Saved count is total minus failures; for example, 3 done with 1 failure shows 2 saved
        // and 1 failed.
        builder.setMessage(downloadFailCount == 0 ? "动图下载完成，已保存到手机相册"
                : (downloadImageBatchCount - downloadFailCount) + "个动图已保存到手机相册，" + downloadFailCount + "个下载失败");
        builder.setNegativeButton("知道了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // Stops any video the player library is still playing once the view is gone; errors
            // are printed and ignored.
            JCVideoPlayerStandard.releaseAllVideos();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Released again when the fragment itself is destroyed, in case no view teardown came
            // first.
            JCVideoPlayerStandard.releaseAllVideos();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
