/*
 * Tests location features of the main map. gpsFix pushes a GPS location through Robolectric's
 * LocationManager shadow and runs the main looper so listeners see it. The tests then tap the map
 * and press the centre and zoom buttons, reading markers, dialogs, toasts, preferences and button
 * backgrounds. A double click acts differently from a single one, so the looper clock is advanced
 * between clicks.
 */
package cz.quadelia.smirovadlo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

public class PositionTest extends AppTest {

    static void gpsFix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // Time and elapsed realtime come from Robolectric's clock, so the fix is stamped with the
        // test's current time.
        location.setTime(ShadowSystem.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int backgroundOf(MainActivity activity, int id) {
        // The shadow keeps the resource id a drawable came from, which shows which button state
        // drawable is set.
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void tapOnMapPlacesMarkerWhoseDialogShowsThePlace() throws Exception {
        MainActivity activity = launch();
        MapView map = activity.findViewById(R.id.map);
        // With no GPS fix yet, a tap on the map places a marker for the chosen place.
        tap(map, new GeoPoint(49.0, 14.0), 0);
        assertEquals("Pozice vybraná v mapě", markers(map).getItem(0).getTitle());
        // Tapping that marker itself opens its info dialog.
        tap(map, markers(map).getItem(0).getPoint(), -10);
        String info = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_mmi_info_window)).getText().toString();
        assertTrue(info, info.startsWith("Pozice vybraná v mapě"));

        // Once a fix exists at the tapped point, the new marker is labelled as the current
        // position instead.
        gpsFix(49.1, 14.1);
        tap(map, new GeoPoint(49.1, 14.1), 0);
        assertEquals("Moje aktuální pozice", markers(map).getItem(0).getTitle());
    }

    @Test
    public void centreOnMyPositionWithDoubleTapToFollow() throws Exception {
        MainActivity activity = launch();
        MapView map = activity.findViewById(R.id.map);
        activity.findViewById(R.id.ic_center_map).performClick();
        // Before any fix, the centre button only toasts that the position is not yet available.
        assertEquals("Aktuální pozice zatím není k dispozici", ShadowToast.getTextOfLatestToast());

        gpsFix(49.2, 16.6);
        activity.findViewById(R.id.ic_center_map).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        draw(map);
        assertEquals(49.2, map.getMapCenter().getLatitude(), 0.01);
        assertEquals(16.6, map.getMapCenter().getLongitude(), 0.01);
        // One click centres the map without following. Two clicks 300 ms apart act as a double tap
        // that turns following on, shown by the blue background.
        assertFalse(prefs.getBoolean("FollowLocationStatus", false));
        activity.findViewById(R.id.ic_center_map).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        activity.findViewById(R.id.ic_center_map).performClick();
        assertTrue(prefs.getBoolean("FollowLocationStatus", false));
        assertEquals(R.drawable.ic_btn_circle_blue, backgroundOf(activity, R.id.ic_center_map));
    }

    @Test
    public void zoomWithMyPositionDoubleTapKeepsMeInView() throws Exception {
        fix("alice", "kolo", "2026-12-01", "10:00:00", 50.08, 14.42, 200, 10);
        MainActivity activity = launch();
        MapView map = monitor(activity);
        gpsFix(49.2, 16.6);
        // The same double tap on the zoom button turns on zooming with my position. The visible
        // bounds must then hold both the GPS fix and the monitored marker.
        activity.findViewById(R.id.ic_zoom_with_my_pos).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        activity.findViewById(R.id.ic_zoom_with_my_pos).performClick();
        assertTrue(prefs.getBoolean("ZoomWithMyPosChecked", false));
        assertEquals(R.drawable.ic_btn_circle_blue, backgroundOf(activity, R.id.ic_zoom_with_my_pos));
        draw(map);
        assertTrue(map.getBoundingBox().contains(new GeoPoint(49.2, 16.6)));
        assertTrue(map.getBoundingBox().contains(new GeoPoint(50.08, 14.42)));
    }
}
