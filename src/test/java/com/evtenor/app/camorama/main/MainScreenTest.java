package com.evtenor.app.camorama.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.connect.ConnectPowerActivity;
import com.evtenor.app.camorama.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * MainActivity, reached through the start: its tabs and the title's buttons.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainScreenTest {

    @Test
    public void eachTabShowsItsOwnView() throws Exception {
        MainActivity main = StartTest.start();
        int[] buttons = {R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3};
        // camera: connect button; album: pager of the local and edited albums; recommended: the
        // list; me: the page holding sign-in or the cloud list.
        int[] views = {R.id.btn_connect, R.id.viewPager, R.id.list_content, R.id.newhome_pageview};
        for (int tab : new int[]{1, 2, 3, 0}) {
            main.findViewById(buttons[tab]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < views.length; i++) {
                if (i == tab)
                    assertNotNull("tab " + tab, main.findViewById(views[i]));
                else
                    assertNull("tab " + tab + " shows view of tab " + i, main.findViewById(views[i]));
            }
        }
    }

    @Test
    public void titleButtonsOpenHelpAndSettings() throws Exception {
        MainActivity main = StartTest.start();
        main.findViewById(R.id.title_help).performClick();
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(ConnectPowerActivity.class.getName(), help.getComponent().getClassName());
        assertNotNull(Robolectric.buildActivity(ConnectPowerActivity.class, help).setup().get()
                .findViewById(R.id.btn_next));

        main.findViewById(R.id.btn3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.setting).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertNotNull(Robolectric.buildActivity(SettingsActivity.class, settings).setup().get()
                .findViewById(R.id.btn_clear));
    }
}
