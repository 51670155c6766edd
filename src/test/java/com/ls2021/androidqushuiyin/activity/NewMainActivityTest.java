/*
 * Checks the main screen's bottom tabs and its back-key handling. shown finds the fragment visible
 * in the container. The tab test moves from home to tools, starts both eraser screens from the
 * tools fragment, goes on to the third tab, and then expects the very same home fragment instance
 * when the first tab is chosen again. The back test expects a quit_again toast on the first press
 * and a finished activity on the second.
 */
package com.ls2021.androidqushuiyin.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;

import androidx.fragment.app.Fragment;

import com.ls2021.androidqushuiyin.R;
import com.ls2021.androidqushuiyin.TestSupport;
import com.ls2021.androidqushuiyin.activity.image.PicEraseBeforeActivity;
import com.ls2021.androidqushuiyin.activity.video.VideoEraseBeforeActivity;
import com.ls2021.androidqushuiyin.fragment.HomeNewFragment;
import com.ls2021.androidqushuiyin.fragment.MeDouDianFragment;
import com.ls2021.androidqushuiyin.fragment.ToolsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewMainActivityTest {

    private NewMainActivity main;

    @Before
    public void setUp() throws Exception {
        TestSupport.startBackend();
        TestSupport.loginAs("13800000092", "pw1234");
        // loginAs runs before the activity is built, so the screen starts as a logged-in user.
        main = Robolectric.buildActivity(NewMainActivity.class).setup().get();
    }

    private Fragment shown() {
        // Several fragments can be attached to the container at once; the one that is not hidden
        // is the visible tab. The method returns null when every fragment is hidden.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment.getId() == R.id.container && !fragment.isHidden()) return fragment;
        }
        return null;
    }

    @Test
    public void tabsSwitchAndKeepTheirFragments() throws Exception {
        Fragment home = shown();
        assertTrue(home instanceof HomeNewFragment);
        main.findViewById(R.id.rb_tab2).performClick();
        assertTrue("the tapped tab plays its animation", main.findViewById(R.id.rb_tab2).getAnimation() != null);
        // The fragment switch is not visible right after the click, so the test polls until the
        // tools fragment shows.
        TestSupport.waitFor(() -> shown() instanceof ToolsFragment);

        Thread.sleep(600);
        main.findViewById(R.id.bt_cachu).performClick();
        assertEquals(VideoEraseBeforeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        Thread.sleep(600);
        main.findViewById(R.id.bt_pic_cachu).performClick();
        assertEquals(PicEraseBeforeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.findViewById(R.id.rb_tab3).performClick();
        TestSupport.waitFor(() -> shown() instanceof MeDouDianFragment);
        main.findViewById(R.id.rb_tab1).performClick();
        TestSupport.waitFor(() -> shown() == home);
        // Returning to the first tab must reuse the original fragment object rather than create a
        // new one.
        assertSame(home, shown());
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() {
        // Each call builds its own ACTION_DOWN event for the back key. The second call comes right
        // after the first, well inside the window that lets the app exit.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(main.getString(R.string.quit_again), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }
}
