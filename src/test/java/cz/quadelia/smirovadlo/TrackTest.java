/*
 * Checks how a track answer is shown and exported. showTrack seeds four fixes of one person and
 * vehicle, marks a fresh timestamp as the newest request, requests the track data with it, and
 * waits for markers. The tests then inspect markers, line overlays, the graph and statistics
 * views, and taps on track points. They also check the GPX file written to the public Downloads
 * folder and the error shown when it can't be written.
 */
package cz.quadelia.smirovadlo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.osmdroid.bonuspack.overlays.Polyline;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedOverlayWithFocus;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class TrackTest extends AppTest {

    MainActivity activity;
    MapView map;

    void showTrack() throws Exception {
        fix("bob", "kolo", "2026-12-01", "10:00:00", 50.00, 14.00, 200, 0);
        fix("bob", "kolo", "2026-12-01", "10:05:00", 50.00, 14.02, 210, 20);
        fix("bob", "kolo", "2026-12-01", "10:10:00", 50.00, 14.04, 230, 15);
        fix("bob", "kolo", "2026-12-01", "10:20:00", 50.00, 14.06, 260, 10);
        activity = launch();
        map = activity.findViewById(R.id.map);
        // The same timestamp is stored as the newest and passed to the request, so its answer is
        // not dropped as outdated.
        Long timestamp = System.currentTimeMillis();
        prefs.edit().putLong("timestampScript", timestamp).apply();
        new MapRemoteRequest(RuntimeEnvironment.getApplication(), ".trkdata", timestamp)
                .execute(url + "/nacti.php?prikaz=trkdata&jmeno=bob&vehicle=kolo");
        await(() -> markers(map) != null);
    }

    @Test
    public void trackViewDrawsLineMarkersLegendAndReactsToTaps() throws Exception {
        showTrack();
        ItemizedOverlayWithFocus<OverlayItem> points = markers(map);
        // Four points give four markers and three Polyline overlays, one fewer than the points.
        // The first and last markers are told apart by their uid suffixes.
        assertEquals(4, points.size());
        assertTrue(points.getItem(0).getUid().endsWith("START_POINT"));
        assertTrue(points.getItem(3).getUid().endsWith("END_POINT"));
        int lines = 0;
        for (Overlay overlay : map.getOverlays()) if (overlay instanceof Polyline) lines++;
        assertEquals(3, lines);
        View graph = activity.findViewById(R.id.graphView);
        View statistiky = activity.findViewById(R.id.ivStatistiky);
        assertNotNull(((BitmapDrawable) ((android.widget.ImageView) graph).getDrawable()).getBitmap());

        // Each click on the graph switches to the next style and saves it; from the default, four
        // clicks visit these styles in this order.
        String[] styles = {"RYCHLOST - VZDÁLENOST", "VÝŠKA - ČAS", "RYCHLOST - ČAS", "VÝŠKA - VZDÁLENOST"};
        for (String style : styles) {
            graph.performClick();
            assertEquals(style, prefs.getString("graphStyle", ""));
        }
        // The statistics view toggles the graph between hidden and shown.
        statistiky.performClick();
        assertEquals(View.INVISIBLE, graph.getVisibility());
        statistiky.performClick();
        assertEquals(View.VISIBLE, graph.getVisibility());

        // The first tap selects a point: its index is saved and its marker gets a bitmap unlike
        // the unselected ones.
        tap(map, points.getItem(1).getPoint(), 0);
        assertEquals(1, prefs.getInt("IndexOfLastPressedTrkDataPoint", -1));
        assertNotSame(((BitmapDrawable) points.getItem(1).getMarker(0)).getBitmap(),
                ((BitmapDrawable) points.getItem(2).getMarker(0)).getBitmap());
        // A second tap on the selected point opens its dialog, showing that point's date and time.
        tap(map, points.getItem(1).getPoint(), 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.tv_info_window)).getText().toString().contains("2026-12-01 10:05:00"));
        // Showing to the end reloads the track from the chosen point, so three of four points
        // remain, the first at the chosen time.
        dialog.findViewById(R.id.dialog_mi_zobraz_do_konce).performClick();
        await(() -> markers(map).size() == 3);
        assertTrue(markers(map).getItem(0).getUid().contains("10:05:00"));
    }

    @Test
    public void gpxExportWritesEveryPointOrReportsTheError() throws Exception {
        showTrack();
        // The file lands in the public Downloads directory, named from the track's name, vehicle
        // and date.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        activity.findViewById(R.id.ic_map_uloz_gpx).performClick();
        String report = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_sd_info_window)).getText().toString();
        assertTrue(report, report.startsWith("Data byla úspěšně uložena"));
        String gpx = new String(Files.readAllBytes(new File(downloads, "bob-kolo_2026-12-01.gpx").toPath()), "UTF-8");
        // Splitting on the trkpt tag gives one more piece than there are tags, hence the minus
        // one.
        assertEquals(4, gpx.split("<trkpt ").length - 1);
        // Point times are written in ISO form with a Z suffix.
        assertTrue(gpx.contains("<name>bob-kolo</name>") && gpx.contains("<time>2026-12-01T10:20:00Z</time>"));

        new File(downloads, "bob-kolo_2026-12-01.gpx").delete();
        // A directory with the file's name makes the write fail, so the dialog must report the
        // save error.
        new File(downloads, "bob-kolo_2026-12-01.gpx").mkdir();
        activity.findViewById(R.id.ic_map_uloz_gpx).performClick();
        report = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_sd_info_window)).getText().toString();
        assertEquals("Chyba při ukládání souboru!", report);
    }
}
