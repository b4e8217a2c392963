/*
 * Runs the app with devices() returning no entries, so no device answers the search.
 */
package com.obderix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obderix.activity.SettingActivity;

import org.junit.Test;

public class NoDeviceTest extends AppTest {

    @Override
    protected String[] devices() {
        return new String[0];
    }

    @Test
    public void noAnswerShowsTheSearchButtonAndSearchesAgain() throws Exception {
        // With no answer, the search button is shown, the result area stays hidden and no center
        // is created. Pressing the button hides it and shows the progress view.
        SettingActivity setting = startApp();

        assertTrue(setting.findViewById(R.id.searchll).isShown());
        assertFalse(setting.findViewById(R.id.searchResult).isShown());
        assertNull(SettingActivity.center);

        setting.findViewById(R.id.searchbtn).performClick();
        assertTrue(setting.findViewById(R.id.searchProgress).isShown());
        assertFalse(setting.findViewById(R.id.searchll).isShown());
    }
}
