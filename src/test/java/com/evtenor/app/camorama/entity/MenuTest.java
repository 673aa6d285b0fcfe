/*
 * Builds a JSON menu reply by hand, loads it into Menu, and checks what Menu derives from it. That
 * covers the current mode, the white-balance id, the resolutions under the current mode's
 * resolution entry, the mode info's text and name resource, and the list of modes. A final setMode
 * must change the mode that getMode reports.
 */
package com.evtenor.app.camorama.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.evtenor.app.camorama.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The camera's menu reply, read through MenuItem, gives the current mode, its resolutions and the
 * mode names shown in the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /**
     * One menu entry as a JSON object. In this reply, the entries with valid 1 (photo, 1920,
     * sunny) are the ones the asserts expect as current.
     */
    private static String item(int id, int parentId, String name, int valid) {
        return "{\"id\":" + id + ",\"parent_id\":" + parentId + ",\"name\":\"" + name + "\",\"valid\":" + valid + "}";
    }

    @Test
    public void menuReplyGivesModeResolutionsAndNames() {
        // Modes have parent 0. Resolution 110 sits under video and 210 under photo, and the three
        // sizes sit under 210. Scene (60) holds sunny (620), which becomes wb_mode.
        String reply = "{\"menu\":[" + item(10, 0, "video", 0) + "," + item(20, 0, "photo", 1) + ","
                + item(30, 0, "continues", 0) + "," + item(50, 0, "highspeed", 0) + ","
                + item(60, 0, "scene", 0) + "," + item(110, 10, "resolution", 0) + ","
                + item(210, 20, "resolution", 1) + "," + item(2880, 210, "2880", 0) + ","
                + item(1920, 210, "1920", 1) + "," + item(1440, 210, "1440", 0) + ","
                + item(620, 60, "sunny", 1) + "]}";
        Menu menu = new Menu();
        menu.hydrateFromJsonForMenu(reply);

        assertEquals(Menu.MODE_PHOTO, menu.getMode());
        assertEquals(620, menu.wb_mode);
        List<String> names = new ArrayList<String>();
        for (MenuItem m : menu.getResolutionList(menu.getMode()))
            names.add(m.getName());
        // The photo mode's resolutions come back in reply order: 2880, 1920, 1440.
        assertEquals("[2880, 1920, 1440]", names.toString());
        SettingsModeEntity info = menu.getModeInfo();
        // The valid 1920 entry gives the text, with an S appended.
        assertEquals("1920S", info.getResolution());
        assertEquals(R.string.photo, info.getModeNameRes());
        assertFalse(RuntimeEnvironment.getApplication().getString(info.getModeNameRes()).isEmpty());

        List<Integer> nameRes = new ArrayList<Integer>();
        for (MenuItem m : menu.getModeList())
            nameRes.add(m.getNameRes());
        List<Integer> expected = new ArrayList<Integer>();
        expected.add(R.string.video);
        expected.add(R.string.photo);
        expected.add(R.string.continues);
        expected.add(R.string.highspeed);
        // Scene has parent 0 like the four modes, yet it is not in the mode list.
        assertEquals(expected, nameRes);

        menu.setMode(Menu.MODE_VIDEO, Menu.PARENT_ID_MODE);
        assertEquals(Menu.MODE_VIDEO, menu.getMode());
    }
}
