/*
 * Full-screen player for the file path passed in the "path" intent extra. onCreate sets up the
 * JCVideoPlayerStandard view and starts playback immediately, and the back area finishes the
 * activity. onDestroy calls the library's static releaseAllVideos once the view has been found.
 */
package com.ls2021.androidqushuiyin.activity.video;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.ls2021.androidqushuiyin.R;
import com.ls2021.androidqushuiyin.ZZApplication;
import com.ls2021.androidqushuiyin.util.StatusBarCompat;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

public class Activity_Video extends AppCompatActivity implements View.OnClickListener {

    private JCVideoPlayerStandard playerStandard;
    public String filePath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        ZZApplication.getInstance().addActivity(this);

        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.de_title_bg));
        StatusBarCompat.cancelLightStatusBar(this);


        filePath = getIntent().getStringExtra("path");

        // Only rl_left_back is wired to this listener, which is why onClick handles that single
        // id.
        findViewById(R.id.rl_left_back).setOnClickListener(this);


        playerStandard = (JCVideoPlayerStandard) findViewById(R.id.playerstandard);
        playerStandard.setUp(filePath, JCVideoPlayer.SCREEN_LAYOUT_NORMAL, "");

        playerStandard.startVideo();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (playerStandard != null) {
            // releaseAllVideos is called on the class rather than on playerStandard, so the null
            // check only guards against destroy before the view was found.
            JCVideoPlayerStandard.releaseAllVideos();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.rl_left_back: {
                finish();
                break;
            }
        }
    }
}
