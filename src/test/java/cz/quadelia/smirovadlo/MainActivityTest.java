package cz.quadelia.smirovadlo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import java.net.URL;
import java.time.Duration;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.TilesOverlay;
import org.osmdroid.views.overlay.compass.CompassOverlay;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppTest {

    static int count(MapView map, Class<?> type) {
        int n = 0;
        // Counts overlays of a type, subclasses included, using isInstance.
        for (Overlay overlay : map.getOverlays()) if (type.isInstance(overlay)) n++;
        return n;
    }

    @Test
    public void startsWithMapButtonsAndMenu() {
        MainActivity activity = launch();
        MapView map = activity.findViewById(R.id.map);
        assertEquals(12, map.getZoomLevel());
        assertEquals(49.27, map.getMapCenter().getLatitude(), 0.01);
        assertEquals(14.27, map.getMapCenter().getLongitude(), 0.01);
        assertEquals("Mapnik", map.getTileProvider().getTileSource().name());
        assertEquals(activity.getString(R.string.openstreetmap), ((TextView) activity.findViewById(R.id.tvMapCopyright)).getText().toString());
        assertEquals(1, count(map, ScaleBarOverlay.class));
        assertEquals(1, count(map, CompassOverlay.class));
        assertEquals(1, count(map, MyLocationNewOverlay.class));
        Menu menu = ((Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu();
        // The start/stop item must show the start icon, checked through the resource the icon was
        // created from.
        assertEquals(R.drawable.ic_action_start, shadowOf(menu.findItem(R.id.action_smirovadlo).getIcon()).getCreatedFromResId());
        assertNotNull(menu.findItem(R.id.action_settings));
        assertNotNull(activity.findViewById(R.id.ic_map_choose));
    }

    static void chooseMap(MainActivity activity, int mapId, int checkBoxId) {
        // Opens the chooser, picks a map radio button, clicks the check box and confirms. Each
        // call clicks the box again, so successive calls switch it on and off in turn.
        activity.findViewById(R.id.ic_map_choose).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(mapId).performClick();
        dialog.findViewById(checkBoxId).performClick();
        dialog.findViewById(R.id.dialog_ok).performClick();
        // Idling lets the work posted by the OK click run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void chooseMapChangesTileSourceCopyrightAndOverlays() throws Exception {
        MainActivity activity = launch();
        MapView map = activity.findViewById(R.id.map);
        chooseMap(activity, R.id.map_mapyCzTurist, R.id.checkBoxOpenSkiMap);
        assertEquals("Mapy.cz - turistická", map.getTileProvider().getTileSource().name());
        assertEquals(activity.getString(R.string.mapycz), ((TextView) activity.findViewById(R.id.tvMapCopyright)).getText().toString());
        // The first click on the check box turned the ski layer on, which adds one tiles overlay.
        assertEquals(1, count(map, TilesOverlay.class));

        chooseMap(activity, R.id.map_googleHybrid, R.id.checkBoxOpenSkiMap);
        assertEquals("Google_hybrid", map.getTileProvider().getTileSource().name());
        assertEquals(activity.getString(R.string.googlemaps), ((TextView) activity.findViewById(R.id.tvMapCopyright)).getText().toString());
        // The second click on the same check box turned the ski layer off again, so no tiles
        // overlay is left.
        assertEquals(0, count(map, TilesOverlay.class));
        // The hybrid source always uses one host, while the basic source spreads its tiles over
        // four numbered hosts.
        assertEquals("mt0.google.com", new URL(tileUrl(map)).getHost());

        chooseMap(activity, R.id.map_googleBasic, R.id.checkBoxOpenSkiMap);
        assertTrue(new URL(tileUrl(map)).getHost().matches("mt[0-3]\\.google\\.com"));
        chooseMap(activity, R.id.map_mapyCzLetecka, R.id.checkBoxOpenSkiMap);
        String aerial = map.getTileProvider().getTileSource().name();
        chooseMap(activity, R.id.map_mapyCzHybrid, R.id.checkBoxOpenSkiMap);
        // the tile cache is kept per source name
        assertNotEquals(aerial, map.getTileProvider().getTileSource().name());
    }

    static String tileUrl(MapView map) {
        // Builds the URL that the current online source would request for zoom 12, x 2210, y 1400.
        return ((OnlineTileSourceBase) map.getTileProvider().getTileSource()).getTileURLString(new MapTile(12, 2210, 1400));
    }

    @Test
    public void zoomButtonsZoomInAndOut() {
        MainActivity activity = launch();
        MapView map = activity.findViewById(R.id.map);
        activity.findViewById(R.id.ic_map_zoom_in).performClick();
        // A second of idle looper time lets the zoom animation run, and the drawn frame then
        // settles the level before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        draw(map);
        assertEquals(13, map.getZoomLevel());
        activity.findViewById(R.id.ic_map_zoom_out).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        draw(map);
        assertEquals(12, map.getZoomLevel());
    }

    @Test
    public void aboutShowsNameAndVersion() {
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_about);
        // The menu item starts AboutActivity. Its intent is taken from the shadow, and the
        // activity is built from that intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        String text = ((TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
        // The text must begin with the app name and the version line, and the assertion message
        // shows the whole text when it fails.
        assertTrue(text, text.startsWith("Šmírovadlo\nverze 1.0"));
    }

    @Test
    public void exitSavesMapStateAndEnds() {
        MainActivity activity = launch();
        ((MapView) activity.findViewById(R.id.map)).getController().setCenter(new GeoPoint(50.08, 14.42));
        activity.findViewById(R.id.ic_map_zoom_in).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        draw(activity.findViewById(R.id.map));
        shadowOf(activity).clickMenuItem(R.id.action_exit);
        assertTrue(activity.isFinishing());
        // After exit the zoom is already in the preferences, and the new launch below restores
        // both zoom and centre from them.
        assertEquals(13, prefs.getInt("mapZoomLevel", 0));
        MapView map = launch().findViewById(R.id.map);
        assertEquals(13, map.getZoomLevel());
        assertEquals(50.08, map.getMapCenter().getLatitude(), 0.01);
    }
}
