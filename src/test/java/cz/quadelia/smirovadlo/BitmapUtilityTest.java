/*
 * Checks the drawn bitmaps by their pixels, using Robolectric's native graphics so that text and
 * paths are really rasterized. The statistics test counts separate bands of dark pixels and the
 * amount of them to see line breaks and bold text. The graph test reads the height of the blue
 * line at a share of the width for each style, and looks for the red marker. The graph data are
 * three points whose altitude rises and speed falls, while distance and time grow at different
 * rates.
 */
package cz.quadelia.smirovadlo;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapUtilityTest {

    final Context context = RuntimeEnvironment.getApplication();

    static boolean ink(int pixel) {
        // A pixel counts as ink when it is mostly opaque and its red is below half, so lighter
        // pixels and faint anti-aliased edges do not count.
        return Color.alpha(pixel) > 128 && Color.red(pixel) < 128;
    }

    /** How many separate horizontal bands of dark ink the image holds, and how much ink. */
    static int[] bandsAndInk(Bitmap bitmap) {
        int bands = 0, ink = 0;
        boolean previous = false;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            boolean row = false;
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (ink(bitmap.getPixel(x, y))) {
                    row = true;
                    ink++;
                }
            }
            // A band starts at a row with ink that follows a row without ink, so two text lines
            // with a gap between them give 2.
            if (row && !previous) bands++;
            previous = row;
        }
        return new int[] {bands, ink};
    }

    static int leftmostInk(Bitmap bitmap) {
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++) if (ink(bitmap.getPixel(x, y))) return x;
        return -1;
    }

    @Test
    public void statisticsMarkupBreaksLinesAndBoldsWithoutShowingTags() {
        assertEquals(1, bandsAndInk(BitmapUtility.writeStatistics(context, 400, 100, "Aa Bb", 0))[0]);
        assertEquals(2, bandsAndInk(BitmapUtility.writeStatistics(context, 400, 100, "Aa<NL>Bb", 0))[0]);
        Bitmap plain = BitmapUtility.writeStatistics(context, 400, 100, "Aa", 0);
        Bitmap bold = BitmapUtility.writeStatistics(context, 400, 100, "<B>Aa</B>", 0);
        // Bold draws thicker strokes and so more ink. The leftmost ink moves by at most 2 px,
        // which shows that the <B> tag text itself is not drawn.
        assertTrue(bandsAndInk(bold)[1] > bandsAndInk(plain)[1]);
        assertEquals(leftmostInk(plain), leftmostInk(bold), 2);
    }

    /** Height (0 bottom, 1 top) of the graph's blue line at the given share of the width. */
    static float lineHeightAt(Bitmap graph, float share) {
        int x = (int) (graph.getWidth() * share);
        for (int y = 0; y < graph.getHeight(); y++) {
            int pixel = graph.getPixel(x, y);
            // The line is the first pixel from the top that is strongly blue and not red. 1 - y /
            // height turns its position into 0 at the bottom and 1 at the top, and -1 means the
            // column has no line.
            if (Color.blue(pixel) > 200 && Color.red(pixel) < 100) return 1 - (float) y / graph.getHeight();
        }
        return -1;
    }

    static boolean hasRed(Bitmap bitmap) {
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++) {
                int pixel = bitmap.getPixel(x, y);
                // Only a strong red counts, so the black and blue drawing is not mistaken for the
                // marker.
                if (Color.red(pixel) > 200 && Color.green(pixel) < 80 && Color.blue(pixel) < 80) return true;
            }
        return false;
    }

    Bitmap graph(String style, int index) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("graphStyle", style).apply();
        ArrayList<GeoPoint> points = new ArrayList<>();
        for (int ele : new int[] {100, 200, 300}) points.add(new GeoPoint(50.0, 14.0, ele));
        // Times of 0, 1 and 10 min and total distances of 0, 1000 and 2000 m set the x axis.
        // Altitudes 100, 200 and 300 and speeds 30, 20 and 10 set the y axis.
        return BitmapUtility.makeTrkGraph(context, 400, 200, points, new ArrayList<>(Arrays.asList(0L, 60000L, 600000L)),
                new ArrayList<>(Arrays.asList(0, 1000, 1000)), new ArrayList<>(Arrays.asList(0, 1000, 2000)),
                new ArrayList<>(Arrays.asList(30f, 20f, 10f)), new ArrayList<>(Arrays.asList(0f, 60f, 8f)), index);
    }

    @Test
    public void graphStyleChoosesElevationOrSpeedAgainstDistanceOrTime() {
        // elevation rises, speed falls; the middle point is half way in distance but a tenth in time
        assertTrue(lineHeightAt(graph("VÝŠKA - VZDÁLENOST", -1), 0.9f) > 0.6f);
        // Speeds fall from 30 to 10, so near the right edge the speed line is low.
        assertTrue(lineHeightAt(graph("RYCHLOST - VZDÁLENOST", -1), 0.9f) < 0.4f);
        // At 0.3 of the width the distance graph is still between the first two altitudes, below
        // mid-height. In time the 200 m point has already passed, so that line is above
        // mid-height.
        assertTrue(lineHeightAt(graph("VÝŠKA - VZDÁLENOST", -1), 0.3f) < 0.5f);
        assertTrue(lineHeightAt(graph("VÝŠKA - ČAS", -1), 0.3f) > 0.5f);
        assertTrue(lineHeightAt(graph("RYCHLOST - ČAS", -1), 0.3f) < 0.5f);
        // Index -1 draws no marker, while index 1 draws the red line and dot.
        assertFalse(hasRed(graph("VÝŠKA - ČAS", -1)));
        assertTrue(hasRed(graph("VÝŠKA - ČAS", 1)));
    }
}
