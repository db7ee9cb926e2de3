/*
 * Tests the settings screen's checks on edited values. openSettings reaches the screen through the
 * main menu, and change calls a preference's change listener as the screen does before saving.
 * refused asserts both the rejection and the toast that names the reason. The tests also check the
 * restart warning while the tracker service runs, and that an accepted name reaches the tracker
 * screen.
 */
package cz.quadelia.smirovadlo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTest {

    ServiceController<SmirovadloService> tracker;

    @After
    public void stopTracker() {
        if (tracker != null) tracker.destroy();
    }

    SmirovadloPrefs openSettings() {
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        // The settings activity is built from the intent the menu click started, so it gets
        // whatever that intent carries.
        return Robolectric.buildActivity(SmirovadloPrefs.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    /** What the settings screen asks before it stores an edited value. */
    static boolean change(SmirovadloPrefs settings, String key, String value) {
        Preference preference = settings.findPreference(key);
        // Returns the listener's verdict without saving anything; the stored value changes only if
        // a test sets it.
        return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    static void refused(SmirovadloPrefs settings, String key, String value, int message) {
        assertFalse(key + "=" + value, change(settings, key, value));
        assertEquals(settings.getString(message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyOrTooLowValuesAreRefused() {
        SmirovadloPrefs settings = openSettings();
        refused(settings, "pref_edit_url", "", R.string.pref_edit_url_too_low);
        refused(settings, "pref_edit_url_name", "", R.string.pref_edit_url_name_too_low);
        // Values below 5 and values with a unit get the same too-low message, so a number that
        // can't be parsed counts as too low.
        refused(settings, "pref_gps_dist_updates", "4", R.string.pref_gps_dist_updates_too_low);
        refused(settings, "pref_gps_dist_updates", "5 m", R.string.pref_gps_dist_updates_too_low);
        refused(settings, "pref_gps_updates", "14", R.string.pref_gps_updates_too_low);
        // A number too large to parse is refused with the too-low message as well.
        refused(settings, "pref_gps_updates", "99999999999", R.string.pref_gps_updates_too_low);
        refused(settings, "pref_max_run_time", "12h", R.string.pref_max_run_time_too_low);
        // With the update interval at 7200, a run time of 1 is refused and 2 accepted, so the run
        // time's lower bound depends on that interval.
        prefs.edit().putString("pref_gps_updates", "7200").apply();
        refused(settings, "pref_max_run_time", "1", R.string.pref_max_run_time_too_low);
        assertTrue(change(settings, "pref_max_run_time", "2"));
        assertTrue(change(settings, "pref_max_run_time", "600000"));
        assertTrue(change(settings, "pref_gps_updates", "15"));
        assertTrue(change(settings, "pref_gps_dist_updates", "5"));
    }

    @Test
    public void changeWhileTrackerRunsAsksForRestart() {
        SmirovadloPrefs settings = openSettings();
        // With no tracker running, an accepted change shows no toast.
        assertTrue(change(settings, "pref_edit_url_name", "karel"));
        assertNull(ShadowToast.getTextOfLatestToast());
        // Creating the service is enough for the settings screen to treat the tracker as running.
        tracker = Robolectric.buildService(SmirovadloService.class).create();
        assertTrue(change(settings, "pref_gps_updates", "30"));
        assertEquals(settings.getString(R.string.toast_prefs_restart), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void acceptedNameIsShownOnTrackerScreen() {
        // The tracker screen is created first, so it is already open when the name changes.
        SmirovadloActivity trackerScreen = Robolectric.buildActivity(SmirovadloActivity.class).setup().get();
        SmirovadloPrefs settings = openSettings();
        assertTrue(change(settings, "pref_edit_url_name", "karel"));
        ((EditTextPreference) settings.findPreference("pref_edit_url_name")).setText("karel");
        // Running the looper delivers the change, and the open tracker screen then shows the
        // stopped status with the new name.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(trackerScreen.getString(R.string.smirovadlo_stopped, "karel"),
                ((TextView) trackerScreen.findViewById(R.id.tv_smirovadlo_status)).getText().toString());
    }
}
