/*
 * Menu screen for the video tools, routing each tap through the same checks before opening a tool
 * screen. Every click first reads the stored login token and phone; if either is empty the user is
 * sent to LoginMainActivity instead of the tool. The cut, image watermark, text watermark, merge
 * and split routes add a VIP check while ZZApplication.isShowAd is true: only a stored vipState of
 * "1" opens the tool, and anything else shows a dialog that leads to VipPayActivity. Each route is
 * also gated by PreventDoubleClickUtil.noDoubleClick, and the back area simply finishes the
 * screen.
 */
package com.ls2021.androidqushuiyin.activity.video;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.ls2021.androidqushuiyin.R;
import com.ls2021.androidqushuiyin.ZZApplication;
import com.ls2021.androidqushuiyin.activity.LoginMainActivity;
import com.ls2021.androidqushuiyin.activity.VipPayActivity;
import com.ls2021.androidqushuiyin.activity.image.PicEraseBeforeActivity;
import com.ls2021.androidqushuiyin.util.PreventDoubleClickUtil;
import com.ls2021.androidqushuiyin.util.SharedPreferencesSettings;
import com.ls2021.androidqushuiyin.util.StatusBarCompat;

/**
 * This activity is itself the click listener for every view bound in onCreate, so all routing
 * happens by view id inside onClick.
 */
public class VideoMainActivity extends AppCompatActivity implements View.OnClickListener {

