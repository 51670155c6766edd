/*
 * Drives ImageDetailActivity under Robolectric through three cases. The first is a successful ID
 * photo run, from picking a photo to saving the result in the album. The second is staying on the
 * screen when no photo is picked or the call fails. The third is the storage-permission gate in
 * front of the image picker. setUp starts the local backend and opens the activity with the "id"
 * extra "2". pick answers the picker's started-for-result intent with one path under
 * "select_result".
 */
package com.ls2021.androidqushuiyin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.donkingliang.imageselector.ImageSelectorActivity;
import com.ls2021.androidqushuiyin.R;
import com.ls2021.androidqushuiyin.TestSupport;
import com.ls2021.androidqushuiyin.ZZApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ImageDetailActivityTest {

    /**
     * Both permissions are requested together; the last test checks that exactly two are asked
     * for.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private ImageDetailActivity detail;

    @Before
    public void setUp() throws Exception {
        TestSupport.startBackend();
        detail = Robolectric.buildActivity(ImageDetailActivity.class, new Intent().putExtra("id", "2")).setup().get();
    }

    private void pick(File photo) {
        // Consumes the pending picker intent; the assertion fails if the last thing started was
        // not the image selector.
        Intent picker = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(ImageSelectorActivity.class.getName(), picker.getComponent().getClassName());
        shadowOf(detail).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra("select_result", new ArrayList<>(Collections.singletonList(photo.getPath()))));
    }

    @Test
    public void makesAnIdPhotoOfTheChosenSizeAndColourAndSavesIt() throws Exception {
        // Granted before the click, so the picker opens directly without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        File photo = File.createTempFile("photo", ".png");
        // Runs an external ffmpeg process to write one 400x400 test-pattern frame as a PNG, so
        // ffmpeg must be on the PATH; exit code 0 is asserted.
        Process p = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=400x400",
                "-frames:v", "1", photo.getPath()).inheritIO().start();
        assertEquals(0, p.waitFor());
        detail.findViewById(R.id.iv_logo).performClick();
        pick(photo);
        detail.findViewById(R.id.radioGroupButton1).performClick(); // 红底
        detail.findViewById(R.id.btn_login).performClick();
        // Waits until the activity finishes itself, which happens after the call returns and the
        // result screen is started.
        TestSupport.waitFor(detail::isFinishing);
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(ImageResultActivity.class.getName(), next.getComponent().getClassName());

        ImageResultActivity result = Robolectric.buildActivity(ImageResultActivity.class, next).setup().get();
        ByteArrayOutputStream album = new ByteArrayOutputStream();
        // Captures whatever is written to the first MediaStore image URI, so the saved bytes can
        // be decoded below.
        shadowOf(result.getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), album);
        result.findViewById(R.id.btn_save).performClick();
        TestSupport.waitFor(() -> "已保存到手机相册".equals(ShadowToast.getTextOfLatestToast()));
        Bitmap saved = BitmapFactory.decodeByteArray(album.toByteArray(), 0, album.size());
        assertEquals(413, saved.getWidth()); // 二寸: 413x579, the square photo fitted in the middle on red
        assertEquals(579, saved.getHeight());
        // The square photo scaled to width 413 leaves (579 - 413) / 2 = 83 px of background above
        // and below it. x 206 is the middle column, and y 20 and 560 fall in those red bands.
        for (int y : new int[]{20, 560}) {
            int c = saved.getPixel(206, y);
            // The loose bounds allow for scaling and encoding; the hex colour is the failure
            // message.
            assertTrue(Integer.toHexString(c), Color.red(c) > 230 && Color.green(c) < 30 && Color.blue(c) < 30);
        }
    }

    @Test
    public void uploadWithoutAPhotoOrWithAFailedCallStaysOnTheScreenWithAMessage() throws Exception {
        // With no photo picked, the click only shows a toast and starts nothing.
        detail.findViewById(R.id.btn_login).performClick();
        assertEquals("请先选择图片", ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        detail.findViewById(R.id.iv_logo).performClick();
        // A zero-byte file is enough, because no server answers in this case.
        pick(File.createTempFile("photo", ".png"));
        // Clears earlier starts, so the final null check sees only what the failed upload started.
        shadowOf(detail).clearNextStartedActivities();
        // Nothing listens on port 1, so the connection is refused at once.
        ZZApplication.setServerUrl("http://127.0.0.1:1/"); // nothing answers there
        detail.findViewById(R.id.btn_login).performClick();
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("制作失败"));
        assertFalse(detail.isFinishing());
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void opensThePickerOnlyOnceStorageIsGranted() {
        // Runs twice, first denied and then granted, each time with a fresh activity that has no
        // "id" extra.
        for (int grant : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            detail = Robolectric.buildActivity(ImageDetailActivity.class).setup().get();
            detail.findViewById(R.id.iv_logo).performClick();
            // Robolectric records the permission request as a started-for-result intent with
            // ACTION_REQUEST_PERMISSIONS.
            Intent request = shadowOf(detail).getNextStartedActivityForResult().intent; // the system's permission dialog
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
            String[] asked = shadowOf(detail).getLastRequestedPermission().requestedPermissions;
            assertEquals(2, asked.length);
            // The result is delivered by hand with the same request code the activity used.
            detail.onRequestPermissionsResult(shadowOf(detail).getLastRequestedPermission().requestCode, asked, new int[]{grant, grant});
            ShadowActivity.IntentForResult picker = shadowOf(detail).getNextStartedActivityForResult();
            // The picker must be started exactly when the permissions were granted.
            assertEquals(grant == PackageManager.PERMISSION_GRANTED, picker != null);
        }
    }
}
