/*
 * Base for the Robolectric app tests. Before each test it starts TrackerServer on a free loopback
 * port and points the app's write and read URLs at it, and after each test it stops the server.
 * Helpers send a fix straight to the server, start MainActivity with tile downloads off, press the
 * monitor button, wait on a condition, draw the window and tap the map. Waiting idles the main
 * looper between checks, so HTTP answers and posted UI work get delivered inside the test.
 */
package cz.quadelia.smirovadlo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedOverlayWithFocus;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import trackerserver.TrackerServer;

/** Shared set-up: the tracker server stand-in on loopback, with the app's URL settings pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    HttpServer server;
    String url;
    SharedPreferences prefs;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from the server address.
        server = TrackerServer.start(0);
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // apply is enough here, since the in-memory preferences change at once for the activity
        // started later in the same process.
        prefs.edit().putString("pref_edit_url", url + "/zapis.php").putString("pref_edit_url_nacti", url + "/nacti.php").apply();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** MainActivity started; its map downloads no tiles, the tests reach only the server on loopback. */
    MainActivity launch() {
        // setup runs create, start and resume, with the URLs already set.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((MapView) activity.findViewById(R.id.map)).setUseDataConnection(false);
        return activity;
    }

    void fix(String jmeno, String vehicle, String datum, String cas, double lat, double lon, int ele, float speed) throws Exception {
        // Only the name is URL-encoded, so the other values must already be URL-safe as passed.
        HttpURLConnection connection = (HttpURLConnection) new URL(url + "/zapis.php?jmeno=" + URLEncoder.encode(jmeno, "UTF-8") + "&vehicle=" + vehicle
                + "&datum=" + datum + "&cas=" + cas + "&lat=" + lat + "&lon=" + lon + "&ele=" + ele + "&speed=" + speed).openConnection();
        assertTrue(connection.getResponseCode() == 200);
    }

    static ItemizedOverlayWithFocus<OverlayItem> markers(MapView map) {
        for (Overlay overlay : map.getOverlays()) {
            // Returns the first focus overlay, or null while the map has none yet.
            if (overlay instanceof ItemizedOverlayWithFocus) return (ItemizedOverlayWithFocus<OverlayItem>) overlay;
        }
        return null;
    }

    /** The monitor button pressed and its answer drawn. */
    static MapView monitor(MainActivity activity) throws InterruptedException {
        MapView map = activity.findViewById(R.id.map);
        activity.findViewById(R.id.ic_map_monitor).performClick();
        await(() -> markers(map) != null);
        return map;
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 tries 25 ms apart, about 5 s in all, running queued main-looper work between
        // checks. The test fails if the condition is still false after that.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** A frame of the whole window: map animations move on, markers get their bounds. */
    static void draw(View view) {
        View root = view.getRootView();
        // The bitmap matches the root view's size, so the root must already be laid out with a
        // nonzero size.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** The map drawn (markers get their bounds), then a tap on it dy pixels below the point, handed to the overlays as MapView hands them on. */
    static void tap(MapView map, IGeoPoint point, int dy) {
        draw(map);
        // The geo point is turned into a screen pixel with the projection of the frame just drawn,
        // and dy shifts the tap vertically from that pixel.
        Point pixel = map.getProjection().toPixels(point, null);
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, pixel.x, pixel.y + dy, 0);
        // The tap goes straight to the overlay manager, as the map would pass it, without gesture
        // detection. Idling then runs whatever the overlays posted.
        map.getOverlayManager().onSingleTapConfirmed(event, map);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