    private RelativeLayout rl_left_back;
    private TextView tv_base_title;
    private ImageView iv_left;
    /**
     * Each tool button is looked up once in onCreate and given this activity as its listener;
     * which screen it opens is decided only by its id in onClick.
     */
    private Button bt_rotation, bt_cut, bt_reverse, bt_add_img_watermaker, bt_add_txt_watermaker, bt_add_time_watermaker, bt_speed, bt_music, bt_cover, bt_common, bt_split, bt_md5;
    /**
     * Preference store queried on every click for tokenid, userPhone and vipState, so the checks
     * use whatever is stored at the moment of the tap rather than a value cached when the screen
     * was created.
     */
    private SharedPreferencesSettings sps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_main);
        ZZApplication.getInstance().addActivity(VideoMainActivity.this);
        // Tints the status bar with the title background color so it blends with this screen's
        // header.
        StatusBarCompat.setStatusBarColor(VideoMainActivity.this, getResources().getColor(R.color.de_title_bg));
        // Must be created before any listener is attached, because onClick dereferences sps on its
        // very first line for every view.
        sps = new SharedPreferencesSettings(VideoMainActivity.this);
        // The back area is the only non-tool view bound here; its case in onClick just finishes
        // the activity.
        rl_left_back = (RelativeLayout) findViewById(R.id.rl_left_back);
        rl_left_back.setOnClickListener(this);
        // findViewById returns null for an id missing from activity_video_main, so each
        // setOnClickListener call below relies on the layout containing that button.
        bt_rotation = (Button) findViewById(R.id.bt_rotation);
        bt_rotation.setOnClickListener(this);
        bt_cut = (Button) findViewById(R.id.bt_cut);
        bt_cut.setOnClickListener(this);
        bt_reverse = (Button) findViewById(R.id.bt_reverse);
        bt_reverse.setOnClickListener(this);
        bt_add_img_watermaker = (Button) findViewById(R.id.bt_add_img_watermaker);
        bt_add_img_watermaker.setOnClickListener(this);
        bt_add_txt_watermaker = (Button) findViewById(R.id.bt_add_txt_watermaker);
        bt_add_txt_watermaker.setOnClickListener(this);
        bt_add_time_watermaker = (Button) findViewById(R.id.bt_add_time_watermaker);
        bt_add_time_watermaker.setOnClickListener(this);
        bt_speed = (Button) findViewById(R.id.bt_speed);
        bt_speed.setOnClickListener(this);
        bt_music = (Button) findViewById(R.id.bt_music);
        bt_music.setOnClickListener(this);
        bt_cover = (Button) findViewById(R.id.bt_cover);
        bt_cover.setOnClickListener(this);
        bt_common = (Button) findViewById(R.id.bt_common);
        bt_common.setOnClickListener(this);
        bt_split = (Button) findViewById(R.id.bt_split);
        bt_split.setOnClickListener(this);
        bt_md5 = (Button) findViewById(R.id.bt_md5);
        bt_md5.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both values default to "" when absent, so a missing key counts as logged out; they are
        // read before the switch, even for the back button.
        String tokenid = sps.getPreferenceValue("tokenid","");
        String userPhone = sps.getPreferenceValue("userPhone","");
        // Routes by view id; apart from the back area, every case repeats the same double-click
        // gate and login check before choosing a destination.
        switch (v.getId()) {
            case R.id.bt_rotation:
                // When noDoubleClick returns false the tap is dropped entirely, including the
                // login redirect, so nothing is opened twice from one burst of taps.
                if (PreventDoubleClickUtil.noDoubleClick()) {
                    // Either value empty means not logged in; for example, a stored token with an
                    // empty phone still opens LoginMainActivity.
                    if (TextUtils.isEmpty(tokenid) || TextUtils.isEmpty(userPhone)) {
                        Intent i = new Intent(VideoMainActivity.this, LoginMainActivity.class);
                        startActivity(i);
                    } else {
                        Intent i = new Intent(VideoMainActivity.this, RotationActivity.class);
                        startActivity(i);
                    }
                }
                break;
            // Cut is one of the VIP-gated routes and opens ShearActivity.
            case R.id.bt_cut:
                if (PreventDoubleClickUtil.noDoubleClick()) {
                    if (TextUtils.isEmpty(tokenid) || TextUtils.isEmpty(userPhone)) {
                        Intent i = new Intent(VideoMainActivity.this, LoginMainActivity.class);
                        startActivity(i);
                    } else {
                        // isShowAd true turns on the VIP requirement; when it is false the tool
                        // opens for any logged-in user.
                        if (ZZApplication.isShowAd) {
                            // The stored value is trimmed before comparing, so " 1 " opens
                            // ShearActivity, while "", "0" or "2" falls through to the VIP dialog.
                            if ("1".equals(sps.getPreferenceValue("vipState","").trim())) {
                                Intent i = new Intent(VideoMainActivity.this, ShearActivity.class);
                                startActivity(i);
                            } else {
                                // No navigation happens here; the user stays on this screen until
                                // they choose in the dialog.
                                showNormalDialog2("开通VIP会员，解锁功能");
                            }
                        } else {
                            Intent i = new Intent(VideoMainActivity.this, ShearActivity.class);
                            startActivity(i);
                        }
                    }
                }
                break;
            // Reverse needs only a login and opens ReverseActivity with no VIP check.
            case R.id.bt_reverse:
                if (PreventDoubleClickUtil.noDoubleClick()) {
                    if (TextUtils.isEmpty(tokenid) || TextUtils.isEmpty(userPhone)) {
                        Intent i = new Intent(VideoMainActivity.this, LoginMainActivity.class);
                        startActivity(i);
                    } else {
                        Intent i = new Intent(VideoMainActivity.this, ReverseActivity.class);
                        startActivity(i);
                    }
                }
                break;
            // Image watermark uses the same isShowAd and vipState gate as cut before opening
            // ImageWatermarkActivity.
            case R.id.bt_add_img_watermaker:
                if (PreventDoubleClickUtil.noDoubleClick()) {
                    if (TextUtils.isEmpty(tokenid) || TextUtils.isEmpty(userPhone)) {
                        Intent i = new Intent(VideoMainActivity.this, LoginMainActivity.class);
                        startActivity(i);
                    } else {
                        if (ZZApplication.isShowAd) {
                            if ("1".equals(sps.getPreferenceValue("vipState", "").trim())) {
                                Intent i = new Intent(VideoMainActivity.this, ImageWatermarkActivity.class);
                                startActivity(i);
                            } else {
                                showNormalDialog2("开通VIP会员，解锁功能");
                            }
                        } else {
                            Intent i = new Intent(VideoMainActivity.this, ImageWatermarkActivity.class);
                            startActivity(i);
                        }
                    }
                }
                break;
            // Text watermark is gated the same way and opens TextWatermarkActivity.
            case R.id.bt_add_txt_watermaker:
                if (PreventDoubleClickUtil.noDoubleClick()) {
                    if (TextUtils.isEmpty(tokenid) || TextUtils.isEmpty(userPhone)) {
                        Intent i = new Intent(VideoMainActivity.this, LoginMainActivity.class);
                        startActivity(i);
                    } else {
                        if (ZZApplication.isShowAd) {
                            if ("1".equals(sps.getPreferenceValue("vipState", "").trim())) {
                                Intent i = new Intent(VideoMainActivity.this, TextWatermarkActivity.class);
                                startActivity(i);
                            } else {
                                showNormalDialog2("开通VIP会员，解锁功能");
                            }
                        } else {
                            Intent i = new Intent(VideoMainActivity.this, TextWatermarkActivity.class);
                            startActivity(i);
                        }
                    }
                }
                break;
            // Time watermark needs only a login.
            case R.id.bt_add_time_watermaker:
                if (PreventDoubleClickUtil.noDoubleClick()) {
                    if (TextUtils.isEmpty(tokenid)||TextUtils.isEmpty(userPhone)) {
                        Intent i = new Intent(VideoMainActivity.this, LoginMainActivity.class);
                        startActivity(i);
                    } else {
                        Intent i = new Intent(VideoMainActivity.this, TimeWatermarkActivity.class);
                        startActivity(i);
                    }
                }
                break;
            // Speed needs only a login and opens ChangePTSActivity.
            case R.id.bt_speed:
                if (PreventDoubleClickUtil.noDoubleClick()) {
                    if (TextUtils.isEmpty(tokenid)||TextUtils.isEmpty(userPhone)) {
                        Intent i = new Intent(VideoMainActivity.this,LoginMainActivity.class);
                        startActivity(i);
                    } else {
                        Intent i = new Intent(VideoMainActivity.this,ChangePTSActivity.class);
                        startActivity(i);
                    }
                }
                break;
            // Cover needs only a login and opens SynthesisActivity.
            case R.id.bt_cover:
                if (PreventDoubleClickUtil.noDoubleClick()) {
                    if (TextUtils.isEmpty(tokenid)||TextUtils.isEmpty(userPhone)) {
                        Intent i = new Intent(VideoMainActivity.this, LoginMainActivity.class);
                        startActivity(i);
                    } else {
                        Intent i = new Intent(VideoMainActivity.this, SynthesisActivity.class);
                        startActivity(i);
                    }
                }
                break;
            // Music needs only a login and opens DemuxerActivity.
            case R.id.bt_music:
                if (PreventDoubleClickUtil.noDoubleClick()) {
                    if (TextUtils.isEmpty(tokenid)||TextUtils.isEmpty(userPhone)) {
                        Intent i = new Intent(VideoMainActivity.this, LoginMainActivity.class);
                        startActivity(i);
                    } else {
                        Intent i = new Intent(VideoMainActivity.this, DemuxerActivity.class);
                        startActivity(i);
                    }
                }
                break;
            // Common is VIP-gated like cut and opens MergeActivity.
            case R.id.bt_common:
                if (PreventDoubleClickUtil.noDoubleClick()) {
                    if (TextUtils.isEmpty(tokenid) || TextUtils.isEmpty(userPhone)) {
                        Intent i = new Intent(VideoMainActivity.this, LoginMainActivity.class);
                        startActivity(i);
                    } else {
                        if (ZZApplication.isShowAd) {
                            if ("1".equals(sps.getPreferenceValue("vipState", "").trim())) {
                                Intent i = new Intent(VideoMainActivity.this, MergeActivity.class);
                                startActivity(i);
                            } else {
                                showNormalDialog2("开通VIP会员，解锁功能");
                            }
                        } else {
                            Intent i = new Intent(VideoMainActivity.this, MergeActivity.class);
                            startActivity(i);
                        }
                    }
                }
                break;
            // Login-only route to MD5Activity.
            case R.id.bt_md5:
                if (PreventDoubleClickUtil.noDoubleClick()) {
                    if (TextUtils.isEmpty(tokenid)||TextUtils.isEmpty(userPhone)) {
                        Intent i = new Intent(VideoMainActivity.this, LoginMainActivity.class);
                        startActivity(i);
                    } else {
                        Intent i = new Intent(VideoMainActivity.this, MD5Activity.class);
                        startActivity(i);
                    }
                }
                break;
            // Login-only route to PicEraseBeforeActivity from the image package.
            case R.id.rl_4:
                if (PreventDoubleClickUtil.noDoubleClick()) {
                    if (TextUtils.isEmpty(tokenid)||TextUtils.isEmpty(userPhone)) {
                        Intent i = new Intent(VideoMainActivity.this, LoginMainActivity.class);
                        startActivity(i);
                    } else {
                        Intent i = new Intent(VideoMainActivity.this, PicEraseBeforeActivity.class);
                        startActivity(i);
                    }
                }
                break;
            // bt_split and rl_2 fall through to the same VIP-gated path, so both open
            // VideoCutActivity under identical checks.
            case R.id.bt_split:
            case R.id.rl_2:
                if (PreventDoubleClickUtil.noDoubleClick()) {
                    if (TextUtils.isEmpty(tokenid) || TextUtils.isEmpty(userPhone)) {
                        Intent i = new Intent(VideoMainActivity.this, LoginMainActivity.class);
                        startActivity(i);
                    } else {
                        if (ZZApplication.isShowAd) {
                            if ("1".equals(sps.getPreferenceValue("vipState", "").trim())) {
                                Intent i = new Intent(VideoMainActivity.this, VideoCutActivity.class);
                                startActivity(i);
                            } else {
                                showNormalDialog2("开通VIP会员，解锁功能");
                            }
                        } else {
                            Intent i = new Intent(VideoMainActivity.this, VideoCutActivity.class);
                            startActivity(i);
                        }

                    }
                }
                break;
            // Login-only route to UrlParse_GetVideoNewLiveActivity.
            case R.id.rl_1:
                if (PreventDoubleClickUtil.noDoubleClick()) {
                    if (TextUtils.isEmpty(tokenid) || TextUtils.isEmpty(userPhone)) {
                        Intent i = new Intent(VideoMainActivity.this, LoginMainActivity.class);
                        startActivity(i);
                    } else {
                        Intent i = new Intent(VideoMainActivity.this, UrlParse_GetVideoNewLiveActivity.class);
                        startActivity(i);
                    }
                }
                break;
            // Back skips both the double-click gate and the login check, so it always closes this
            // screen.
            case R.id.rl_left_back:
                finish();
                break;
            // Any other id is ignored.
            default:

                break;
        }
    }

    /**
     * Shows the VIP prompt with the given text as its message; it only offers the pay screen and
     * never changes vipState itself.
     */
    private void showNormalDialog2(String content) {
        final AlertDialog.Builder normalDialog = new AlertDialog.Builder(VideoMainActivity.this);
        normalDialog.setTitle("提示");
        normalDialog.setMessage(content);
        // With cancelable off, the back key and outside taps do not close the dialog, so only its
        // two buttons can.
        normalDialog.setCancelable(false);
        normalDialog.setPositiveButton("去开通",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the pay screen and then closes the dialog; this activity stays
                        // underneath, and vipState is read again on the next tap after returning.
                        Intent viaPayIntent = new Intent(VideoMainActivity.this, VipPayActivity.class);
                        startActivity(viaPayIntent);
                        dialog.dismiss();
                    }
                });
        // The empty handler adds nothing; the AlertDialog button still closes the dialog.
        normalDialog.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        normalDialog.show();
    }
}
