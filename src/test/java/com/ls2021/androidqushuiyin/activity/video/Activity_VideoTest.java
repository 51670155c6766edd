/*
 * Checks the video player screen: the "path" extra becomes the player's URL, the player is
 * preparing once setup ends, and pausing, stopping and destroying the activity returns the player
 * to its normal state.
 */
package com.ls2021.androidqushuiyin.activity.video;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.ls2021.androidqushuiyin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

@RunWith(RobolectricTestRunner.class)
public class Activity_VideoTest {

    @Test
    public void startsThePathAndReleasesThePlayerWhenClosed() throws Exception {
        String path = VideoTests.video("160x120", 1).getPath();
        ActivityController<Activity_Video> controller =
                Robolectric.buildActivity(Activity_Video.class, new Intent().putExtra("path", path)).setup();
        JCVideoPlayerStandard player = controller.get().findViewById(R.id.playerstandard);
        assertEquals(path, player.url);
        assertEquals(JCVideoPlayer.CURRENT_STATE_PREPARING, player.currentState);
        // These lifecycle steps must bring the player back to CURRENT_STATE_NORMAL; a player still
        // preparing here would fail the check.
        controller.pause().stop().destroy();
        assertEquals(JCVideoPlayer.CURRENT_STATE_NORMAL, player.currentState);
    }
}
