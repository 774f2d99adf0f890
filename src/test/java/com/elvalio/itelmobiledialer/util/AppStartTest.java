package com.elvalio.itelmobiledialer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.database.DataHelper;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appBootsWithItsApplicationAndResources() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MyApplication);
        assertEquals("sqlite://" + app.getString(2131623982) + "/log", DataHelper.logUri.toString());
        assertEquals(app.getString(com.elvalio.itelmobiledialer.R.string.crash_dialog_title),
                ResourceUtils.getString(com.elvalio.itelmobiledialer.R.string.crash_dialog_title));
    }
}
