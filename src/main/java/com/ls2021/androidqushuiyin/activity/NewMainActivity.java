/*
 * Hosts three tab fragments behind a row of radio buttons, and also runs an in-app update that
 * downloads an APK and hands it to the installer. onCreate fills a map keyed by tab index and adds
 * the first fragment. A checked button goes through onCheckedChanged to changeTab, which hides the
 * current fragment and shows the target, adding it first if needed. changeButtonStatus keeps the
 * buttons in sync without firing the listener again. For updates, showDialog leads to startUpdate,
 * which opens a progress dialog and starts a worker thread; that thread reports to ScrHandler with
 * codes 2 (file path), 5 (progress) and 4 (finished, install).
 */
package com.ls2021.androidqushuiyin.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ls2021.androidqushuiyin.R;
import com.ls2021.androidqushuiyin.ZZApplication;
import com.ls2021.androidqushuiyin.fragment.HomeNewFragment;
import com.ls2021.androidqushuiyin.fragment.MeDouDianFragment;
import com.ls2021.androidqushuiyin.fragment.ToolsFragment;
import com.ls2021.androidqushuiyin.util.MD5;
import com.ls2021.androidqushuiyin.util.ScreenUtil;
import com.ls2021.androidqushuiyin.util.SharedPreferencesSettings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class NewMainActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {

    private RadioButton rb_tab1,rb_tab2,rb_tab3;

    /**
     * Time of the last back press that showed the exit toast; it starts at 0, so the first press
     * always gets the toast.
     */
    private long mExitTime;
    /**
     * Tab indices double as keys into fragments and as cases in changeButtonStatus.
     */
    public final static int PAGE_TAB1 = 0;
    public final static int PAGE_TAB2 = 1;
    public final static int PAGE_TAB3 = 2;

    /**
     * Never assigned before onCreate, so the first screen is always PAGE_TAB1.
     */
    private int currentTab;

    private SharedPreferencesSettings sps;

    private HashMap<Integer, Fragment> fragments = new HashMap<>();

    private int fragmentContentId = R.id.container;

    private Dialog mDialog;

    private ScrHandler mHandler;

    private ProgressBar pro;

    private Dialog mProgress;
    /**
     * Download percentage written by the worker thread; MAX is reset to 100 by showProgress.
     */
    private int start;
    private int MAX;
    private String filePath;

    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {"android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_PHONE_STATE"
    };

    /**
     * Static, so it is shared across instances; the worker sets it true and it is cleared on a
     * download error or in startInstall.
     */
    public static boolean isLoading = false;
    /**
     * Subdirectory name, passed to getExternalFilesDir or appended to getFilesDir depending on
     * storage state.
     */
    private final static String downloadPath = "/apks";

    private String category = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of the saved state keeps the fragment manager from restoring old
        // fragments, so the fragments from the map below are always the ones shown.
        super.onCreate(null);
        setContentView(R.layout.activity_new_main);
        ZZApplication.getInstance().addActivity(this);
        ZZApplication.getInstance().startSdk();
        mHandler = new ScrHandler();
        sps = new SharedPreferencesSettings(this);
        // Null when the launching intent has no such extra; it is passed as-is to both fragments.
        category = getIntent().getStringExtra("category");

        fragments.put(PAGE_TAB1,HomeNewFragment.newInstance(category));
        fragments.put(PAGE_TAB2,ToolsFragment.newInstance(category));
        fragments.put(PAGE_TAB3,new MeDouDianFragment());

        rb_tab1 = (RadioButton) findViewById(R.id.rb_tab1);
        rb_tab1.setOnCheckedChangeListener(this);
        rb_tab2 = (RadioButton) findViewById(R.id.rb_tab2);
        rb_tab2.setOnCheckedChangeListener(this);
        rb_tab3 = (RadioButton) findViewById(R.id.rb_tab3);
        rb_tab3.setOnCheckedChangeListener(this);
        rb_tab1.setButtonDrawable(android.R.color.transparent);
        rb_tab2.setButtonDrawable(android.R.color.transparent);
        rb_tab3.setButtonDrawable(android.R.color.transparent);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Adds the tab-1 fragment; the changeTab call just below takes its same-id branch and only
        // updates button state, so this commit is the only transaction here.
        ft.add(fragmentContentId, fragments.get(currentTab));
        changeTab(currentTab);
        ft.commit();
        RadioButton rbs[] = new RadioButton[]{rb_tab1,rb_tab2,rb_tab3};
        for (int i = 0; i < 3; i++) {
            Drawable[] drawables = rbs[i].getCompoundDrawables();
            // Halves the top drawable's bounds, e.g. a 96x96 minimum size becomes 0,0,48,48; every
            // button needs a top compound drawable for index 1 to be non-null.
            Rect r = new Rect(0, 0, drawables[1].getMinimumWidth()*1/2, drawables[1].getMinimumHeight()*1/2);
            drawables[1].setBounds(r);
            rbs[i].setCompoundDrawables(null,drawables[1],null,null);
        }
        // Checking the button fires onCheckedChanged, which plays the animation and calls
        // changeTab with the same tab, which only refreshes the check state.
        if (currentTab == PAGE_TAB1) {
            ((RadioButton)findViewById(R.id.rb_tab1)).setChecked(true);
        }else if (currentTab == PAGE_TAB2){
            ((RadioButton)findViewById(R.id.rb_tab2)).setChecked(true);
        } else if (currentTab == PAGE_TAB3){
            ((RadioButton)findViewById(R.id.rb_tab3)).setChecked(true);
        }
    }

    public void showTabbar() {
        findViewById(R.id.group).setVisibility(View.VISIBLE);
    }

    public void hideTabbar() {
        findViewById(R.id.group).setVisibility(View.GONE);
    }

    /**
     * Same-id calls only reset the button's checked state; a different id hides the old fragment,
     * shows the new one and records it as current.
     */
    private void changeTab(int id) {
        if (currentTab == id) {
            changeButtonStatus(currentTab, false);
            currentTab = id;
            changeButtonStatus(currentTab, true);
        } else {
            Fragment targetFrag = fragments.get(id);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // Fragments are added on first visit only, so later switches just hide and show them
            // and keep their view state.
            if (!targetFrag.isAdded()) {
                ft.add(fragmentContentId, targetFrag);
            }
            ft.hide(fragments.get(currentTab));
            ft.show(fragments.get(id));
            changeButtonStatus(currentTab, false);
            currentTab = id;
            changeButtonStatus(currentTab, true);
            if (!isFinishing()) {
                // Allowing state loss avoids the exception a normal commit throws after
                // onSaveInstanceState; nothing is committed once the activity is finishing.
                ft.commitAllowingStateLoss();
            }
        }
    }

    /**
     * Any id outside the three tabs falls back to rb_tab1.
     */
    private void changeButtonStatus(int id, boolean status) {
        RadioButton target = rb_tab1;
        switch (id) {
            case PAGE_TAB1:
                target = rb_tab1;
                break;
            case PAGE_TAB2:
                target = rb_tab2;
                break;
            case PAGE_TAB3:
                target = rb_tab3;
                break;
        }
        // Removing the listener first stops setChecked from calling onCheckedChanged and so
        // changeTab again.
        target.setOnCheckedChangeListener(null);
        target.setChecked(status);
        target.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.small_big_scale);
        buttonView.startAnimation(anim);
        switch (buttonView.getId()) {
            case R.id.rb_tab1:
                changeTab(PAGE_TAB1);
                break;
            case R.id.rb_tab2:
                changeTab(PAGE_TAB2);
                break;
            case R.id.rb_tab3:
                changeTab(PAGE_TAB3);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        doUpdateVersion();
        // Empty strings are the defaults, so a missing key counts the same as a blank value in the
        // check below.
        String tokenid = sps.getPreferenceValue("tokenid", "");
        String phone = sps.getPreferenceValue("userPhone", "");

        if (!TextUtils.isEmpty(tokenid) && !TextUtils.isEmpty(phone)) {
            doTokenLogin();
        }
    }

    public void doUpdateVersion() {
    }

    /**
     * Returns the integer versionCode as text, or "1.0" if the package lookup fails.
     */
    public String getVersionCode(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String versionCode = "1.0";
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode + "";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Unlike getVersionCode, a failed lookup is thrown to the caller.
     */
    private String getVersionName() throws Exception {
        PackageManager packageManager = getPackageManager();
        PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
        return packageInfo.versionName;
    }

    public void doTokenLogin() {
        String tokenid = sps.getPreferenceValue("tokenid", "");
        String phone = sps.getPreferenceValue("userPhone", "");

        if (!TextUtils.isEmpty(tokenid) && !TextUtils.isEmpty(phone)) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Double press to exit: a press at t=10000 shows the toast and stores the time; a
            // press at t=11500 is within 2000 ms, so every registered activity is finished.
            if ((System.currentTimeMillis() - mExitTime) > 2000) {
                Toast.makeText(this, getString(R.string.quit_again), Toast.LENGTH_SHORT).show();
                mExitTime = System.currentTimeMillis();
            } else {
                ZZApplication.getInstance().finishAll();
            }
            // Consuming the back key keeps the default handling from finishing only this activity.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * showDialog reads version and notice for its text; startUpdate reads versionStr and apkUrl.
     */
    private String notice,version,apkUrl;
    private String versionStr;
    private String versionCode;
    /**
     * When true the dialog has only the confirm button, so the user cannot skip the update.
     */
    private boolean updateModel = false;
    private void showDialog() {
        // The dialog is built once and reused, so its title, text and button setup stay as they
        // were on the first call.
        if (mDialog == null) {
            //用一个自定义style的对话框
            mDialog = new Dialog(this, R.style.dialog_default_style);
            //绑定界面
            View view = LayoutInflater.from(this).inflate(R.layout.customview_popconfirmview_uikit, null);

            mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(this.getResources().getColor(R.color.transparent)));
            mDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Window features must be requested before setContentView, which is why this comes
            // first.
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mDialog.setContentView(view);
            mDialog.getWindow().setWindowAnimations(R.style.AppBaseTheme);//设置窗口弹出动画
            WindowManager.LayoutParams lp = mDialog.getWindow().getAttributes();
            mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // The dialog can only be closed through its own buttons, not with back or an outside
            // tap.
            mDialog.setCancelable(false);
            mDialog.setCanceledOnTouchOutside(false);

            LinearLayout layout = (LinearLayout) mDialog.findViewById(R.id.ll_layout);
            ViewGroup.LayoutParams linearParams = layout.getLayoutParams();
            // ScreenUtil must be initialised with this context before getDialogWidth is read.
            ScreenUtil.init(this);
            linearParams.width = ScreenUtil.getDialogWidth();
            layout.setLayoutParams(linearParams);

            ((TextView) mDialog.findViewById(R.id.title)).setText(getString(R.string.update_title) + version);
            ((TextView) mDialog.findViewById(R.id.content)).setText(notice);

            if (updateModel) {
                ((TextView) mDialog.findViewById(R.id.yes)).setText(getString(R.string.update_ok));
                mDialog.findViewById(R.id.yes).setOnClickListener(new android.view.View.OnClickListener() {
                    public void onClick(View v) {
                        // The download starts before dismissal, so the progress dialog is shown
                        // while this one is still up.
                        startUpdate();
                        mDialog.dismiss();
                    }
                });
                mDialog.findViewById(R.id.cancel).setVisibility(View.GONE);
            } else {
                ((TextView) mDialog.findViewById(R.id.yes)).setText(getString(R.string.update_ok));
                ((TextView) mDialog.findViewById(R.id.cancel)).setText(getString(R.string.update_cancel));
                mDialog.findViewById(R.id.yes).setOnClickListener(new android.view.View.OnClickListener() {
                    public void onClick(View v) {
                        startUpdate();
                        mDialog.dismiss();
                    }
                });
                mDialog.findViewById(R.id.cancel).setVisibility(View.VISIBLE);
                mDialog.findViewById(R.id.cancel).setOnClickListener(new android.view.View.OnClickListener() {
                    public void onClick(View v) {
                        mDialog.dismiss();
                    }
                });
            }
        }
        mDialog.show();
    }

    /**
     * The progress dialog is created first so pro exists before the worker posts its first code-5
     * message.
     */
    private void startUpdate() {
        showProgress();
        downloadApk(this, getString(R.string.app_name), versionStr, apkUrl);
    }

    /**
     * Only exceptions thrown while starting the thread land here; errors during the download are
     * caught inside the thread.
     */
    private void downloadApk(final Context context, final String name, final String versionCode, final String downloadUrl) {
        try {
            downloadFile(name, versionCode, downloadUrl);
        } catch (Exception e) {
            isLoading = false;
        }
    }

    /**
     * Builds a new progress dialog on every call and resets the bar to 0 of 100.
     */
    private void showProgress() {
        start = 0;
        MAX = 100;

        View view = LayoutInflater.from(this).inflate(R.layout.dialog_update_version, null);

        mProgress = new Dialog(this, R.style.dialog_default_style);
        mProgress.getWindow().setBackgroundDrawable(new ColorDrawable(this.getResources().getColor(R.color.transparent)));
        mProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mProgress.setContentView(view);
        mProgress.getWindow().setWindowAnimations(R.style.AppBaseTheme);
        WindowManager.LayoutParams lp = mProgress.getWindow().getAttributes();
        mProgress.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        LinearLayout layout = (LinearLayout) mProgress.findViewById(R.id.ll_layout);
        ViewGroup.LayoutParams linearParams = layout.getLayoutParams();
        ScreenUtil.init(this);
        linearParams.width = ScreenUtil.getDialogWidth();
        layout.setLayoutParams(linearParams);

        mProgress.setCancelable(false);
        mProgress.setCanceledOnTouchOutside(false);
        pro = (ProgressBar) mProgress.findViewById(R.id.progressBar_download);
        pro.setMax(MAX);
        pro.setProgress(start);
        mProgress.show();
    }

    /**
     * Created in onCreate on the main thread, so queued messages are handled on the main looper;
     * dispatchMessage calls run on the caller's thread.
     */
    private class ScrHandler extends Handler {
        @Override
        public void handleMessage(final Message msg) {
            // Code 1 is checked on its own, outside the else-if chain below; runOnUiThread makes
            // showDialog run on the main thread even when dispatched from a worker.
            if (msg.what == 1) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showDialog();
                    }
                });
            }
            // Code 2 only records where the APK will be written.
            if (msg.what == 2) {
                filePath = (String) msg.obj;
            } else if (4 == msg.what) {
                if (mProgress != null)
                    mProgress.dismiss();
                filePath = (String) msg.obj;
                startInstall();
            }  else if (5 == msg.what) {
                pro.setMax(msg.arg2);
                pro.setProgress(msg.arg1);
            }
        }
    }

    private void downloadFile(final String name, final String versionCode, final String downloadUrl) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    isLoading = true;
                    // The name comes from an MD5 of app name plus version, so the same version
                    // always maps to the same file, which is overwritten.
                    String filename = MD5.get((name + versionCode)) + ".apk";
                    String path = "";
                    // App-specific external storage is used when it is mounted, otherwise internal
                    // files storage.
                    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                        path = getExternalFilesDir(downloadPath).getAbsolutePath();
                    } else {
                        path = getFilesDir() + File.separator + downloadPath;
                    }

                    File file = new File(path);
                    if (!file.exists()) {
                        file.mkdirs();
                    }

                    File f = new File(path, filename);
                    // Returns false without error if the file already exists; the FileOutputStream
                    // below truncates it anyway.
                    f.createNewFile();

                    Message msg = mHandler.obtainMessage();
                    msg.obj = path + File.separator + filename;
                    msg.what = 2;
                    // dispatchMessage runs handleMessage right here on the worker thread instead
                    // of queuing it; code 2 only sets filePath.
                    mHandler.dispatchMessage(msg);

                    URL url = new URL(downloadUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.connect();
                    // Returns -1 when the server sends no length, and any total under 1024 bytes
                    // makes fileTotalInkb 0; the bar then stays at 0 until the download ends.
                    int fileTotal = conn.getContentLength();
                    int fileTotalInkb = fileTotal / 1024;
                    BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
                    FileOutputStream fos = new FileOutputStream(f);
                    BufferedOutputStream bos = new BufferedOutputStream(fos);
                    byte[] buffer = new byte[2 * 1024];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        bos.write(buffer, 0, len);
                        bos.flush();
                        // The cast applies to f.length() before the division. Example: 2621440
                        // bytes written of 5242880 gives 2560 KB of 5120 KB, so 2560*100/5120 =
                        // 50.
                        start = (int) f.length() / 1024;
                        start = fileTotalInkb > 0 ? start * 100 / fileTotalInkb : 0;
                        // Queued to the main thread, where code 5 updates the bar with arg1 as
                        // progress and MAX as its maximum.
                        mHandler.sendMessage(mHandler.obtainMessage(5, start, MAX, path + "/" + filename));
                    }
                    in.close();
                    bos.flush();
                    bos.close();
                    conn.disconnect();
                    // Completion is signalled once, after the last bytes are written and the file
                    // is closed; code 4 is dispatched directly, so its handler runs on this worker
                    // thread.
                    Message msg1 = mHandler.obtainMessage();
                    msg1.obj = path + "/" + filename;
                    msg1.what = 4;
                    mHandler.dispatchMessage(msg1);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any I/O or network failure ends the download by clearing the flag and
                    // closing the progress dialog, which cannot be cancelled otherwise.
                    isLoading = false;
                    if (mProgress != null)
                        mProgress.dismiss();
                }
            }
        }).start();
    }

    /**
     * On API 24+ a file URI given to another app throws FileUriExposedException, so a FileProvider
     * content URI with a read grant is used; the authority must match a declared provider.
     */
    private void startInstall() {
        isLoading = false;
        Intent i = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(this, "com.ls2021.commonmoduleproject.provider", new File(filePath));
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(new File(filePath));
            // NEW_TASK is added only on the older branch that passes a plain file URI.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // The APK MIME type is what routes this intent to the package installer.
        i.setDataAndType(uri, "application/vnd.android.package-archive");
        startActivity(i);
    }

}
