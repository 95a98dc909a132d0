/*
 * Drives ClockDayDream through the steps the dream manager would take and checks what its web view
 * loads: the clock page, then the stored settings once the page reports ready, then battery
 * updates until the dream is destroyed. It reuses MainActivityTest's helpers, which idle the main
 * looper so queued loads are visible.
 */
package uk.co.jallaren.harrypotterclock;

import static org.junit.Assert.assertEquals;
import static uk.co.jallaren.harrypotterclock.MainActivityTest.defaultPreferences;
import static uk.co.jallaren.harrypotterclock.MainActivityTest.lastUrl;
import static uk.co.jallaren.harrypotterclock.MainActivityTest.pageReady;
import static uk.co.jallaren.harrypotterclock.MainActivityTest.sendBattery;

import android.app.Activity;
import android.service.dreams.DreamService;
import android.view.Window;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class ClockDayDreamTest {

    @Test
    public void dreamShowsThePageWithSettingsAndBatteryUntilDestroyed() throws Exception {
        defaultPreferences().edit().putString("your_name", "Ann").putString("event1", "2020-12-25").commit();
        ClockDayDream dream = Robolectric.buildService(ClockDayDream.class).create().get();
        // the dream manager's part: hand the dream a window, then start it dreaming
        Method onWindowCreated = DreamService.class.getDeclaredMethod("onWindowCreated", Window.class);
        // onWindowCreated cannot be reached from the test directly, so reflection has to open it
        // first.
        onWindowCreated.setAccessible(true);
        onWindowCreated.invoke(dream, Robolectric.buildActivity(Activity.class).setup().get().getWindow());
        dream.onDreamingStarted();

        WebView webView = dream.findViewById(R.id.pdiWebView);
        assertEquals("file:///android_asset/clock.html", lastUrl(webView));
        pageReady(webView);
        // "2020-12-25" is sent as month "11" and day "25": months count from zero and the year is
        // not sent.
        assertEquals("javascript:loadSettings(\"Ann\",\"11\",\"25\")", lastUrl(webView));
        sendBattery(80, 0);
        assertEquals("javascript:notifyBatteryLevel(\"80\",\"0\")", lastUrl(webView));

        dream.onDestroy();
        sendBattery(20, 0);
        // After onDestroy, a new level of 20 leaves the last URL at 80, which shows the battery
        // receiver was unregistered.
        assertEquals("javascript:notifyBatteryLevel(\"80\",\"0\")", lastUrl(webView));

        // a dream destroyed before its page is ready has no receiver to unregister
        Robolectric.buildService(ClockDayDream.class).create().get().onDestroy();
    }
}
