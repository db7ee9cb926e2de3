/*
 * Shows the app's preference screen from XML and attaches a change check to five preferences; each
 * check runs before a new value is stored, and returning false keeps the old value. Empty input is
 * refused with a short toast, numeric inputs are also refused below a minimum, and accepted values
 * that differ from the stored one bring a restart hint while SmirovadloService.isRunning is set.
 * The maximum run time is checked against the GPS interval already saved, not one pending on the
 * same screen.
 */
package cz.quadelia.smirovadlo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

public class SmirovadloPrefs extends PreferenceActivity {

	/**
	 * Action of the broadcast sent after an accepted name change.
	 */
	public static final String NOTIFICATION = "cz.quadelia.smirovadlo";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before the findPreference calls below, which find nothing until the XML is
		// loaded.
		addPreferencesFromResource(R.xml.preferences);

		Preference pref = findPreference("pref_edit_url");
		pref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean retVal = true;
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				// The stored value is still the old one here, because the listener runs before the
				// change is saved.
				String oldValue = prefs.getString("pref_edit_url", "0");
				if (newValue != null && newValue.toString().length() != 0) {
					if (SmirovadloService.isRunning && !newValue.toString().equals(oldValue)) {
						Toast.makeText(getApplicationContext(), getString(R.string.toast_prefs_restart), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.pref_edit_url_too_low), Toast.LENGTH_SHORT).show();
					retVal = false;
    			}
				return retVal;
			}
		});

		pref = findPreference("pref_edit_url_name");
		pref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean retVal = true;
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				String oldValue = prefs.getString("pref_edit_url_name", "guest");
				if (newValue != null && newValue.toString().length() != 0) {
					if (SmirovadloService.isRunning && !newValue.toString().equals(oldValue)) {
						Toast.makeText(getApplicationContext(), getString(R.string.toast_prefs_restart), Toast.LENGTH_LONG).show();
					}
					// Sent on every accepted name change, even when the name is unchanged or the
					// service is not running.
					Intent intent = new Intent(SmirovadloPrefs.NOTIFICATION);
					sendBroadcast(intent);
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.pref_edit_url_name_too_low), Toast.LENGTH_SHORT).show();
					retVal = false;
    			}
				return retVal;
			}
		});

		pref = findPreference("pref_gps_dist_updates");
		pref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean retVal = true;
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				// The stored string is expected to be a whole number, as the checks below only
				// accept such values.
				int oldValue = Integer.parseInt(prefs.getString("pref_gps_dist_updates", "0"));
				// For example, "4" gives 4, below 5, and is refused; "abc" gives -1 and is refused
				// too.
				if (newValue != null && newValue.toString().length() != 0 && toInt(newValue) >= 5) {
					if (SmirovadloService.isRunning && toInt(newValue) != oldValue) {
						Toast.makeText(getApplicationContext(), getString(R.string.toast_prefs_restart), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.pref_gps_dist_updates_too_low), Toast.LENGTH_SHORT).show();
					retVal = false;
    			}
				return retVal;
			}
		});

		pref = findPreference("pref_gps_updates");
		pref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean retVal = true;
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				int oldValue = Integer.parseInt(prefs.getString("pref_gps_updates", "0"));
				// For example, "14" is refused and "15" is kept.
				if (newValue != null && newValue.toString().length() != 0 && toInt(newValue) >= 15) {
					if (SmirovadloService.isRunning && toInt(newValue) != oldValue) {
						Toast.makeText(getApplicationContext(), getString(R.string.toast_prefs_restart), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.pref_gps_updates_too_low), Toast.LENGTH_SHORT).show();
					retVal = false;
    			}
				return retVal;
			}
		});

		pref = findPreference("pref_max_run_time");
		pref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean retVal = true;
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				// Reads the saved interval, so this check follows whatever interval was accepted
				// last.
				int prefGpsUpdates = Integer.parseInt(prefs.getString("pref_gps_updates", "0"));
				int oldValue = Integer.parseInt(prefs.getString("pref_max_run_time", "0"));
				// max run time is in hours, GPS update interval in seconds
				if (newValue != null && newValue.toString().length() != 0 && (toInt(newValue) * 3600L) >= prefGpsUpdates) {
					if (SmirovadloService.isRunning && toInt(newValue) != oldValue) {
						// This restart hint uses the short toast and the refusal below the long
						// one, the reverse of the other preferences.
						Toast.makeText(getApplicationContext(), getString(R.string.toast_prefs_restart), Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.pref_max_run_time_too_low), Toast.LENGTH_LONG).show();
					retVal = false;
    			}
				return retVal;
			}
		});
	}

	/** The whole number in an edited value, or -1, which every check here refuses, when it holds none in int range. */
	private static int toInt(Object newValue) {
		try {
			// Callers check for null and empty first, so only text that is not a number in int
			// range reaches the catch.
			return Integer.parseInt(newValue.toString());
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
