/*
 * A full-screen activity that hosts the clock HTML page in a WebView and keeps the screen on with
 * a dim wake lock. onResume takes the lock and reloads the page. The page calls Bridge.ready(),
 * which sends the settings and registers for battery updates, and onPause undoes both. Each
 * battery update decides whether the lock stays held. Returning from the Preferences screen
 * resends the settings, and the about box is shown on first launch or from the menu.
 */
package uk.co.jallaren.harrypotterclock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import java.util.Calendar;

public class MainActivity extends Activity {

    private WebView webView;
    /**
     * Created the first time aquireTheScreenLock runs and reused afterwards; it stays null until
     * then.
     */
    private PowerManager.WakeLock wl;

    /**
     * Chooses the wake-lock state from each battery update. Level 29 releases the lock so the
     * screen can sleep, while 30 or a missing level (-1) acquires it. The level is then forwarded
     * to the page.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver(){
        public void onReceive(Context ctxt, Intent intent){
            int rawlevel = intent.getIntExtra("level", -1);
            int plugged = intent.getIntExtra("plugged", -1);
            if (rawlevel != -1 && rawlevel < 30) {
                releaseTheScreenLock();
            } else {
                aquireTheScreenLock();
            }
            if (webView != null) {
                webView.loadUrl("javascript:notifyBatteryLevel(\"" + String.valueOf(rawlevel) + "\",\"" + plugged + "\")");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Replaces the process-wide handler for uncaught exceptions on every thread.
        Thread.setDefaultUncaughtExceptionHandler(new UnexpectedExceptionHandler());

        // requestWindowFeature must come before setContentView, or the platform throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);
        // Has to follow setContentView, because addLegacyOverflowButton checks that the decor view
        // already exists.
        addLegacyOverflowButton(getWindow());

        webView = findViewById(R.id.pdiWebView);
        webView.setBackgroundColor(Color.BLACK);
        initialiseWebViewToWorkWithPdiDemo(webView);

        // The run count lives in its own private preferences file, separate from the default
        // preferences used for the name and date. A count of 0 shows the about box once, and 1 is
        // then stored.
        SharedPreferences settings = getSharedPreferences("HogwartsQuoteClock", Context.MODE_PRIVATE);
        int runCount = settings.getInt("runCount", 0);
        if (runCount == 0) {
            displayAboutBox();
        }
        runCount++;
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("runCount", runCount);

        editor.commit();
    }

    /**
     * The first call creates and acquires the lock. Later calls acquire only when it is not held,
     * so calls from onResume and every battery update never stack. Wake locks are
     * reference-counted by default, so this lets one release free the lock.
     */
    private void aquireTheScreenLock() {
        if (wl == null) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wl = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Harry Potter Clock");
            wl.acquire();
        } else if (!wl.isHeld()){
            wl.acquire();
        }
    }

    private void displayAboutBox() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("About Hogwarts Quote Clock");
        builder.setMessage("Disclaimer: This is an unofficial trivia app, made by fans for fans, and is not affiliated with, " +
                "sponsored or endorsed by " +
                "J.K. Rowling, Bloomsbury Publishing, or Warner Bros. or their affiliates in any way. All related intellectual property rights are the property of their respective owners. This app is intended for educational and information use only. " +
                "Harry Potter Series is based on J.K Rowling Books. The Harry Potter font used is from here http://www.dafont.com/harry-p.font");
        builder.setCancelable(true);
        // The listener is empty; the dialog dismisses itself when the button is pressed.
        builder.setPositiveButton("Ok got it", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // cancels the dialog.
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
    private void initialiseWebViewToWorkWithPdiDemo(WebView webView) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        WebViewClient webClient = new WebViewClient(){
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false keeps all navigation inside this WebView.
                return false;
            }
        };
        webView.setWebViewClient(webClient);
        webView.addJavascriptInterface(new WebAppInterface(this), "Bridge");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onResume(){
        super.onResume();
        aquireTheScreenLock();
        // Reloading on every resume restarts the page, which calls ready() again and re-registers
        // the receiver that onPause removed.
        webView.loadUrl("file:///android_asset/clock.html");
    }

    @Override
    public void onPause(){
        super.onPause();
        try {
            // Throws IllegalArgumentException if the page never called ready() before the pause.
            unregisterReceiver(broadcastReceiver);
        } catch (IllegalArgumentException e) {
            // the page has not called ready() yet, so the receiver is not registered
        }
        releaseTheScreenLock();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.menu_settings:
                Intent intent = new Intent(this, Preferences.class);
                // Request code 1 is the value onActivityResult matches to resend settings.
                startActivityForResult(intent, 1);
                handled = true;
                break;
            case R.id.menu_about:
                displayAboutBox();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * resultCode is ignored, so settings are resent however the preferences screen was closed.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                updateAppWithNewSettings();
                break;
            default:
                break;
        }
    }

    private void updateAppWithNewSettings() {
        final MainActivity activity = this;
        // ready() runs on a background thread, and WebView calls must run on the UI thread, so the
        // work is posted.
        webView.post(new Runnable() {
            @Override
            public void run() {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
                String name = preferences.getString("your_name", "");
                Calendar dateOfEvent1 = DatePreference.getDateFor(preferences, "event1");

                // Calendar.MONTH is zero-based, so a March date sends "2".
                String month = "" + dateOfEvent1.get(Calendar.MONTH);
                String date = "" + dateOfEvent1.get(Calendar.DAY_OF_MONTH);
                // the name is user input, so pass it as an escaped JS string literal
                webView.loadUrl("javascript:loadSettings("+JSONObject.quote(name)+",\""+month+"\",\""+date+"\")"); // load settings in the web app
            }
        });
    }

    private void releaseTheScreenLock() {
        // Releasing an unheld wake lock throws, so this runs only while the lock is held, which
        // allows calls from both onPause and low-battery updates.
        if (wl != null && wl.isHeld()) {
            wl.release();
        }
    }

    public class WebAppInterface {

        Context mContext;

        /**  Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void ready() {
            updateAppWithNewSettings();
            // Because battery broadcasts are sticky, the current level arrives at once, setting
            // the wake lock and the page's battery display right after the page is ready.
            registerReceiver(broadcastReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
    }

	public void addLegacyOverflowButton(Window window) {
		if (window.peekDecorView() == null) {
			// peekDecorView returns null until setContentView has created the decor.
			throw new RuntimeException("Must call addLegacyOverflowButton() after setContentView()");
		}
		// Reads FLAG_NEEDS_MENU_KEY by name at run time. Where the field does not exist, the
		// exception is ignored and the window is left unchanged, and where it exists the flag asks
		// for the legacy menu button that opens the options menu.
		try {
			window.addFlags(WindowManager.LayoutParams.class.getField(
					"FLAG_NEEDS_MENU_KEY").getInt(null));
		} catch (NoSuchFieldException e) {
		} catch (IllegalAccessException e) {
			Log.e("Could not access FLAG_NEEDS_MENU_KEY in addLegacyOverflowButton()",e);
		}
	}
}
