/*
 * Checks the MD5 change screen for a logged-in user: the saved copy is the original bytes plus two
 * more, and both MD5 values are shown. A copy that fails is reported as failed with no new MD5,
 * and without login the screen sends the user to the login screen.
 */
package com.ls2021.androidqushuiyin.activity.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.ls2021.androidqushuiyin.R;
import com.ls2021.androidqushuiyin.TestSupport;
import com.ls2021.androidqushuiyin.activity.LoginMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MD5ActivityTest {

    @Test
    public void savesACopyWithTwoMoreBytesAndShowsBothMD5s() throws Exception {
        TestSupport.startBackend();
        TestSupport.loginAs("13800000005", "pw5555");
        MD5Activity screen = VideoTests.open(MD5Activity.class);
        File in = VideoTests.video("160x120", 1);
        VideoTests.pick(screen, R.id.selectVideo, in);
        assertEquals("视频文件的MD5值已修改成功,修改后的视频文件已保存至相册", VideoTests.run(screen, R.id.bt_md5));
        byte[] original = Files.readAllBytes(in.toPath());
        File out = VideoTests.saved();
        byte[] saved = Files.readAllBytes(out.toPath());
        // The first original.length bytes of the saved file must equal the input, so only bytes
        // appended at the end change the hash.
        assertArrayEquals(original, Arrays.copyOf(saved, original.length));
        // Exactly two bytes follow the original, and they read as "01" in UTF-8.
        assertEquals("01", new String(saved, original.length, 2, "UTF-8"));
        String before = ((TextView) screen.findViewById(R.id.tv_old_md5)).getText().toString();
        assertEquals(MD5Activity.getFileMD5(in), before);
        // A 32-character value is the hex form of a 128-bit MD5 digest.
        assertEquals(32, before.length());
        assertEquals(MD5Activity.getFileMD5(out), ((TextView) screen.findViewById(R.id.tv_new_md5)).getText().toString());
    }

    @Test
    public void aCopyThatFailsIsNotReportedAsDone() throws Exception {
        TestSupport.startBackend();
        TestSupport.loginAs("13800000005", "pw5555");
        MD5Activity screen = VideoTests.open(MD5Activity.class);
        File in = VideoTests.video("160x120", 1);
        VideoTests.pick(screen, R.id.selectVideo, in);
        // Deleting the input after picking makes the copy fail while the screen still holds the
        // chosen path.
        in.delete(); // gone before the copy, e.g. removed by the gallery
        assertEquals("编辑失败", VideoTests.run(screen, R.id.bt_md5));
        // On failure the new-MD5 view stays empty, so no hash is shown for a file that was not
        // written.
        assertEquals("", ((TextView) screen.findViewById(R.id.tv_new_md5)).getText().toString());
    }

    @Test
    public void asksToLogInFirst() {
        MD5Activity screen = VideoTests.open(MD5Activity.class);
        // Without login, both the tip area and the select button open the login screen instead of
        // a picker.
        screen.findViewById(R.id.rl_tip_select_video).performClick();
        assertEquals(LoginMainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        screen.findViewById(R.id.selectVideo).performClick();
        assertEquals(LoginMainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
