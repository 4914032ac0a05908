package com.zaltafen.pmx_client;

import android.app.Instrumentation;
import android.support.v4.widget.SwipeRefreshLayout;

import androidx.test.platform.app.InstrumentationRegistry;

import com.zaltafen.pmx_client.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;

/** A first start without network, in a process of its own: the app has no API links yet. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartOfflineTest {

    @Test
    public void storiesShownAgainStopLoading() throws Exception {
        Host host = new Host();
        host.setNetwork(false);
        MainActivity main = host.openKiosk();
        main.findViewById(R.id.kiosk_toolbar_toggle_articles_icon).performClick();
        host.run(1000);
        // the user leaves the app and comes back to the stories
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnResume(main);
        host.run(1000);
        SwipeRefreshLayout stories = (SwipeRefreshLayout) main.findViewById(R.id.fragment_articles_swipe_refresh_layout);
        assertFalse("the stories keep loading", stories.isRefreshing());
    }
}
