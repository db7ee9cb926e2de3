/*
 * Stand-in for OSMBonusPack's Polyline, which no registry here serves. It keeps only the members
 * that MainActivity calls and hands the drawing on to osmdroid's own PathOverlay.
 */
package org.osmdroid.bonuspack.overlays;

import android.content.Context;
import android.graphics.Color;

import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.PathOverlay;

public class Polyline extends PathOverlay {

    public Polyline(Context ctx) {
        super(Color.BLACK, ctx);
    }

    public void setPoints(List<GeoPoint> points) {
        clearPath();
        for (GeoPoint point : points) {
            addPoint(point);
        }
    }
}
