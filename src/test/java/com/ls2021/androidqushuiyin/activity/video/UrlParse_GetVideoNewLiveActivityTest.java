/*
 * Runs the link-parsing screen against a local HTTP server that serves a video page, two
 * picture-set pages and their media, with a logged-in VIP user on the test backend. Tests paste
 * share text, wait for the video player or the result pager, select items, save, and compare the
 * files in the album with the served media byte for byte. Further tests cover a picture that fails
 * to download, text without a link, a save without VIP, and a parse while logged out. setUp runs
 * before every test and tearDown stops the server.
 */
package com.ls2021.androidqushuiyin.activity.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ls2021.androidqushuiyin.R;
import com.ls2021.androidqushuiyin.TestSupport;
import com.ls2021.androidqushuiyin.activity.LoginMainActivity;
import com.ls2021.androidqushuiyin.fragment.ImagesResultFragment;
import com.ls2021.androidqushuiyin.fragment.LiveResultFragment;
import com.ls2021.androidqushuiyin.util.SharedPreferencesSettings;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

@RunWith(RobolectricTestRunner.class)
public class UrlParse_GetVideoNewLiveActivityTest {

    /**
     * Local server, started fresh in each setUp; its root URL is kept in siteUrl.
     */
    private HttpServer site;
    private String siteUrl;
    /**
     * Generated media that the server returns as its files, so that saved copies can be compared
     * with them.
     */
    private File clip;
    private File picA;
    private File picB;
    private UrlParse_GetVideoNewLiveActivity screen;
    private SharedPreferencesSettings sps;

    /** A short-video site on this machine: a video page, a picture-set page with one live clip, and their media. */
    @Before
    public void setUp() throws Exception {
        // The backend is started before loginAs and payForVip are called in this setup.
        TestSupport.startBackend();
        clip = VideoTests.video("160x120", 1);
        picA = VideoTests.picture("64x64");
        picB = VideoTests.picture("32x32");
        // Port 0 lets the system pick a free port; the chosen port is read back when siteUrl is
        // built.
        site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Any path ending in gone.png gets a 404 with no body (-1), giving one picture that
            // fails to download.
            if (path.endsWith("gone.png")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // /v/1 is a video page with a poster. /note/3 has one good picture and one missing
            // picture. /note/2 has a relative "../m/a.png", a single-quoted src and a clip. Every
            // other path is served as a file: .mp4 gives clip, a.png gives picA and the rest give
            // picB, so /m/b.png returns picB.
            byte[] body = path.equals("/v/1") ? "<html><title>猫</title><video src=\"/m/c.mp4\" poster=\"/m/a.png\"></video></html>".getBytes("UTF-8")
                    : path.equals("/note/3") ? "<title>图</title><img src=\"/m/a.png\"><img src=\"/m/gone.png\">".getBytes("UTF-8")
                    : path.equals("/note/2") ? "<title>图</title><img src=\"../m/a.png\"><img src='/m/b.png'><video src=\"/m/c.mp4\"></video>".getBytes("UTF-8")
                    : Files.readAllBytes((path.endsWith(".mp4") ? clip : path.endsWith("a.png") ? picA : picB).toPath());
            // The body length is known in advance, so the response is sent with a fixed length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        site.start();
        siteUrl = "http://127.0.0.1:" + site.getAddress().getPort() + "/";
        // Storage write permission is granted so that saving to the public album folders is not
        // refused.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestSupport.loginAs("13800000081", "pw1234");
        TestSupport.payForVip();
        sps = new SharedPreferencesSettings(RuntimeEnvironment.getApplication());
        // The activity is built after login and payment so that it starts with that state.
        screen = Robolectric.buildActivity(UrlParse_GetVideoNewLiveActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        site.stop(0);
    }

    private static void tap(View view) throws Exception {
        // Waiting just over half a second lets each tap pass the double-click guard; idling the
        // main looper first runs any work already posted.
        Thread.sleep(510); // PreventDoubleClickUtil
        shadowOf(Looper.getMainLooper()).idle();
        view.performClick();
    }

    private void parse(String text) throws Exception {
        ((EditText) screen.findViewById(R.id.et_url)).setText(text);
        tap(screen.findViewById(R.id.btn_parse));
    }

    /**
     * Returns the view of the first attached fragment of the given class, or fails with an
     * AssertionError naming that class.
     */
    private View page(Class<?> type) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f.getView();
        }
        throw new AssertionError(type);
    }

