/*
 * Checks, under Robolectric, what MainActivity and the settings screen do and which URLs the
 * clock's web view loads. The static helpers play the parts from outside the app, namely the page
 * calling Bridge.ready, battery broadcasts and the default preferences, and each idles the main
 * looper so queued work has run before anything is asserted. ClockDayDreamTest uses the same
 * helpers. The tests keep the order the app needs: the page loads, reports ready, and only then
 * receives settings and battery levels.
 */
package uk.co.jallaren.harrypotterclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.DatePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static String lastUrl(WebView webView) {
        // Idling first lets loads queued on the main looper run; only the latest URL is returned,
        // so each assertion sees just the last load.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** Plays the page's part: clock.html calls Bridge.ready() once it has loaded. */
    static void pageReady(WebView webView) throws Exception {
        // The bridge is looked up by its registered name and called by reflection, so the test
        // depends only on the method name "ready" and not on the bridge's class.
        Object bridge = shadowOf(webView).getJavascriptInterface("Bridge");
        bridge.getClass().getMethod("ready").invoke(bridge);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void sendBattery(int level, int plugged) {
        // The level and plugged extras are what the app forwards to the page, so a call with 50
        // and 2 is expected to load notifyBatteryLevel("50","2").
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static SharedPreferences defaultPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.pdiWebView);
    }

    private static AlertDialog openDialog(Preferences preferences, int position) {
        // Positions follow the order of the preferences XML: the tests use 0 for "your_name" and 1
        // for the date entry "event1".
        preferences.getListView().performItemClick(null, position, position);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Native graphics make the canvas report the transform the view really applied, which the
     * matrix check below relies on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void startLoadsThePageHoldsTheLockAndShowsAboutOnTheFirstRunOnly() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the layout's web view starts top-down: it draws its page turned a quarter turn
        final float[] drawnWith = new float[9];
        webView(activity).setBackground(new ColorDrawable() {
            @Override
            public void draw(Canvas canvas) {
                // The background is drawn inside the view's own transform, so this captures the
                // matrix the page is drawn with.
                canvas.getMatrix().getValues(drawnWith);
            }
        });
        webView(activity).draw(new Canvas());
        // A quarter turn has the matrix [0, -1; 1, 0], so MSKEW_Y, holding the sine of 90 degrees,
        // is 1.
        assertEquals(1f, drawnWith[Matrix.MSKEW_Y], 0f);

        assertEquals("file:///android_asset/clock.html", lastUrl(webView(activity)));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(about.isShowing());

        // The second launch shares the same preferences, so it shows no new about box and the
        // latest dialog is still the first one.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertSame(about, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void readyPageGetsTheStoredNameAndDate() throws Exception {
        defaultPreferences().edit().putString("your_name", "Ann").putString("event1", "2020-03-07").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        pageReady(webView(activity));

        // "2020-03-07" becomes month "2" and day "7", because months count from zero.
        assertEquals("javascript:loadSettings(\"Ann\",\"2\",\"7\")", lastUrl(webView(activity)));
    }

    @Test
    public void batteryReachesThePageAndTheLockFollowsTheLevel() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        WebView webView = webView(controller.get());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        pageReady(webView);

        // The test fixes only these two points: at 10% and unplugged the lock is let go, and at
        // 50% with plugged 2 it is taken again.
        sendBattery(10, 0);
        assertEquals("javascript:notifyBatteryLevel(\"10\",\"0\")", lastUrl(webView));
        assertFalse(lock.isHeld());
        sendBattery(50, 2);
        assertEquals("javascript:notifyBatteryLevel(\"50\",\"2\")", lastUrl(webView));
        assertTrue(lock.isHeld());

        // Pausing releases the lock and stops battery delivery, so the later 60% never reaches the
        // page and does not take the lock back.
        controller.pause();
        assertFalse(lock.isHeld());
        sendBattery(60, 2);
        assertEquals("javascript:notifyBatteryLevel(\"50\",\"2\")", lastUrl(webView));
        assertFalse(lock.isHeld());

        // paused again before the reloaded page is ready: nothing to unregister
        controller.resume().pause();
        assertFalse(lock.isHeld());
    }

    @Test
    public void aboutMenuShowsTheAboutBox() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog firstRun = ShadowAlertDialog.getLatestAlertDialog();
        firstRun.dismiss();

        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_about));

        assertNotSame(firstRun, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void settingsMadeOnTheSettingsScreenReachThePage() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        pageReady(webView(activity));

        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_settings));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Preferences.class.getName(), started.intent.getComponent().getClassName());
        // MainActivity reloads the settings when a result arrives for this request code, which
        // receiveResult below passes back.
        assertEquals(1, started.requestCode);

        Preferences preferences = Robolectric.buildActivity(Preferences.class, started.intent).setup().get();
        AlertDialog nameDialog = openDialog(preferences, 0);
        ((EditTextPreference) preferences.findPreference("your_name")).getEditText().setText("Ann \"the\" Witch");
        click(nameDialog, DialogInterface.BUTTON_POSITIVE);
        AlertDialog dateDialog = openDialog(preferences, 1);
        ((DatePicker) shadowOf(dateDialog).getView()).updateDate(2027, Calendar.MARCH, 7);
        click(dateDialog, DialogInterface.BUTTON_POSITIVE);

        // The settings screen never really finishes here, so the result is handed to MainActivity
        // by hand, as if it had.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);

        // Each quotation mark in the name arrives as \" inside the call, and the date 2027-03-07
        // sends month "2" and day "7" with no year.
        assertEquals("javascript:loadSettings(\"Ann \\\"the\\\" Witch\",\"2\",\"7\")", lastUrl(webView(activity)));
    }

    @Test
    public void cancelledDateStoresNothingAndAnUnreadableDateGivesToday() {
        Calendar today = Calendar.getInstance();
        Preferences preferences = Robolectric.buildActivity(Preferences.class).setup().get();
        AlertDialog dateDialog = openDialog(preferences, 1);
        DatePicker picker = (DatePicker) shadowOf(dateDialog).getView();
        // With nothing stored, the picker opens on today's date.
        assertEquals(today.get(Calendar.MONTH), picker.getMonth());
        assertEquals(today.get(Calendar.DAY_OF_MONTH), picker.getDayOfMonth());
        picker.updateDate(2027, Calendar.MARCH, 7);
        // Cancelling after changing the picker must leave "event1" unset.
        click(dateDialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(defaultPreferences().contains("event1"));

        defaultPreferences().edit().putString("event1", "not a date").commit();
        Calendar read = DatePreference.getDateFor(defaultPreferences(), "event1");
        assertEquals(today.get(Calendar.YEAR), read.get(Calendar.YEAR));
        // Only the year and the day of the year are compared, since the time of day read back is
        // whatever the moment of the call was.
        assertEquals(today.get(Calendar.DAY_OF_YEAR), read.get(Calendar.DAY_OF_YEAR));
    }

    @Test
    public void uncaughtExceptionIsWrittenToTheLogFile() throws Exception {
        // The handler is checked only after the activity is set up, so setup must have installed
        // it.
        Robolectric.buildActivity(MainActivity.class).setup();

        // Calling the handler directly keeps the test thread alive while exercising the same path
        // a real crash would take.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                new IllegalStateException("the clock stopped"));

        String log = new String(Files.readAllBytes(
                new File(Environment.getExternalStorageDirectory(), "DoodleBird/app.log").toPath()));
        assertTrue(log.contains("java.lang.IllegalStateException: the clock stopped"));
        // A frame of this test method in the file shows that the whole stack trace was written,
        // not just the message.
        assertTrue(log.contains("at uk.co.jallaren.harrypotterclock.MainActivityTest.uncaughtException"));
    }
}
