package cz.quadelia.smirovadlo;

import android.graphics.Point;
import org.junit.Test;
import org.osmdroid.views.MapView;

public class DebugTest extends AppTest {
    @Test
    public void debug() throws Exception {
        fix("alice", "kolo", "2026-12-01", "10:00:00", 50.08, 14.42, 200, 10);
        fix("bob", "auto", "2026-12-01", "09:00:00", 49.19, 16.60, 250, 50);
        MainActivity activity = launch();
        MapView map = activity.findViewById(R.id.map);
        activity.findViewById(R.id.ic_map_monitor).performClick();
        await(() -> MonitorTest.markers(map) != null);
        System.out.println("MAP " + map.getWidth() + "x" + map.getHeight() + " zoom " + map.getZoomLevel() + " center " + map.getMapCenter());
        Point p = map.getProjection().toPixels(MonitorTest.markers(map).getItem(0).getPoint(), null);
        System.out.println("PIXEL " + p + " overlays " + map.getOverlays());
        System.out.println("MARKER " + MonitorTest.markers(map).getItem(0).getMarker(0).getBounds());
        System.out.println("DIALOGS " + org.robolectric.shadows.ShadowDialog.getShownDialogs());
    }
}