    /**
     * Waits for a showing alert dialog that is not a ProgressDialog, so the download progress
     * dialog is not mistaken for the result, then returns its message.
     */
    private static String tip() throws Exception {
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Finds the saved copy by length alone in the VideoEditor folder of the public directory, so
     * the expected files must differ in length from the others there.
     */
    private static byte[] saved(String type, File like) throws Exception {
        File[] files = new File(Environment.getExternalStoragePublicDirectory(type), "VideoEditor").listFiles();
        for (File f : files) {
            if (f.length() == like.length()) return Files.readAllBytes(f.toPath());
        }
        throw new AssertionError("not in the album: " + like);
    }

    @Test
    public void aVideoLinkComesBackPlayableAndIsSaved() throws Exception {
        // The link sits inside share text with words before and after it, so the parser has to
        // pull the URL out.
        parse("3.2 复制打开，看看【猫】 " + siteUrl + "v/1 复制此链接");
        TestSupport.waitFor(() -> screen.findViewById(R.id.ll_video).getVisibility() == View.VISIBLE);
        JCVideoPlayerStandard player = screen.findViewById(R.id.jc_video);
        // The relative src in the page is resolved against the site root.
        assertEquals(siteUrl + "m/c.mp4", player.url);
        // A single video shows the player only; the result pager stays hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.vp_result).getVisibility());

        tap(screen.findViewById(R.id.btn_save_video));
        assertEquals("视频下载完成，已保存到手机相册", tip());
        assertArrayEquals(Files.readAllBytes(clip.toPath()), saved(Environment.DIRECTORY_MOVIES, clip));
    }

    @Test
    public void chosenPicturesAndClipsOfAPictureSetAreSaved() throws Exception {
        parse(siteUrl + "note/2");
        ViewPager pager = screen.findViewById(R.id.vp_result);
        TestSupport.waitFor(() -> pager.getVisibility() == View.VISIBLE);
        // The tab titles carry counts: two pictures and one live clip from /note/2.
        assertEquals("图集(2)", pager.getAdapter().getPageTitle(0));
        assertEquals("动图(1)", pager.getAdapter().getPageTitle(1));
        View images = page(ImagesResultFragment.class);
        RecyclerView grid = images.findViewById(R.id.rv_images);
        // Waits until the adapter has laid out both picture items.
        TestSupport.waitFor(() -> grid.getChildCount() == 2);

        tap(images.findViewById(R.id.btn_save));
        // Saving with nothing selected shows a toast and no dialog.
        assertEquals("请选择您要保存的图片", ShadowToast.getTextOfLatestToast());
        grid.getChildAt(0).performClick();
        grid.getChildAt(1).performClick();
        tap(images.findViewById(R.id.btn_save));
        assertEquals("图片下载完成，已保存到手机相册", tip());
        assertArrayEquals(Files.readAllBytes(picA.toPath()), saved(Environment.DIRECTORY_PICTURES, picA));
        assertArrayEquals(Files.readAllBytes(picB.toPath()), saved(Environment.DIRECTORY_PICTURES, picB));

        // Dismissing the old dialog keeps tip() from returning its message again and makes it wait
        // for the clip save's own dialog.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        View lives = page(LiveResultFragment.class);
        RecyclerView clips = lives.findViewById(R.id.rv_lives);
        TestSupport.waitFor(() -> clips.getChildCount() == 1);
        // A clip is selected through its iv_select view, not by clicking the whole item as
        // pictures are.
        clips.getChildAt(0).findViewById(R.id.iv_select).performClick();
        tap(lives.findViewById(R.id.btn_save));
        assertEquals("动图下载完成，已保存到手机相册", tip());
        assertArrayEquals(Files.readAllBytes(clip.toPath()), saved(Environment.DIRECTORY_MOVIES, clip));
    }

    @Test
    public void aPictureThatFailsToDownloadIsNotReportedAsSaved() throws Exception {
        parse(siteUrl + "note/3");
        TestSupport.waitFor(() -> screen.findViewById(R.id.vp_result).getVisibility() == View.VISIBLE);
        View images = page(ImagesResultFragment.class);
        RecyclerView grid = images.findViewById(R.id.rv_images);
        TestSupport.waitFor(() -> grid.getChildCount() == 2);
        grid.getChildAt(0).performClick();
        grid.getChildAt(1).performClick();
        tap(images.findViewById(R.id.btn_save));
        // One picture saves and /m/gone.png fails, so the message reports one of each.
        assertEquals("1张图片已保存到手机相册，1张下载失败", tip());
    }

    @Test
    public void noLinkNotLoggedInAndNotVip() throws Exception {
        parse("没有链接的分享文字");
        // The toast is waited for, not read at once, because parsing finishes asynchronously.
        TestSupport.waitFor(() -> "没有找到链接，请粘贴完整的分享内容".equals(ShadowToast.getTextOfLatestToast()));

        parse(siteUrl + "v/1");
        TestSupport.waitFor(() -> screen.findViewById(R.id.ll_video).getVisibility() == View.VISIBLE);
        // VIP is switched off after parsing, so only the save is gated and the VIP offer must
        // appear.
        sps.setPreferenceValue("vipState", "0");
        tap(screen.findViewById(R.id.btn_save_video));
        AlertDialog vip = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("开通会员解锁功能", shadowOf(vip).getMessage().toString());

        // An empty token counts as logged out, so the next parse must open the login screen.
        sps.setPreferenceValue("tokenid", "");
        tap(screen.findViewById(R.id.btn_parse));
        assertEquals(LoginMainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
