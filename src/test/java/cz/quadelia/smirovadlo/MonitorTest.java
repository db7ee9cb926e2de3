/*
 * Exercises the map's monitor view against the server that AppTest runs. Each test seeds fixes
 * with fix, launches MainActivity, and waits on asynchronous requests with await. Its assertions
 * then read the marker overlay, dialogs, toasts and the shared preferences the app writes.
 * Together they cover the latest fix per person, a failed request, the person dialog with
 * navigation and track loading, and the filter dialog. They also cover a cached answer drawn after
 * a restart, and how MapRemoteRequest drops answers that belong to an older request.
 */
package cz.quadelia.smirovadlo;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedOverlayWithFocus;
import org.osmdroid.views.overlay.OverlayItem;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MonitorTest extends AppTest {

    @Test
    public void monitorShowsLatestPositionOfEachPerson() throws Exception {
        // Two fixes for the same person an hour apart: only the later one, at latitude 50.09, may
        // become that person's marker.
        fix("alice", "kolo", "2026-12-01", "10:00:00", 50.08, 14.42, 200, 10);
        fix("alice", "kolo", "2026-12-01", "11:00:00", 50.09, 14.43, 210, 12);
        fix("bob", "auto", "2026-12-01", "09:00:00", 49.19, 16.60, 250, 50);
        MainActivity activity = launch();
        MapView map = monitor(activity);
        ItemizedOverlayWithFocus<OverlayItem> markers = markers(map);
        // Three fixes of two people give two markers, and the assertions rely on the person with
        // two fixes being item 0.
        assertEquals(2, markers.size());
        assertEquals("alice", markers.getItem(0).getTitle());
        assertEquals(50.09, markers.getItem(0).getPoint().getLatitude(), 1e-4);
        assertEquals("bob", markers.getItem(1).getTitle());
        // A marker's title carries the name and its snippet the vehicle.
        assertEquals("auto", markers.getItem(1).getSnippet());
    }

    @Test
    public void failedAnswerIsToasted() throws Exception {
        MainActivity activity = launch();
        // Stopping the server before the click makes the monitor request fail, which must show up
        // as a toast with the load error text.
        server.stop(0);
        activity.findViewById(R.id.ic_map_monitor).performClick();
        // The request runs off the main thread, so the test polls until any toast exists before
        // reading it.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Nepodařilo se načíst data!"));
    }

    @Test
    public void personDialogShowsSummaryAndAsksForTrackInFilterRange() throws Exception {
        // The name holds an ampersand and accented letters, so the summary check also shows it
        // arrives intact. The third fix is a day older, so the marker stays at 50.09.
        fix("Jana & Jiří", "kolo", "2026-12-01", "10:00:00", 50.08, 14.42, 200, 10);
        fix("Jana & Jiří", "kolo", "2026-12-01", "11:00:00", 50.09, 14.43, 210, 12);
        fix("Jana & Jiří", "kolo", "2026-11-30", "11:00:00", 50.07, 14.41, 210, 12);
        MainActivity activity = launch();
        MapView map = monitor(activity);
        // Tapping the first marker opens the person dialog, which ShadowDialog then returns as the
        // latest dialog.
        tap(map, markers(map).getItem(0).getPoint(), -10);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String info = ((TextView) dialog.findViewById(R.id.tv_info_window)).getText().toString();
        assertTrue(info, info.contains("Jana & Jiří") && info.contains("kolo") && info.contains("11:00:00") && info.contains("50.09"));
        // The navigation button starts a chooser, whose EXTRA_INTENT carries the real intent. The
        // pattern accepts either recent fix's coordinates with any further decimals.
        dialog.findViewById(R.id.dialog_mi_naviguj_google).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        String navigation = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString();
        assertTrue(navigation, navigation.matches("http://maps.google.com/maps\\?daddr=50\\.0[89]\\d*,14\\.4[23]\\d*"));
        // The person dialog is opened again by a fresh tap, this time for the track button.
        tap(map, markers(map).getItem(0).getPoint(), -10);
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialog_mi_zobraz).performClick();
        // The app records the track request as its last command in preferences, so the test waits
        // for that key.
        await(() -> prefs.getString("posledniPrikaz", "").equals(".trkdata"));
        // the monitor set the range from the day of the latest fix until now
        assertEquals(2, markers(map).size());
    }

    @Test
    public void filterFillsSpinnersFromPairsAndAsksMonitorWithChosenValues() throws Exception {
        // Within the range typed below there are three name–vehicle pairs, spread over two people
        // and three vehicles.
        fix("bob", "pesky", "2026-12-01", "09:00:00", 49.19, 16.60, 250, 5);
        fix("Jana & Jiří", "kolo", "2026-12-01", "10:00:00", 50.08, 14.42, 200, 10);
        fix("Jana & Jiří", "auto", "2026-12-01", "12:00:00", 50.10, 14.50, 220, 60);
        // This fix lies before the typed start of the range, so it must not be the latest: the
        // final marker sits at 50.10, not 50.20.
        fix("Jana & Jiří", "auto", "2026-10-01", "12:00:00", 50.20, 14.50, 220, 60);
        MainActivity activity = launch();
        MapView map = activity.findViewById(R.id.map);
        activity.findViewById(R.id.ic_map_filter).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Both radio buttons switch a bound to the date and time fields that are filled in right
        // after.
        dialog.findViewById(R.id.rb_filter_od_user).performClick();
        ((TextView) dialog.findViewById(R.id.et_filter_od_date)).setText("2026-11-01");
        ((TextView) dialog.findViewById(R.id.et_filter_od_time)).setText("00:00:00");
        dialog.findViewById(R.id.rb_filter_do_user).performClick();
        ((TextView) dialog.findViewById(R.id.et_filter_do_date)).setText("2026-12-31");
        ((TextView) dialog.findViewById(R.id.et_filter_do_time)).setText("23:59:59");
        // Each spinner starts with its "any" entry. So three name entries mean two people, and
        // four vehicle entries mean three vehicles.
        dialog.findViewById(R.id.button_nacti_jmena).performClick();
        Spinner jmeno = dialog.findViewById(R.id.spinner_f_jmeno);
        Spinner vehicle = dialog.findViewById(R.id.spinner_f_vehicle);
        await(() -> jmeno.getAdapter().getCount() == 3);
        assertEquals(4, vehicle.getAdapter().getCount());
        // Index 2 is the second person. After the looper runs, the vehicle spinner holds only that
        // person's two vehicles after the "any" entry.
        jmeno.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Jana & Jiří", jmeno.getSelectedItem());
        assertEquals(3, vehicle.getAdapter().getCount());
        assertEquals("auto", vehicle.getAdapter().getItem(2));
        // The "last vehicle only" box is checked by default, which is why the person with two
        // vehicles yields one marker.
        assertTrue(((CheckBox) dialog.findViewById(R.id.cb_last_vehicle_only)).isChecked());
        dialog.findViewById(R.id.dialog_filter_ok).performClick();
        // The map shows no monitor markers until the filtered answer arrives, so the test waits
        // for the overlay.
        await(() -> markers(map) != null);
        assertEquals(1, markers(map).size());
        assertEquals("auto", markers(map).getItem(0).getSnippet());
        assertEquals(50.10, markers(map).getItem(0).getPoint().getLatitude(), 1e-4);
    }

    @Test
    public void lastAnswerIsDrawnAgainAfterRestart() throws Exception {
        fix("bob", "pesky", "2026-12-01", "09:00:00", 49.19, 16.60, 250, 5);
        // The first launch loads and keeps a monitor answer. The second launch runs with the
        // server stopped, so its marker can only come from the kept answer.
        monitor(launch());
        server.stop(0);
        MapView map = launch().findViewById(R.id.map);
        assertEquals("bob", markers(map).getItem(0).getTitle());
    }

    @Test
    public void onlyTheAnswerToTheNewestRequestIsHandedOn() throws Exception {
        fix("bob", "pesky", "2026-12-01", "09:00:00", 49.19, 16.60, 250, 5);
        // Timestamp 2 is marked as the newest request, which makes a request carrying 1 outdated.
        prefs.edit().putLong("timestampScript", 2L).apply();
        // get() waits only for the background work.
        new MapRemoteRequest(RuntimeEnvironment.getApplication(), ".monitor", 1L).execute(url + "/nacti.php?prikaz=monitor").get();
        // Idling the main looper runs the step that would store the answer, so the check after it
        // can see whether the answer was stored.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.contains("vysledek.monitor"));
        // With the matching timestamp, the answer is stored under vysledek.monitor.
        new MapRemoteRequest(RuntimeEnvironment.getApplication(), ".monitor", 2L).execute(url + "/nacti.php?prikaz=monitor").get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getString("vysledek.monitor", "").contains("<NICK>bob</NICK>"));
    }
}
