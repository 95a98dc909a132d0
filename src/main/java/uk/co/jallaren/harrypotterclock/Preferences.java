/*
 * Shows the settings screen, whose entries are inflated from the preferences XML resource and each
 * save their own value when their dialog closes.
 */
package uk.co.jallaren.harrypotterclock;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class Preferences extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
