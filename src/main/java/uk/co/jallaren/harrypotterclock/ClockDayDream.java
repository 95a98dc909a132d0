/*
 * Runs as a screen-saver dream that shows the bundled clock HTML page in a WebView and feeds it
 * data from the app. onDreamingStarted builds the view and loads the page. The page then calls
 * ready() through the "Bridge" JavaScript interface. That call pushes the saved name and event
 * date to the page and starts battery updates, which are forwarded as JavaScript calls until
 * onDestroy unregisters the receiver.
 */
package uk.co.jallaren.harrypotterclock;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.service.dreams.DreamService;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import java.util.Calendar;

public class ClockDayDream extends DreamService {

    private WebView webView;

    /**
     * Only gets broadcasts after ready() registers it. Each update becomes a notifyBatteryLevel
     * call with the level and plug state passed as strings, using "-1" where an extra is missing.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver(){
        public void onReceive(Context ctxt, Intent intent)
        {
            int rawlevel = intent.getIntExtra("level", -1);
            int plugged = intent.getIntExtra("plugged", -1);
            // webView is only assigned in onDreamingStarted, so any broadcast that arrives before
            // then is dropped rather than dereferencing null.
            if (webView != null) {
                webView.loadUrl("javascript:notifyBatteryLevel(\""+String.valueOf(rawlevel) + "\",\"" + plugged + "\")");
            }
        }
    };

    @Override
    public void onDreamingStarted() {
        super.onDreamingStarted();

        // Replaces the process-wide handler for uncaught exceptions on every thread, not just for
        // this dream.
        Thread.setDefaultUncaughtExceptionHandler(new UnexpectedExceptionHandler());

        setFullscreen(true);
        // With interaction off, a touch ends the dream instead of reaching the page.
        setInteractive(false);
        setScreenBright(false);

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.pdiWebView);
        webView.setBackgroundColor(Color.BLACK);
        initialiseWebViewToWorkWithPdiDemo(webView);
        // Loading the page is what leads to ready() being called, so this step indirectly starts
        // the settings push and the battery updates.
        webView.loadUrl("file:///android_asset/clock.html");
    }

    @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();
    }

    public void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered, which happens when the dream ends before the page reached ready().
        try {
            unregisterReceiver(broadcastReceiver);
        } catch (IllegalArgumentException e) {
            // the page has not called ready() yet, so the receiver is not registered
        }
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
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load any navigation itself rather than handing
                // the URL to another app.
                return false;
            }
        };
        webView.setWebViewClient(webClient);
        // Exposes WebAppInterface to page scripts as the global "Bridge"; only its
        // @JavascriptInterface methods are callable.
        webView.addJavascriptInterface(new WebAppInterface(this), "Bridge");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
    }

    private void updateAppWithNewSettings() {
        final ClockDayDream dream = this;
        // JavaScript-interface calls such as ready() arrive on a background thread, and WebView
        // methods must run on the UI thread, so the work is posted to the view.
        webView.post(new Runnable() {
            @Override
            public void run() {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(dream);
                String name = preferences.getString("your_name", "");

                Calendar dateOfEvent1 = DatePreference.getDateFor(preferences, "event1");

                // Calendar.MONTH is zero-based, so a March date sends "2", while DAY_OF_MONTH is
                // one-based.
                String month = "" + dateOfEvent1.get(Calendar.MONTH);
                String date = "" + dateOfEvent1.get(Calendar.DAY_OF_MONTH);
                // the name is user input, so pass it as an escaped JS string literal
                webView.loadUrl("javascript:loadSettings("+JSONObject.quote(name)+",\""+month+"\",\""+date+"\")"); // load settings in the web app
            }
        });
    }

    public class WebAppInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void ready() {
            updateAppWithNewSettings();
            // ACTION_BATTERY_CHANGED is sticky, so the receiver gets the current battery state
            // right after registering and the page is updated immediately.
            registerReceiver(broadcastReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
    }
}
