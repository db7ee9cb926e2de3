/*
 * Runs the tracking service. One test starts it from the tracker screen, feeds two GPS fixes and
 * reads them back from the server as track points and as a monitor marker. Along the way it checks
 * the status text and the toolbar icon. The other test checks that the service stops itself once
 * the maximum run time has passed.
 */
package cz.quadelia.smirovadlo;

import static cz.quadelia.smirovadlo.PositionTest.gpsFix;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import java.net.URL;
import java.time.Duration;
import java.util.Scanner;

import org.junit.After;
import org.junit.Test;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class TrackerTest extends AppTest {

    ServiceController<SmirovadloService> tracker;

    @After
    public void stopTracker() {
        // Destroys the service only while it still counts as running, so one already stopped is
        // not destroyed twice.
        if (SmirovadloService.isRunning) tracker.destroy();
    }

    static int menuIcon(MainActivity activity) {
        // The icon follows the service state only after the menu is rebuilt and the looper has
        // run.
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = activity.findViewById(R.id.my_toolbar);
        return shadowOf(toolbar.getMenu().findItem(R.id.action_smirovadlo).getIcon()).getCreatedFromResId();
    }

    String track() throws Exception {
        try (Scanner in = new Scanner(new URL(url + "/nacti.php?prikaz=trkdata&jmeno=karel&vehicle=kolo").openStream(), "UTF-8")) {
            // The \A delimiter makes next() return the whole response in one piece.
            return in.useDelimiter("\\A").next();
        }
    }

    @Test
    public void trackerSendsFixesThatComeBackThroughMonitor() throws Exception {
        // An interval of 15 and a distance of 5 are the lowest values the settings accept.
        prefs.edit().putString("pref_edit_url_name", "karel").putString("pref_edit_url_vehicle", "kolo")
                .putString("pref_gps_updates", "15").putString("pref_gps_dist_updates", "5").apply();
        MainActivity main = launch();
        shadowOf(main).clickMenuItem(R.id.action_smirovadlo);
        SmirovadloActivity activity = Robolectric.buildActivity(SmirovadloActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        activity.findViewById(R.id.bt_smirovadlo_start_stop).performClick();
        // Robolectric records a started service without running it, so the test builds the service
        // from the captured intent and delivers the start command.
        Intent start = shadowOf(activity).getNextStartedService();
        assertEquals(SmirovadloService.class.getName(), start.getComponent().getClassName());
        tracker = Robolectric.buildService(SmirovadloService.class, start).create().startCommand(0, 1);
        assertEquals(activity.getString(R.string.smirovadlo_running, "karel"), ((TextView) activity.findViewById(R.id.tv_smirovadlo_status)).getText());
        assertEquals(R.drawable.ic_action_stop, menuIcon(main));

        gpsFix(50.00, 14.00);
        // Twenty seconds pass between the fixes, and the second lies 0.01° north, about 1.1 km, so
        // both the time and distance thresholds are exceeded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        gpsFix(50.01, 14.00);
        // Splitting on TP yields three pieces once two points are stored; a failing request counts
        // as not yet.
        await(() -> {
            try {
                return track().split("<TP>").length == 3;
            } catch (Exception e) {
                return false;
            }
        });
        MapView map = monitor(main);
        assertEquals("karel", markers(map).getItem(0).getTitle());
        assertEquals(50.01, markers(map).getItem(0).getPoint().getLatitude(), 1e-4);

        activity.findViewById(R.id.bt_smirovadlo_start_stop).performClick();
        // Clicking stop only records a stop request, so the test destroys the service itself
        // before checking that the icon returns to start.
        assertEquals(SmirovadloService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        tracker.destroy();
        assertEquals(R.drawable.ic_action_start, menuIcon(main));
    }

    @Test
    public void trackerStopsItselfAfterMaxRunTime() {
        // A run time of 2 must lead to a self-stop after 119 but within 121 minutes of creation.
        prefs.edit().putString("pref_max_run_time", "2").apply();
        tracker = Robolectric.buildService(SmirovadloService.class).create();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(119));
        assertFalse(shadowOf(tracker.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertTrue(shadowOf(tracker.get()).isStoppedBySelf());
    }
}
