package cz.quadelia.smirovadlo;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithMapButtonsAndMenu() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MapView map = (MapView) activity.findViewById(R.id.map);
        assertEquals(12, map.getZoomLevel());
        assertEquals("Mapnik", map.getTileProvider().getTileSource().name());
        assertEquals(activity.getString(R.string.openstreetmap), ((TextView) activity.findViewById(R.id.tvMapCopyright)).getText().toString());
    }
}
