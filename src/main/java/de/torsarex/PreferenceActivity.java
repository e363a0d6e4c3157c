package de.torsarex;

import android.os.Bundle;
import android.preference.Preference;

/**
 * Settings screen with the push switch. Switching it off unregisters the device's token,
 * switching it on registers the device again.
 */
public class PreferenceActivity extends android.preference.PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        findPreference(MainActivity.PROPERTY_PUSH).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if ((Boolean) newValue) {
                    MainActivity.registerPush(getApplicationContext());
                } else {
                    MainActivity.unregisterPush(getApplicationContext());
                }
                return true;
            }
        });
    }
}
