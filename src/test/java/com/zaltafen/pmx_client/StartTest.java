/*
 * Launches the app from a fresh start and checks that it ends on the first-start help above the
 * kiosk, with an auth token stored and covers in the database. It then turns the network off,
 * dismisses the help and checks that the help finishes without a progress dialog left showing.
 */
package com.zaltafen.pmx_client;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.zaltafen.pmx_client.activities.HelpKioskActivity;
import com.zaltafen.pmx_client.activities.MainActivity;
import com.zaltafen.pmx_client.activities.SplashScreenActivity;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherCreatesTheAccountAndOpensTheKioskWithItsHelp() throws Exception {
        Host host = new Host();
        assertTrue(host.launch() instanceof SplashScreenActivity);

        host.runUntil(HelpKioskActivity.class, 30000);
        // Covers may be stored only after the help opens, so the host runs in 100 ms steps until
        // some exist, at most 100 times (10 s).
        for (int i = 0; i < 100 && DatabaseHelper.getCovers().isEmpty(); i++) {
            host.run(100);
        }

        List<Activity> open = host.open();
        assertEquals(2, open.size());
        assertTrue(open.get(0) instanceof MainActivity);
        assertTrue(open.get(1) instanceof HelpKioskActivity);
        assertFalse(TextUtils.isEmpty(PreferencesHelper.getAuthToken()));
        assertFalse(DatabaseHelper.getCovers().isEmpty());

        // the help closed while offline: no profile update can run, so no progress dialog may block the kiosk
        Activity help = open.get(1);
        host.setNetwork(false);
        Host.click(help, "Got it");
        // Robolectric does not hand a finished activity's result to the activity that started it,
        // so the help's result code is passed to MainActivity here.
        shadowOf(open.get(0)).receiveResult(new Intent(help, HelpKioskActivity.class), shadowOf(help).getResultCode(), null);
        host.run(1000);
        assertTrue(help.isFinishing());
        assertFalse("a progress dialog blocks the kiosk", ProgressDialogHelper.isShowing());
    }
}
