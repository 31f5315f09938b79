/*
 * Preference screen whose entries come from the preferences XML resource; the framework stores the
 * values in the default shared preferences.
 */
package infinity.skat.client;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Экран настроек программы.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
