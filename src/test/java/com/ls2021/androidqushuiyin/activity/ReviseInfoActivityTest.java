/*
 * Checks the profile editor. save types a nickname and clicks save, and a saved profile finishes
 * the screen and updates Account.users. One test picks a gender from the dialog list. Another
 * creates a real PNG, lets the screen upload it and then compares the bytes served at the stored
 * url. The last test follows the storage permission path: an explanation dialog, a permission
 * request, the app settings page after a denial, and the picker once permission exists.
 */
package com.ls2021.androidqushuiyin.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.ls2021.androidqushuiyin.R;
import com.ls2021.androidqushuiyin.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import standin.Account;
import standin.Backend;

@RunWith(RobolectricTestRunner.class)
public class ReviseInfoActivityTest {

    private static final String PHONE = "13800000051";
    private ReviseInfoActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.startBackend();
        TestSupport.loginAs(PHONE, "pw1234");
        activity = Robolectric.buildActivity(ReviseInfoActivity.class).setup().get();
    }

    private void save(String nickname) {
        ((EditText) activity.findViewById(R.id.nickname)).setText(nickname);
        activity.findViewById(R.id.btn_edit_save).performClick();
    }

    @Test
    public void savesNicknameAndChosenGender() throws Exception {
        save("");
        // An empty nickname is refused before any request, so the toast is checked at once.
        assertEquals(activity.getString(R.string.must_nickname), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.genderlayout).performClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // List position 1 is expected to be saved as gender "2".
        items.performItemClick(null, 1, 1);
        save("小明");
        TestSupport.waitFor(activity::isFinishing);
        assertEquals("小明", Account.users.get(PHONE).name);
        assertEquals("2", Account.users.get(PHONE).gender);
    }

    @Test
    public void uploadsAPickedPictureAndSavesItsAddress() throws Exception {
        File picture = new File(activity.getCacheDir(), "face.png");
        // Needs an ffmpeg binary on the PATH of the machine running the tests. It writes a single
        // 64x64 red frame to the cache directory, and the asserted exit code 0 confirms the file
        // was produced.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i", "color=c=red:s=64x64",
                "-frames:v", "1", picture.getAbsolutePath()).inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());
        // Granting storage access up front sends the header click straight to the picker. The last
        // test shows the explanation dialog that appears without it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.headerLayout).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // Returns the generated file as the picked image, as a gallery app would.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The upload runs in the background, and imageUrl becomes non-empty once the server has
        // answered.
        TestSupport.waitFor(() -> !activity.imageUrl.isEmpty());

        save("带头像");
        TestSupport.waitFor(activity::isFinishing);
        assertEquals(activity.imageUrl, Account.users.get(PHONE).url);
        try (InputStream served = new URL(activity.imageUrl).openStream()) {
            // The server must return exactly the bytes of the uploaded file.
            assertArrayEquals(Files.readAllBytes(picture.toPath()), Backend.readAll(served));
        }
    }

    @Test
    public void explainsTheStoragePermissionAndOpensTheAppSettingsAfterARefusal() {
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        activity.findViewById(R.id.headerLayout).performClick();
        ShadowAlertDialog alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("权限使用说明", alert.getTitle().toString());
        assertTrue(alert.getMessage().toString().startsWith("1.选择相册（共享媒体库）图片设为头像时"));
        // The dialog comes before any permission request, so none has been recorded yet.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The permission request is posted to the main looper after the dialog's button handler
        // runs, so the looper is idled before checking for it.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(storage, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Request code 1001 matches the screen's storage request, and a denial of both permissions
        // leads it to open this app's details page in system settings.
        activity.onRequestPermissionsResult(1001, storage, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.intent.getDataString());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        // Coming back from settings with permission now granted, the screen re-checks and opens
        // the picker, whatever result code settings returned.
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }
}
