package com.zaltafen.pmx_client;

import android.app.Activity;
import android.text.TextUtils;

import com.zaltafen.pmx_client.activities.HelpKioskActivity;
import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.activities.SplashScreenActivity;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherCreatesTheAccountAndOpensTheKioskWithItsHelp() throws Exception {
        Host host = new Host();
        assertTrue(host.launch() instanceof SplashScreenActivity);

        host.runUntil(HelpKioskActivity.class, 30000);
        for (int i = 0; i < 100 && DatabaseHelper.getCovers().isEmpty(); i++) {
            host.run(100);
        }

        List<Activity> open = host.open();
        assertEquals(2, open.size());
        assertTrue(open.get(0) instanceof MainActivity);
        assertTrue(open.get(1) instanceof HelpKioskActivity);
        assertFalse(TextUtils.isEmpty(PreferencesHelper.getAuthToken()));
        assertFalse(DatabaseHelper.getCovers().isEmpty());
    }
}
