/*
 * Shows tracked people and recorded tracks on an osmdroid map, and lets the user choose base maps
 * and filters, save a track as GPX and share positions. Buttons and dialogs build query URLs and
 * start MapRemoteRequest with a suffix (.monitor, .trkdata or .dvojice). Results are received as
 * broadcasts whose action is MAPREQNOTIFICATION plus that suffix, and the activity receiver hands
 * .monitor and .trkdata answers to zobrazMonitorDataDoMapy or zobrazTrackDataDoMapy. Each redraw
 * calls clearMapOverlays, then addMyBasicOverlays, then adds the result overlays on top. Map
 * position, filter choices, toggles and the last command are kept in the default
 * SharedPreferences, so vykresliAktualniVysledek can rebuild the view on resume or after a base
 * map change.
 */
package cz.quadelia.smirovadlo;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.osmdroid.ResourceProxy;
import org.osmdroid.bonuspack.overlays.Polyline;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.ResourceProxyImpl;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.ItemizedOverlayWithFocus;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.TilesOverlay;
import org.osmdroid.views.overlay.compass.CompassOverlay;
import org.osmdroid.views.overlay.compass.InternalCompassOrientationProvider;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class MainActivity extends AppCompatActivity {

    /**
     * Action broadcast by the OK button of showChooseMapDialog; the activity receiver reacts by
     * applying the stored tile source again and redrawing the last result with zoom, so overlay
     * checkbox changes take effect too.
     */
    public static final String CHANGE_MAP_NOTIFICATION = "cz.quadelia.smirovadlo.ChangeMap";
    /**
     * Prefix only: the real actions append ".monitor", ".trkdata" or ".dvojice", and the matching
     * string extra is named "vysledek" plus the same suffix.
     */
    public static final String MAPREQNOTIFICATION = "cz.quadelia.smirovadlo.MapRequest";

    /**
     * Window in milliseconds within which a second tap on the zoom-with-my-position or centre-map
     * button counts as a double tap and toggles that button's mode.
     */
    private int doubleClickDelay = 1000;    //sensitivita 1 sekunda
    /**
     * Created in initMap with custom tap handling. clearMapOverlays removes it from the map and
     * addMyBasicOverlays adds it back; location updates are switched on in onResume and off in
     * onPause.
     */
    MyLocationNewOverlay myLocationNewOverlay;
    /**
     * Created and enabled in initMap, re-added last by addMyBasicOverlays after each clear, and
     * enabled or disabled together with the location overlay.
     */
    CompassOverlay mCompassOverlay;
    /**
     * Taken from the map view in initMap; used by the zoom buttons, the centre button and to cap
     * the zoom at 15 after fitting a result.
     */
    private MapController mapController;
    /**
     * Key of the current base map, read by chooseBaseMapTileSource; any value that matches none of
     * its cases falls back to the MAPNIK tile source.
     */
    private String currMapDescription;

    /**
     * Reassigned by several methods, always to the default preferences; the first assignment
     * happens in initMap, so code that reads it must run after that.
     */
    SharedPreferences preferences;
    /**
     * Built in initMap and passed to every item overlay; also supplies the display DPI for the tap
     * distance and the person bitmap for the location icon anchor.
     */
    private ResourceProxy mResourceProxy;

    /**
     * In-memory copies of the overlay checkboxes, refreshed from preferences on each
     * addMyBasicOverlays call.
     */
    private Boolean openSkiMapOverlayVisible;
    private Boolean openSnowMapOverlayVisible;

    /**
     * Items of the last monitor result, in response order. showMonitorItemDialog reads the nick
     * (title) and vehicle (snippet) by the tapped index, so this must be the same list handed to
     * the overlay.
     */
    ArrayList<OverlayItem> monitorOverlayItemArray;

    public Toolbar myToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Toolbar
        myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        // Forces onPrepareOptionsMenu to run so the toolbar shows the start or stop icon matching
        // the service state.
        invalidateOptionsMenu();

         // register receivers
        registerReceiver(receiver, new IntentFilter(MAPREQNOTIFICATION + ".monitor"));
        // One receiver object is registered under three filters; the single unregisterReceiver
        // call in onDestroy removes all of them.
        registerReceiver(receiver, new IntentFilter(MAPREQNOTIFICATION + ".trkdata"));
        registerReceiver(receiver, new IntentFilter(CHANGE_MAP_NOTIFICATION));

        // Order matters: initMap creates preferences, mResourceProxy and both overlays that the
        // later steps and onResume use, and initProgressCekej must run before any
        // showProgressCekej or dismissProgressCekej call.
        initMap();
        chooseBaseMapTileSource();
        initMapButtons();
        initProgressCekej();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Location and compass run only while the activity is in the foreground; onPause switches
        // them off again.
        myLocationNewOverlay.enableMyLocation();
        mCompassOverlay.enableCompass();
        invalidateOptionsMenu();

       // Writes the stored toggle back unchanged and paints the button to match it, because
       // initMapButtons sets only click handlers and no initial background.
       preferences = PreferenceManager.getDefaultSharedPreferences(this);
       if (preferences.getBoolean("ZoomWithMyPosChecked", false)) {
            preferences.edit().putBoolean("ZoomWithMyPosChecked", true).apply();
            findViewById(R.id.ic_zoom_with_my_pos).setBackgroundResource(R.drawable.ic_btn_circle_blue);
        } else {
            preferences.edit().putBoolean("ZoomWithMyPosChecked", false).apply();
            findViewById(R.id.ic_zoom_with_my_pos).setBackgroundResource(R.drawable.ic_btn_circle_standard);
        }
        // Redraws the last stored result without zooming, so the viewport restored by initMap or
        // left by the user stays where it is.
        vykresliAktualniVysledek(false);
    }

    @Override
    protected void onPause() {
        // Centre and zoom are persisted on every pause so initMap can restore them the next time
        // the activity is created.
        super.onPause();
        //save actual state of Map
        saveActualState();
        myLocationNewOverlay.disableMyLocation();
        mCompassOverlay.disableCompass();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The icon follows a static running flag of SmirovadloService; invalidateOptionsMenu calls
        // in onCreate and onResume make it current.
        if (SmirovadloService.isRunning) {
            menu.findItem(R.id.action_smirovadlo).setIcon(R.drawable.ic_action_stop);
        } else {
            menu.findItem(R.id.action_smirovadlo).setIcon(R.drawable.ic_action_start);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnVal = true;
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, SmirovadloPrefs.class);
            startActivity(intent);
        } else
        if (id == R.id.action_about) {
            Intent intent = new Intent(this, AboutActivity.class);
            startActivity(intent);
        } else
        if (id == R.id.action_smirovadlo) {
            Intent intent = new Intent(this, SmirovadloActivity.class);
            startActivity(intent);
        } else {
            // Exit saves the map state and stops the sensors itself, because the process is killed
            // right after finish and the usual onPause work would not get to run.
            if (id == R.id.action_exit) {
                //save actual state of Map
                saveActualState();
                myLocationNewOverlay.disableMyLocation();
                mCompassOverlay.disableCompass();
                this.finish();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
            // Items not handled above go to the superclass, whose result is returned.
            returnVal = super.onOptionsItemSelected(item);
        }
        return returnVal;
    }

    //parsovani , zobrazeni jednotlivych bodu trasy
    public void zobrazTrackDataDoMapy(final String vysledek, Boolean zoomToItem) {
        // Parses a .trkdata response and redraws the map with a marker per track point, red
        // segments between them, a statistics legend and a graph; with zoomToItem it also fits the
        // viewport. The lists declared below are parallel: entry i of trkGP, time, dist,
        // totaldist, speed, actSpeed, totalasc and totaldesc all describe the i-th <TP> record,
        // and the tap listener, graph and statistics rely on that shared index.
        final ArrayList<OverlayItem> pointsOverlayItemArray = new ArrayList<>();
        ArrayList<GeoPoint> arrayOfPolylineGeopints = new ArrayList<>();
        ArrayList<GeoPoint> arrayOfBoundingBoxGeopints = new ArrayList<>();
        // Two marker bitmaps made once per redraw: PointBitmap for ordinary points and
        // FocusedPointBitmap for the tapped one; the tap listener swaps between them.
        Bitmap PointBitmap = new BitmapUtility().makePointMarker(this, 80, 80, 20, 20, Color.RED, 1);
        Bitmap FocusedPointBitmap = new BitmapUtility().makePointMarker(this, 80, 80, 20, 20, Color.BLUE, 1);
        // Highest reported speed, shown in the MIN/MAX line; it starts at 0 so the first positive
        // value replaces it.
        Float maxActSpeed = 0f;



        final ArrayList<GeoPoint> trkGP=new ArrayList<>();
        final ArrayList<Double> totalasc=new ArrayList<>();
        final ArrayList<Double> totaldesc=new ArrayList<>();
        // speed is derived from distance and time between consecutive points, while actSpeed holds
        // the sixth field of each record as received.
        final ArrayList<Float> speed=new ArrayList<>();
        final ArrayList<Float> actSpeed=new ArrayList<>();
        // dist is the distance from the previous point (0 for the first) and totaldist its running
        // sum, so totaldist.get(i) is the length covered up to point i; the statistics divide it
        // by 1000 to print kilometres.
        final ArrayList<Integer> dist=new ArrayList<>();
        final ArrayList<Integer> totaldist=new ArrayList<Integer>();
        final ArrayList<Long> time=new ArrayList<>();
        int maxEle = 0;
        // Start values that the first elevation always replaces for minEle; maxEle only moves
        // above its start of 0.
        int minEle = 999999;

        // Bounding box of the track, filled only in follow mode; the start values lie outside the
        // valid ranges so the first point sets all four.
        double minlat = 90;
        double maxlat = -90;
        double minlon = 180;
        double maxlon = -180;

        // fmt parses the date and time fields and formats times in the statistics; fmtDate and
        // fmtTime split a time into the date and time parts used by the GPX text and the markers.
        // All three use the default time zone.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat fmtDate = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat fmtTime = new SimpleDateFormat("HH:mm:ss");

        // Rebuilds the overlay stack from scratch: everything is removed, the legend and GPX
        // button are hidden, the basic overlays come back, and the track overlays added below are
        // drawn above them.
        clearMapOverlays();
        addMyBasicOverlays();
        final ImageView  ivGraphView = (ImageView)findViewById(R.id.graphView);
        final ImageView  ivStatistiky = (ImageView)findViewById(R.id.ivStatistiky);
        // The legend reappears unless the user hid it by tapping the statistics image; that choice
        // persists in HideLegend.
        if (!preferences.getBoolean("HideLegend", false)) {
            ivGraphView.setVisibility(View.VISIBLE);
            ivStatistiky.setVisibility(View.VISIBLE);
        }

        MapView map = (MapView) findViewById(R.id.map);

        Log.d("zobrazTrackDataDoMapy", vysledek);
        // The last tapped point is forgotten because, after a redraw, an old index would refer to
        // a new list. With -1 the first tap's get(lastIndex) throws, the catch logs it, and no
        // marker is reset.
        preferences.edit().putInt("IndexOfLastPressedTrkDataPoint", -1).apply();

        // reakce na klepnuti na bod trasy
        ItemizedIconOverlay.OnItemGestureListener<OverlayItem> myOnItemGestureListener = new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
            @Override
            public boolean onItemLongPress(int index, OverlayItem item) {
                return false;
            }

            @Override
            public boolean onItemSingleTapUp(final int index, OverlayItem item) {
                // Any tap on a point shows the legend again and clears HideLegend, even when the
                // user had hidden it.
                ivGraphView.setVisibility(View.VISIBLE);
                ivStatistiky.setVisibility(View.VISIBLE);
                preferences.edit().putBoolean("HideLegend", false).apply();

                // rezet last selected point
                int lastIndex = preferences.getInt("IndexOfLastPressedTrkDataPoint", -1);
                try {
                    // Puts the default bitmap back on the previously tapped point; start and end
                    // points keep their own markers, recognised by the role tag at the end of the
                    // UID.
                    if (!pointsOverlayItemArray.get(lastIndex).getUid().contains("START_POINT") &&
                            !pointsOverlayItemArray.get(lastIndex).getUid().contains("END_POINT"))
                        pointsOverlayItemArray.get(lastIndex).setMarker(new BitmapDrawable(PointBitmap));
                }
                catch (Exception e) {
                    e.printStackTrace();
                }  // end of try
                // The tapped point gets the focus bitmap unless it is the start or end point.
                if (!item.getUid().contains("START_POINT") &&
                        !item.getUid().contains("END_POINT"))
                    item.setMarker(new BitmapDrawable(FocusedPointBitmap));

                // statistiky vybraného bodu
                ivStatistiky.setImageBitmap(BitmapUtility.writeStatistics(getBaseContext(), ivStatistiky.getWidth(), ivStatistiky.getHeight(), item.getSnippet(), index));

                // graf
                ivGraphView.setImageBitmap(BitmapUtility.makeTrkGraph(getBaseContext(),ivGraphView.getWidth(), ivGraphView.getHeight(), trkGP, time, dist, totaldist, actSpeed,speed,index));

                // Stored so the next tap can tell a repeat: tapping point 5 and then point 5 again
                // gives lastIndex == index == 5 and opens showTrackItemDialog, while tapping 5 and
                // then 6 only moves the highlight.
                preferences.edit().putInt("IndexOfLastPressedTrkDataPoint", index).apply();

                if (lastIndex == index) {
                    showTrackItemDialog(vysledek, index, item);
                }

                // true marks the tap as handled.
                return true;
            }
        };

        // moje pozice
        GeoPoint myPosition = null;
        Boolean myPositionFound = false;
        // ZoomWithMyPosChecked adds the current position to the viewport; FollowLocationStatus
        // instead places the current position at the centre of the fitted box, using the mirrored
        // corner computed below.
        Boolean zoomWithMyPosChecked = preferences.getBoolean("ZoomWithMyPosChecked", false);
        Boolean followLocationStatus = preferences.getBoolean("FollowLocationStatus", false);

        if (zoomWithMyPosChecked || followLocationStatus) {
           // Without a known location the GeoPoint cannot be built, the catch logs it, and
           // myPositionFound stays false so the zoom step ignores the own position.
           try {
                myPosition = new GeoPoint(myLocationNewOverlay.getLastFix());
                myPositionFound = true;
            } catch (Exception e1) {
                e1.printStackTrace();
                myPositionFound = false;
            }   // end of try
        }

        // parsovani navraceneho stringu
        if (vysledek.indexOf("<TP>") > 0) {
            // Parsing runs only when "<TP>" occurs after the first character. Nick and vehicle
            // come from the first NICK and VEHICLE tags; a missing closing tag makes substring
            // throw.
            String sNick = vysledek.substring(vysledek.indexOf("<NICK>") + ("<NICK>".length()), vysledek.indexOf("</NICK>"));
            String sVehicle = vysledek.substring(vysledek.indexOf("<VEHICLE>") + ("<VEHICLE>".length()), vysledek.indexOf("</VEHICLE>"));

            // GPX text is built as one string: header and track name here, one trkpt per point in
            // the loop below and the closing tags after it; the save button writes the finished
            // string.
            String trackFileGPX = "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"no\" ?>\n" +
                    "<gpx creator=\"tracker.example\" version=\"1.0\" xmlns=\"http://www.topografix.com/GPX/1/0\" " +
                    "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                            "xsi:schemaLocation=\"http://www.topografix.com/GPX/1/0 http://www.topografix.com/GPX/1/0/gpx.xsd\">\n" +
                    "<trk><name>" + sNick + "-" + sVehicle + "</name>\n" +
                    "<trkseg>\n";

            // s starts after the vehicle tag; the loop consumes it one record at a time, each
            // record holding date;time;lat;lon;ele;speed between <TP> and </TP>.
            String s = vysledek.substring(vysledek.indexOf("</VEHICLE>") + "</VEHICLE>".length());
            // Number of records parsed so far, which is also the index of the record being read.
            int pointCount = 0;

            while (s.indexOf("<TP>") > 0) {
                // Each step cuts s just past the next ";", so the following field always starts at
                // index 0 of s.
                String sDate = s.substring(s.indexOf("<TP>")+("<TP>".length()), s.indexOf(";"));
                s = s.substring(s.indexOf(";")+1);
                String sTime = s.substring(0, s.indexOf(";"));
                String sDateTime = sDate + " " + sTime;

                try {
                    // Stored as milliseconds since the epoch; every duration later is a difference
                    // of two of these values.
                    time.add(fmt.parse(sDateTime).getTime());
                } catch (ParseException e1) {
                    e1.printStackTrace();
                }

                s = s.substring(s.indexOf(";")+1);
                String sLAT = s.substring(0, s.indexOf(";"));
                s = s.substring(s.indexOf(";")+1);
                String sLON = s.substring(0, s.indexOf(";"));
                s = s.substring(s.indexOf(";")+1);
                String sELE = s.substring(0, s.indexOf(";"));
                s = s.substring(s.indexOf(";")+1);
                // The last field ends at the closing tag rather than at a semicolon.
                String sActSpeed = s.substring(0, s.indexOf("</TP>"));
                actSpeed.add(Float.valueOf(sActSpeed));
                // Moves past the closing tag so the loop condition looks for the next record.
                s = s.substring(s.indexOf("</TP>") +"</TP>".length());

                // Built from "lat lon" with a space as separator; the elevation is truncated to
                // whole units by intValue, so "312.8" becomes 312.
                GeoPoint sGP = GeoPoint.fromDoubleString(sLAT + " " + sLON, ' ');
                sGP.setAltitude(Double.valueOf(sELE).intValue());
                trkGP.add(sGP);

                // From the second point on, each value is derived from the previous point:
                // distance, running total, climb and descent totals and speed.
                if (pointCount > 0) {
                    dist.add(trkGP.get(pointCount).distanceTo(trkGP.get(pointCount - 1)));
                    totaldist.add(dist.get(pointCount) + totaldist.get(pointCount - 1));

                    // Whole-unit elevation change: a rise adds to totalasc, a drop adds its
                    // absolute value to totaldesc, and the other total is carried over. Example:
                    // altitudes 300, 310, 305 give totalasc 0, 10, 10 and totaldesc 0, 0, 5.
                    Integer zmenavysky = trkGP.get(pointCount).getAltitude() - trkGP.get(pointCount - 1).getAltitude();
                    if (zmenavysky >= 0) {
                        totalasc.add(totalasc.get(pointCount - 1) + zmenavysky);
                        totaldesc.add(totaldesc.get(pointCount - 1));
                    }
                    if (zmenavysky < 0) {
                        totalasc.add(totalasc.get(pointCount - 1));
                        totaldesc.add(totaldesc.get(pointCount - 1) - zmenavysky);
                    }
                    // Speed in km/h: distance divided by whole seconds (the millisecond difference
                    // is integer-divided by 1000), times 3.6. Example: 100 over 20000 ms gives 3.6
                    // * 100 / 20 = 18. Equal timestamps give 0 instead of a division.
                    if (time.get(pointCount) - time.get(pointCount - 1) != 0)
                        speed.add(3.6f * dist.get(pointCount) / ((time.get(pointCount) - time.get(pointCount - 1)) / 1000));
                    else
                        speed.add(0.0f);
                } else {
                    // First point: every derived value starts at zero, so all lists keep the same
                    // length as trkGP.
                    totaldist.add(0);
                    dist.add(0);
                    speed.add(0.0f);
                    totalasc.add(0.0);
                    totaldesc.add(0.0);
                }

                // -----------------  MIN MAX ELEVATION -------------------
                if (minEle > (Double.valueOf(sELE).intValue()))
                    minEle = Double.valueOf(sELE).intValue();
                // minEle and maxEle hold the lowest and highest whole-unit elevation for the
                // MIN/MAX line of the statistics.
                if (maxEle < (Double.valueOf(sELE).intValue()))
                    maxEle = Double.valueOf(sELE).intValue();
                if (maxActSpeed < (Float.valueOf(sActSpeed)))
                    maxActSpeed = Float.valueOf(sActSpeed);
                // ---------------------------------------------------------

                // souradnice pokud je zaskrtnuty followLocationStatus
                if (followLocationStatus) {
                    // The box grows only in follow mode, the only case that reads it.
                    if (trkGP.get(pointCount).getLatitude() < minlat) minlat = trkGP.get(pointCount).getLatitude();
                    if (trkGP.get(pointCount).getLatitude() > maxlat) maxlat = trkGP.get(pointCount).getLatitude();
                    if (trkGP.get(pointCount).getLongitude() < minlon) minlon = trkGP.get(pointCount).getLongitude();
                    if (trkGP.get(pointCount).getLongitude() > maxlon) maxlon = trkGP.get(pointCount).getLongitude();
                }

                // Every track point joins the viewport list; the own position or a mirrored corner
                // may be appended after the loop.
                arrayOfBoundingBoxGeopints.add(trkGP.get(pointCount));
                pointCount++;
            }

            // add points to overlay items
            for (int indexPoint = 0; indexPoint <= pointCount - 1; indexPoint++) {
                // One trkpt per point; the time element joins the date part, "T", the time part
                // and "Z".
                trackFileGPX += "<trkpt lat=\"" + trkGP.get(indexPoint).getLatitude() + "\" lon=\"" + trkGP.get(indexPoint).getLongitude()
                        + "\"><ele>" + String.format("%d", trkGP.get(indexPoint).getAltitude()) + "</ele>"
                        + "<time>" + fmtDate.format(time.get(indexPoint)) + "T" + fmtTime.format(time.get(indexPoint)) + "Z" + "</time></trkpt>\n";

                // Average speed from the first point to this one, in km/h, using the same
                // whole-second division; it stays "0.0" for the first point and any point sharing
                // the start timestamp.
                String sPrumRychlost = String.format("%.1f", 0.0f);
                if (time.get(indexPoint) - time.get(0) != 0)
                    sPrumRychlost = String.format("%.1f", 3.6f * totaldist.get(indexPoint) / ((time.get(indexPoint) - time.get(0)) / 1000));

                // Snippet text of the item: a track summary (period, total km, duration, average,
                // climb, descent, elevation range, top reported speed) followed by this point's
                // own values, split by <NL> and <B> markers. showTrackItemDialog cuts the start
                // and end times out of the "(start - end)" part, so that part must keep its
                // layout.
                String statistiky = "<B>Track:</B> (" + fmt.format(time.get(0)) + " - " + fmt.format(time.get(pointCount-1)) + ")" +
                        "<NL>Σ " + String.format("%.3f", totaldist.get(pointCount - 1)/1000f) + "km" +
                        ", " + ResultUtility.parseTimeToString(time.get(pointCount-1) - time.get(0)) +
                        ", Ø" + String.format("%.1f", 3.6f * totaldist.get(pointCount - 1) / ((time.get(pointCount-1) - time.get(0)) / 1000)) + "km/h" +
                        ", " + "" +
                        ", ↑" + String.format("%d", totalasc.get(pointCount-1).intValue()) + "m" +
                        ", ↓" + String.format("%d",totaldesc.get(pointCount-1).intValue()) + "m" +
                        "<NL>MIN/MAX: " + minEle + "/" + maxEle + "m/m" + ", " +
                        maxActSpeed + "km/h" +
                        "<NL><B>Point (" + (indexPoint+1) + "/" + pointCount +"):</B> " + fmt.format(time.get(indexPoint)) +
                        ", " + String.format("%.1f",actSpeed.get(indexPoint)) + "km/h" +
                        ", " + String.format("%d", trkGP.get(indexPoint).getAltitude()) + "m/m" +
                        "<NL>Σ " + String.format("%6.3f", totaldist.get(indexPoint)/1000f) + "km" +
                        ", " + ResultUtility.parseTimeToString(time.get(indexPoint) - time.get(0)) +
                        ", Ø" + sPrumRychlost + "km/h" +
                        ", ↑" + String.format("%.0f",totalasc.get(indexPoint)) + "m" +
                        ", ↓" + String.format("%.0f",totaldesc.get(indexPoint)) + "m" +
                        "<NL>";

                // The item's UID holds nick, vehicle, point time and a role tag (END_POINT,
                // START_POINT or TRACK_POINT), separated by newlines; the tap listener checks the
                // tag and showTrackItemDialog splits on the newlines.
                OverlayItem pointOlItem;
                // The last point is tested first, so a track with a single point gets the end
                // marker rather than the start one.
                if (indexPoint == pointCount - 1) {
                    String sUID = sNick + "\n" + sVehicle + "\n" + fmt.format(time.get(indexPoint)) + "\nEND_POINT";
                    pointOlItem = new OverlayItem(sUID, sNick + " - " + sVehicle, statistiky, trkGP.get(indexPoint));
                    Bitmap bitmapEnd = new BitmapUtility().makePersonMarkerWithInfo(this, sNick, sVehicle, fmtDate.format(time.get(indexPoint)), fmtTime.format(time.get(indexPoint)), 3);
                    pointOlItem.setMarker(new BitmapDrawable(bitmapEnd));
                    // The end marker is anchored at its bottom centre; start and ordinary point
                    // markers are anchored at their centre.
                    pointOlItem.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);

                    // statistiky vybraného bodu
                    ivStatistiky.setImageBitmap(BitmapUtility.writeStatistics(getBaseContext(),ivStatistiky.getWidth(), ivStatistiky.getHeight(), statistiky, indexPoint));
                    // At first the statistics image shows the end point's values; tapping it
                    // toggles both legend images and stores the choice in HideLegend.
                    ivStatistiky.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //skryje nebo zobrazi legendu
                            if (preferences.getBoolean("HideLegend", false)) {
                                ivGraphView.setVisibility(View.VISIBLE);
                                ivStatistiky.setVisibility(View.VISIBLE);
                                preferences.edit().putBoolean("HideLegend", false).apply();
                            } else {
                                ivGraphView.setVisibility(View.INVISIBLE);
                                ivStatistiky.setVisibility(View.INVISIBLE);
                                preferences.edit().putBoolean("HideLegend", true).apply();
                            }
                        }
                    });

                } else if (indexPoint == 0) {
                    String sUID = sNick + "\n" + sVehicle + "\n" + fmt.format(time.get(indexPoint)) + "\nSTART_POINT";
                    pointOlItem = new OverlayItem(sUID, sNick + " - " + sVehicle, statistiky, trkGP.get(indexPoint));
                    // The start marker carries "start" in place of the vehicle.
                    Bitmap bitmapStart = new BitmapUtility().makePersonMarkerWithInfo(this, sNick, "start", fmtDate.format(time.get(indexPoint)), fmtTime.format(time.get(indexPoint)), 3);
                    pointOlItem.setMarker(new BitmapDrawable(bitmapStart));
                    pointOlItem.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
                } else {
                    String sUID = sNick + "\n" + sVehicle + "\n" + fmt.format(time.get(indexPoint)) + "\nTRACK_POINT";
                    pointOlItem = new OverlayItem(sUID, sNick + " - " + sVehicle, statistiky, trkGP.get(indexPoint));
                    pointOlItem.setMarker(new BitmapDrawable(PointBitmap));
                    pointOlItem.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
                }

                // kresleni trasy
                if (indexPoint > 0) {
                    // Each segment is its own two-point red Polyline from the previous point to
                    // this one, added straight to the map's overlays.
                    Polyline polylineOverlay = new Polyline(getBaseContext());
                    arrayOfPolylineGeopints.clear();
                    arrayOfPolylineGeopints.add(trkGP.get(indexPoint - 1));
                    arrayOfPolylineGeopints.add(trkGP.get(indexPoint));
                    polylineOverlay.setPoints(arrayOfPolylineGeopints);
                    polylineOverlay.setColor(Color.RED);
                    map.getOverlays().add(polylineOverlay);
                }

                // Item order equals point order, so the overlay's tap index is the same index the
                // graph and statistics use.
                pointsOverlayItemArray.add(pointOlItem); // Add point to overlay

            }

            // Closes the segment, the track and the document.
            trackFileGPX += "</trkseg>\n</trk>\n</gpx>\n";

            // vygenerovani grafu
            ivGraphView.setImageBitmap(BitmapUtility.makeTrkGraph(getBaseContext(),ivGraphView.getWidth(), ivGraphView.getHeight(), trkGP, time, dist, totaldist, actSpeed,speed,-1));
            // Tapping the graph cycles graphStyle through "VÝŠKA - VZDÁLENOST", "RYCHLOST -
            // VZDÁLENOST", "VÝŠKA - ČAS", "RYCHLOST - ČAS" and back to the first; a missing or
            // unknown value counts as the first. The graph is then redrawn with index -1, so no
            // point is selected in it.
            ivGraphView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (preferences.getString("graphStyle", "VÝŠKA - VZDÁLENOST")) {
                        case "RYCHLOST - VZDÁLENOST":
                            preferences.edit().putString("graphStyle", "VÝŠKA - ČAS").apply();
                            break;
                        case "VÝŠKA - ČAS":
                            preferences.edit().putString("graphStyle", "RYCHLOST - ČAS").apply();
                            break;
                        case "RYCHLOST - ČAS":
                            preferences.edit().putString("graphStyle", "VÝŠKA - VZDÁLENOST").apply();
                            break;
                        case "VÝŠKA - VZDÁLENOST":
                        default:
                            preferences.edit().putString("graphStyle", "RYCHLOST - VZDÁLENOST").apply();
                            break;
                    }

                    ivGraphView.setImageBitmap(BitmapUtility.makeTrkGraph(getBaseContext(), ivGraphView.getWidth(), ivGraphView.getHeight(), trkGP, time, dist, totaldist, actSpeed, speed, -1));
                }
             });

            // prirazeni OverlayItem objektu
            ItemizedOverlayWithFocus<OverlayItem> mOverlay = new ItemizedOverlayWithFocus<>(pointsOverlayItemArray,
                    myOnItemGestureListener, mResourceProxy);
            // Taps do not move the overlay focus; highlighting is done by swapping marker bitmaps
            // in the listener instead.
            mOverlay.setFocusItemsOnTap(false);
            map.getOverlays().add(mOverlay);

            // nastaveni umisteni mapy
            if (zoomToItem) {
                // The own position joins the viewport only in plain zoom-with-me mode; follow mode
                // is handled by the mirrored point below.
                if (zoomWithMyPosChecked && (!followLocationStatus) && myPositionFound) {
                    arrayOfBoundingBoxGeopints.add(myPosition);
                }
                if (followLocationStatus && myPositionFound) {
                    // Corners of the track box: gp1 is max lat with min lon, gp2 max lat with max
                    // lon, gp3 min lat with max lon, gp4 min lat with min lon.
                    GeoPoint gp1 = GeoPoint.fromDoubleString(Double.toString(maxlat) + " " + Double.toString(minlon), ' ');
                    GeoPoint gp2 = GeoPoint.fromDoubleString(Double.toString(maxlat) + " " + Double.toString(maxlon), ' ');
                    GeoPoint gp3 = GeoPoint.fromDoubleString(Double.toString(minlat) + " " + Double.toString(maxlon), ' ');
                    GeoPoint gp4 = GeoPoint.fromDoubleString(Double.toString(minlat) + " " + Double.toString(minlon), ' ');

                    GeoPoint calculatedPosition;

                    // Picks the corner farthest from the own position by keeping the larger
                    // distance at each comparison.
                    if (myPosition.distanceTo(gp1) < myPosition.distanceTo(gp2)) {
                        calculatedPosition = gp2;
                    } else {
                        calculatedPosition = gp1;
                    }
                    if (myPosition.distanceTo(calculatedPosition) < myPosition.distanceTo(gp3)) {
                        calculatedPosition = gp3;
                    }
                    if (myPosition.distanceTo(calculatedPosition) < myPosition.distanceTo(gp4)) {
                        calculatedPosition = gp4;
                    }

                    // Adds a point at the same distance in the opposite direction, so the own
                    // position ends up at the centre of the fitted box. Example: if the farthest
                    // corner is 3000 away at bearing 45, the added point is 3000 away at bearing
                    // -135.
                    float calcBearing = (float) (myPosition.bearingTo(calculatedPosition) - 180.0);
                    double calcDest = myPosition.distanceTo(calculatedPosition);
                    arrayOfBoundingBoxGeopints.add(myPosition.destinationPoint(calcDest,  calcBearing));
                }

                // Fits the map to all collected points without animation, then caps the zoom at 15
                // so a single point or a tight cluster is not shown at maximum magnification.
                BoundingBoxE6 boundingBox = BoundingBoxE6.fromGeoPoints(arrayOfBoundingBoxGeopints);
                map.zoomToBoundingBox(boundingBox, false);
                if (map.getZoomLevel() > 15) {
                    mapController.setZoom(15);
                }
            }

            // The save button appears only after a track has been drawn; clearMapOverlays hides it
            // again.
            ImageButton btUlozGPX = (ImageButton) findViewById(R.id.ic_map_uloz_gpx);
            btUlozGPX.setVisibility(View.VISIBLE);
            // Final copy of the GPX text for the click handler.
            final String fileGPX = trackFileGPX;
            btUlozGPX.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SimpleDateFormat fmtDate = new SimpleDateFormat("yyyy-MM-dd");
                    try {
                        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                        // The file name is nick-vehicle_date.gpx in the public Downloads
                        // directory, with the date of the first point.
                        File myFile = new File(path, sNick + "-" + sVehicle + "_" + fmtDate.format(time.get(0)) + ".gpx");
                        // Rejects a name whose canonical path leaves the Downloads directory, for
                        // example a nick containing "../"; the IOException then shows the error
                        // message.
                        if (!myFile.getCanonicalPath().startsWith(path.getCanonicalPath() + File.separator))
                            throw new IOException("Invalid file name: " + myFile.getName());
                        if (!myFile.exists())
                            myFile.createNewFile();
                        // The stream opens without append, so an existing file of the same name is
                        // overwritten.
                        try (FileOutputStream fOut = new FileOutputStream(myFile, false);
                             OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut)) {
                            myOutWriter.append(fileGPX);
                        }

                        showFileSavedDialog("Data byla úspěšně uložena do souboru:\n\n" +
                                myFile.getAbsolutePath());
                    } catch (IOException e) {
                        // Any IOException, including a failed path check, leads to the same error
                        // message.
                        showFileSavedDialog("Chyba při ukládání souboru!");
                    }
                }
            });

        }   // end of if (vysledek.indexOf("<TP>") > 0)
    }   // end of zobrazTrackDataDoMapy

    /**
     * Receiver of the remote request results and of the base map change.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            String vysledek;
            // For .monitor and .trkdata the command is stored in posledniPrikaz before drawing, so
            // vykresliAktualniVysledek later redraws the same kind of result. An answer without
            // "</SMIROVADLO>" counts as a failure and is shown raw in a toast; the progress dialog
            // is dismissed in both cases.
            if (action.equals(MAPREQNOTIFICATION + ".monitor")) {
                vysledek = intent.getStringExtra("vysledek" + ".monitor");
                preferences.edit().putString("posledniPrikaz", ".monitor").apply();
                if (vysledek.contains("</SMIROVADLO>")) {
                    zobrazMonitorDataDoMapy(vysledek,true);
                } else {
                    Toast.makeText(getBaseContext(), "Nepodařilo se načíst data!\n\nODPOVĚĎ:\n" + vysledek, Toast.LENGTH_LONG).show();
                }
                dismissProgressCekej();
            }
            if (action.equals(MAPREQNOTIFICATION + ".trkdata")) {
                vysledek = intent.getStringExtra("vysledek" + ".trkdata");
                preferences.edit().putString("posledniPrikaz", ".trkdata").apply();
                if (vysledek.contains("</SMIROVADLO>")) {
                    zobrazTrackDataDoMapy(vysledek,true);
                } else {
                    Toast.makeText(getBaseContext(), "Nepodařilo se načíst data!\n\nODPOVĚĎ:\n" + vysledek, Toast.LENGTH_LONG).show();
                }
                dismissProgressCekej();
            }
            // The base map was changed in showChooseMapDialog: apply the stored tile source, then
            // redraw the last result with zoom so the chosen overlays are rebuilt as well.
            if (action.equals(CHANGE_MAP_NOTIFICATION)) {
                chooseBaseMapTileSource();
                vykresliAktualniVysledek(true);
            }
        }
    };   //receiver

    //parsovani , zobrazeni jednotlivych MODELu do mapy
    public void zobrazMonitorDataDoMapy(String vysledek, Boolean zoomToItem) {
        // Parses a .monitor response made of PERSON records with NICK, VEHICLE, DATE, TIME, LAT
        // and LON tags and puts a labelled marker for each person on the map; with zoomToItem it
        // fits the viewport the same way as for tracks. vysledekZaloha keeps the whole response
        // because vysledek is shortened while parsing, and the item dialog needs the full text.
        final String vysledekZaloha = vysledek;
        // A new list on each call, so showMonitorItemDialog indexes the list held by the overlay
        // created in this call.
        monitorOverlayItemArray = new ArrayList<>();
        ArrayList<GeoPoint> arrayOfGeopint = new ArrayList<>();

        clearMapOverlays();
        addMyBasicOverlays();
        MapView map = (MapView) findViewById(R.id.map);

        Log.d("zobrazMonitorDataDoMapy", vysledek);

        //definice dialogu
        ItemizedIconOverlay.OnItemGestureListener<OverlayItem> myOnItemGestureListener = new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
            @Override
            public boolean onItemLongPress(int index, OverlayItem item) {
                return false;
            }
            @Override
            public boolean onItemSingleTapUp(final int index, OverlayItem item) {
                // A tap opens the summary dialog; index is the item's position in
                // monitorOverlayItemArray.
                showMonitorItemDialog(vysledekZaloha, index, item);
                return true;
              }
        };
        // konec definice dialogu


        // moje pozice
        GeoPoint myPosition = null;
        Boolean myPositionFound = false;
        Boolean zoomWithMyPosChecked = preferences.getBoolean("ZoomWithMyPosChecked", false);
        Boolean followLocationStatus = preferences.getBoolean("FollowLocationStatus", false);

        if (zoomWithMyPosChecked || followLocationStatus) {
            try {
                myPosition = new GeoPoint(myLocationNewOverlay.getLastFix());
                myPositionFound = true;
            } catch (Exception e1) {
                e1.printStackTrace();
                myPositionFound = false;
            }   // end of try
        }
        // Set by the monitor button and used up by the first record parsed below.
        Boolean buttonMapMonitorPressed = preferences.getBoolean("btMapMonitorPressed", false);

        // Parsing runs only when "<NICK>" occurs after the first character.
        if (vysledek.indexOf("<NICK>") > 0) {
            double minlat = 90;
            double maxlat = -90;
            double minlon = 180;
            double maxlon = -180;

            // Each pass reads the first occurrence of every tag in the remaining text and then
            // drops everything up to and including "</PERSON>", so each record's tags must come
            // before its closing tag.
            while (vysledek.indexOf("<NICK>") > 0) {
                String sNick = vysledek.substring(vysledek.indexOf("<NICK>") + "<NICK>".length(), vysledek.indexOf("</NICK>"));
                String sVehicle = vysledek.substring(vysledek.indexOf("<VEHICLE>") + "<VEHICLE>".length(), vysledek.indexOf("</VEHICLE>"));
                String sDate = vysledek.substring(vysledek.indexOf("<DATE>") + "<DATE>".length(), vysledek.indexOf("</DATE>"));
                String sTime = vysledek.substring(vysledek.indexOf("<TIME>") + "<TIME>".length(), vysledek.indexOf("</TIME>"));
                String sLAT = vysledek.substring(vysledek.indexOf("<LAT>") + "<LAT>".length(), vysledek.indexOf("</LAT>"));
                String sLON = vysledek.substring(vysledek.indexOf("<LON>") + "<LON>".length(), vysledek.indexOf("</LON>"));
                vysledek = vysledek.substring(vysledek.indexOf("</PERSON>") + "</PERSON>".length());

                Bitmap bitmap = new BitmapUtility().makePersonMarkerWithInfo(this, sNick, sVehicle, sDate, sTime, 3);

                GeoPoint sGP = GeoPoint.fromDoubleString(sLAT + " " + sLON, ' ');
                arrayOfGeopint.add(sGP);

                // souradnice pokud je zaskrtnuty followLocationStatus
                if (followLocationStatus) {
                    if (sGP.getLatitude() < minlat) minlat = sGP.getLatitude();
                    if (sGP.getLatitude() > maxlat) maxlat = sGP.getLatitude();
                    if (sGP.getLongitude() < minlon) minlon = sGP.getLongitude();
                    if (sGP.getLongitude() > maxlon) maxlon = sGP.getLongitude();
                }

                // The UID is a readable sentence used as share text in showMonitorItemDialog; the
                // title is the nick and the snippet the vehicle, which the dialog reads back by
                // index.
                String sUID = sNick + " na dopravním prostředku " + sVehicle + " v času " + sDate + " " + sTime;
                OverlayItem olItem = new OverlayItem(sUID, sNick, sVehicle, sGP);
                olItem.setMarker(new BitmapDrawable(bitmap));
                olItem.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);
                monitorOverlayItemArray.add(olItem);

                //Edit FilterOdDescription aby se udelal correct monchart pokud to bylo zmacknuto ze strany mapy
                if (buttonMapMonitorPressed) {
                    preferences.edit().putBoolean("btMapMonitorPressed", false).apply();
                    buttonMapMonitorPressed = false;
                    preferences.edit().putString("FilterOdDescription", sDate+" 00:00:00").apply();
                    preferences.edit().putString("FilterDoDescription", ResultUtility.TextToTime("nyni")).apply();
                    Log.d("OD-DO",sDate +" 00:00:00" + "-" +ResultUtility.TextToTime("nyni"));
                }
            }

            ItemizedOverlayWithFocus<OverlayItem> mOverlay = new ItemizedOverlayWithFocus<>(monitorOverlayItemArray,
                    myOnItemGestureListener, mResourceProxy);
            mOverlay.setFocusItemsOnTap(false);
            map.getOverlays().add(mOverlay);

            // nastaveni umisteni mapy
            if (zoomToItem) {
                // Same viewport logic as in zobrazTrackDataDoMapy: add the own position in
                // zoom-with-me mode, or a point mirroring the farthest box corner in follow mode.
                if (zoomWithMyPosChecked && (!followLocationStatus) && myPositionFound) {
                    arrayOfGeopint.add(myPosition);
                }
                if (followLocationStatus && myPositionFound) {
                    GeoPoint gp1 = GeoPoint.fromDoubleString(Double.toString(maxlat) + " " + Double.toString(minlon), ' ');
                    GeoPoint gp2 = GeoPoint.fromDoubleString(Double.toString(maxlat) + " " + Double.toString(maxlon), ' ');
                    GeoPoint gp3 = GeoPoint.fromDoubleString(Double.toString(minlat) + " " + Double.toString(maxlon), ' ');
                    GeoPoint gp4 = GeoPoint.fromDoubleString(Double.toString(minlat) + " " + Double.toString(minlon), ' ');

                    GeoPoint calculatedPosition;

                    if (myPosition.distanceTo(gp1) < myPosition.distanceTo(gp2)) {
                        calculatedPosition = gp2;
                    } else {
                        calculatedPosition = gp1;
                    }
                    if (myPosition.distanceTo(calculatedPosition) < myPosition.distanceTo(gp3)) {
                        calculatedPosition = gp3;
                    }
                    if (myPosition.distanceTo(calculatedPosition) < myPosition.distanceTo(gp4)) {
                        calculatedPosition = gp4;
                    }

                    float calcBearing = (float) (myPosition.bearingTo(calculatedPosition) - 180.0);
                    double calcDest = myPosition.distanceTo(calculatedPosition);
                    arrayOfGeopint.add(myPosition.destinationPoint(calcDest,  calcBearing));
                }

                // Fit to all markers without animation, then cap the zoom at 15.
                BoundingBoxE6 boundingBox = BoundingBoxE6.fromGeoPoints(arrayOfGeopint);
                map.zoomToBoundingBox(boundingBox, false);
                if (map.getZoomLevel() > 15) {
                    mapController.setZoom(15);
                }
            }
        }   // end of if (vysledek.indexOf("<NICK>") > 0)
    }   // end of zobrazMonitorDataDoMapy


    /**
     * Dialog for the from/to period, the person and vehicle filters and the last-activity
     * checkbox. The spinners start from the stored pair list; the load-names button requests a
     * fresh .dvojice list for the chosen period, and OK stores every choice and sends a .monitor
     * request. Cancel stores nothing. Always returns true.
     */
    public Boolean showFilterDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_filter);
        dialog.setTitle("PARAMETRY ZOBRAZENÍ");

        // A local preferences variable that shadows the field inside this method.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        final RadioGroup FilterRadioGroupOd = (RadioGroup) dialog.findViewById(R.id.MapRadioOd);
        final RadioGroup FilterRadioGroupDo = (RadioGroup) dialog.findViewById(R.id.MapRadioDo);
        final RadioButton rbFilterOdDnes = (RadioButton) dialog.findViewById(R.id.rb_filter_od_dnes);
        final RadioButton rbFilterOdVcera = (RadioButton) dialog.findViewById(R.id.rb_filter_od_vcera);
        final RadioButton rbFilterOdUser = (RadioButton) dialog.findViewById(R.id.rb_filter_od_user);
        final RadioButton rbFilterDoNyni = (RadioButton) dialog.findViewById(R.id.rb_filter_do_nyni);
        final RadioButton rbFilterDoDnes = (RadioButton) dialog.findViewById(R.id.rb_filter_do_dnes);
        final RadioButton rbFilterDoUser = (RadioButton) dialog.findViewById(R.id.rb_filter_do_user);
        final EditText etFilterOdTime = (EditText) dialog.findViewById(R.id.et_filter_od_time);
        final EditText etFilterDoDatum = (EditText) dialog.findViewById(R.id.et_filter_do_date);
        final EditText etFilterDoTime = (EditText) dialog.findViewById(R.id.et_filter_do_time);
        final EditText etFilterOdDatum = (EditText) dialog.findViewById(R.id.et_filter_od_date);

        final Spinner spinnerFilterJmeno = (Spinner) dialog.findViewById(R.id.spinner_f_jmeno);
        final List<String> listJmeno = new ArrayList<String>();
        // Placeholder entries; both lists are cleared and refilled a few lines below.
        listJmeno.add("vsichni");
        ArrayAdapter<String> dataAdapterJmeno = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listJmeno);

        dataAdapterJmeno.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerFilterJmeno.setAdapter(dataAdapterJmeno);

        final Spinner spinnerFilterVehicle = (Spinner) dialog.findViewById(R.id.spinner_f_vehicle);
        final List<String> listVehicle = new ArrayList<String>();
        listVehicle.add("jakykoli");
        ArrayAdapter<String> dataAdapterVehicle = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listVehicle);

        dataAdapterVehicle.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerFilterVehicle.setAdapter(dataAdapterVehicle);

        // vyslDvojice, vJmeno and vVehicle are fields so that the spinner listeners and the
        // .dvojice receiver share them; they start from the values OK saved last time.
        vyslDvojice = preferences.getString("odeslaneVysledek" + ".Dvojice", "");
        vJmeno = preferences.getString("odeslaneJmeno", "vsichni");
        vVehicle = preferences.getString("odeslaneVehicle", "jakykoli");

        listJmeno.clear();
        // Names are filled according to the stored vehicle and vehicles according to the stored
        // name; indexOf returns -1 when a stored value is absent from the new list.
        listJmeno.addAll(ResultUtility.naplnSpinnerJmena(vyslDvojice, vVehicle));
        spinnerFilterJmeno.setSelection(listJmeno.indexOf(vJmeno));    //vychozi position
        listVehicle.clear();
        listVehicle.addAll(ResultUtility.naplnSpinnerVehicle(vyslDvojice, vJmeno));
        spinnerFilterVehicle.setSelection(listVehicle.indexOf(vVehicle));    //vychozi position

        final CheckBox checkBoxJenPosledniAktivita = (CheckBox) dialog.findViewById(R.id.cb_last_vehicle_only);
        // The checkbox defaults to checked when nothing has been stored.
        checkBoxJenPosledniAktivita.setChecked(preferences.getBoolean("checkBoxJenPosledniAktivita", true));

        Button okFilterButton = (Button) dialog.findViewById(R.id.dialog_filter_ok);
        Button cancelFilterButton = (Button) dialog.findViewById(R.id.dialog_filter_cancel);
        Button NactiJmenaFilterButton = (Button) dialog.findViewById(R.id.button_nacti_jmena);

        // Lives only while the dialog is open: it is registered just below and unregistered when
        // the dialog is dismissed by any path. On a .dvojice answer both lists are refilled with
        // the "jakykoli" and "vsichni" arguments, the selections go back to the first entry, and
        // the progress dialog is dismissed.
        final BroadcastReceiver receiverDvojice = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (action.equals(MAPREQNOTIFICATION + ".dvojice")) {
                    vyslDvojice = intent.getStringExtra("vysledek" + ".dvojice");
                    Log.d("vysledek" + ".dvojice", vyslDvojice);

                    listJmeno.clear();
                    listJmeno.addAll(ResultUtility.naplnSpinnerJmena(vyslDvojice, "jakykoli"));
                    vJmeno = "vsichni";
                    vVehicle = "jakykoli";
                    spinnerFilterJmeno.setSelection(0);
                    listVehicle.clear();
                    listVehicle.addAll(ResultUtility.naplnSpinnerVehicle(vyslDvojice, "vsichni"));
                    spinnerFilterVehicle.setSelection(0);
                    dismissProgressCekej();
                }
            }
        };
        registerReceiver(receiverDvojice, new IntentFilter(MAPREQNOTIFICATION + ".dvojice"));
        // Pairs the registration above with unregistration on every dismissal, whether by OK,
        // Cancel or back.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                unregisterReceiver(receiverDvojice);
            }
        });

        // Restores the earlier radio choices and custom times. Stored values have the form
        // yyyy-MM-dd HH:mm:ss, so characters 0 to 10 are the date and 11 to 19 the time; a shorter
        // stored string throws, and the catch skips the rest of this block.
        try {
            FilterRadioGroupOd.check(preferences.getInt("FilterOdId", R.id.rb_filter_od_dnes));
            FilterRadioGroupDo.check(preferences.getInt("FilterDoId", R.id.rb_filter_do_nyni));

            etFilterOdDatum.setText(preferences.getString("FilterOdDescription_self",
                    ResultUtility.TextToTime("dnes_00")).substring(0, 10));
            // With the key listener removed, these fields change only through the pickers opened
            // on click.
            etFilterOdDatum.setKeyListener(null);
            etFilterOdTime.setText(preferences.getString("FilterOdDescription_self",
                    ResultUtility.TextToTime("dnes_00")).substring(11, 19));
            etFilterOdTime.setKeyListener(null);

            etFilterDoDatum.setText(preferences.getString("FilterDoDescription_self",
                    ResultUtility.TextToTime("nyni")).substring(0, 10));
            etFilterDoDatum.setKeyListener(null);
            etFilterDoTime.setText(preferences.getString("FilterDoDescription_self",
                    ResultUtility.TextToTime("nyni")).substring(11, 19));
            etFilterDoTime.setKeyListener(null);

            // defaultní zobrazení enabled/disabled
            if (FilterRadioGroupOd.getCheckedRadioButtonId() != R.id.rb_filter_od_user) {
                etFilterOdDatum.setEnabled(false);
                etFilterOdTime.setEnabled(false);
            } else {
                etFilterOdDatum.setEnabled(true);
                etFilterOdTime.setEnabled(true);
            }

            // default enabled/disabled
            if (FilterRadioGroupDo.getCheckedRadioButtonId() != R.id.rb_filter_do_user) {
                etFilterDoDatum.setEnabled(false);
                etFilterDoTime.setEnabled(false);
            } else {
                etFilterDoDatum.setEnabled(true);
                etFilterDoTime.setEnabled(true);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        etFilterOdDatum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Seeds the picker from the current text; DatePickerDialog counts months from
                // zero, so "03" in characters 5 to 7 becomes 2.
                year = Integer.parseInt(etFilterOdDatum.getText().toString().substring(0, 4));
                month = Integer.parseInt(etFilterOdDatum.getText().toString().substring(5, 7)) - 1;
                day = Integer.parseInt(etFilterOdDatum.getText().toString().substring(8, 10));

                final DatePickerDialog DPDialogOd = new DatePickerDialog(dialog.getContext(), new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
                        year = selectedYear;
                        month = selectedMonth;
                        day = selectedDay;
                        // Written back as yyyy-MM-dd with month + 1, so picker month 2 is shown as
                        // "03".
                        String vystup = String.format("%04d", year) + "-" + String.format("%02d", month + 1) + "-" + String.format("%02d", day);
                        etFilterOdDatum.setText(vystup);
                    }
                }, year, month, day);  //year, month, day
                DPDialogOd.show();
            }
        });
        etFilterOdTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hour from characters 0 to 2 and minute from 3 to 5; the seconds are not read.
                hour = Integer.parseInt(etFilterOdTime.getText().toString().substring(0, 2));
                minute = Integer.parseInt(etFilterOdTime.getText().toString().substring(3, 5));

                TimePickerDialog TPDialogOd = new TimePickerDialog(dialog.getContext(), new TimePickerDialog.OnTimeSetListener() {
                    public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
                        hour = selectedHour;
                        minute = selectedMinute;
                        // Seconds are always written as 00.
                        String vystup = String.format("%02d", hour) + ":" + String.format("%02d", minute) + ":" + String.format("%02d", 0);
                        etFilterOdTime.setText(vystup);
                    }
                }, hour, minute, true);
                TPDialogOd.show();
            }
        });
        etFilterDoDatum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                year = Integer.parseInt(etFilterDoDatum.getText().toString().substring(0, 4));
                month = Integer.parseInt(etFilterDoDatum.getText().toString().substring(5, 7)) - 1;
                day = Integer.parseInt(etFilterDoDatum.getText().toString().substring(8, 10));

                final DatePickerDialog DPDialogDo = new DatePickerDialog(dialog.getContext(), new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
                        year = selectedYear;
                        month = selectedMonth;
                        day = selectedDay;
                        String vystup = String.format("%04d", year) + "-" + String.format("%02d", month + 1) + "-" + String.format("%02d", day);
                        etFilterDoDatum.setText(vystup);
                    }
                }, year, month, day);  //year, month, day
                DPDialogDo.show();
            }
        });
        etFilterDoTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hour = Integer.parseInt(etFilterDoTime.getText().toString().substring(0, 2));
                minute = Integer.parseInt(etFilterDoTime.getText().toString().substring(3, 5));
                TimePickerDialog TPDialogDo = new TimePickerDialog(dialog.getContext(), new TimePickerDialog.OnTimeSetListener() {
                    public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
                        hour = selectedHour;
                        minute = selectedMinute;
                        String vystup = String.format("%02d", hour) + ":" + String.format("%02d", minute) + ":" + String.format("%02d", 0);
                        etFilterDoTime.setText(vystup);
                    }
                }, hour, minute, true);
                TPDialogDo.show();
            }
        });

        // Fixed options disable the custom date and time fields; only the user options enable
        // them.
        rbFilterOdDnes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etFilterOdDatum.setEnabled(false);
                etFilterOdTime.setEnabled(false);
            }
        });

        rbFilterOdVcera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etFilterOdDatum.setEnabled(false);
                etFilterOdTime.setEnabled(false);
            }
        });

        rbFilterOdUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etFilterOdDatum.setEnabled(true);
                etFilterOdTime.setEnabled(true);
            }
        });

        rbFilterDoNyni.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etFilterDoDatum.setEnabled(false);
                etFilterDoTime.setEnabled(false);
            }
        });

        rbFilterDoDnes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etFilterDoDatum.setEnabled(false);
                etFilterDoTime.setEnabled(false);
            }
        });

        rbFilterDoUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etFilterDoDatum.setEnabled(true);
                etFilterDoTime.setEnabled(true);
            }
        });

        // Choosing a name refills the vehicle list and choosing a vehicle refills the name list,
        // each through ResultUtility with the current vyslDvojice, so the two listeners change
        // each other's lists.
        spinnerFilterJmeno.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                listVehicle.clear();
                vJmeno = listJmeno.get(position);
                listVehicle.addAll(ResultUtility.naplnSpinnerVehicle(vyslDvojice, vJmeno));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spinnerFilterVehicle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                listJmeno.clear();
                vVehicle = listVehicle.get(position);
                listJmeno.addAll(ResultUtility.naplnSpinnerJmena(vyslDvojice, vVehicle));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Requests the name and vehicle pairs for the chosen period without closing the dialog;
        // the answer arrives in receiverDvojice, which also dismisses the progress dialog.
        NactiJmenaFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

                showProgressCekej();

                int selectedIdOd = FilterRadioGroupOd.getCheckedRadioButtonId();
                RadioButton selectedFilterRadioButtonOd = (RadioButton) dialog.findViewById(selectedIdOd);
                // The selected radio button's content description decides the value: "vlastni"
                // means the custom date and time fields, any other value is a keyword converted by
                // ResultUtility.TextToTime.
                String FilterOdDescription = selectedFilterRadioButtonOd.getContentDescription().toString();

                switch (FilterOdDescription) {
                    case "vlastni": {
                        FilterOdDescription = etFilterOdDatum.getText() + " " + etFilterOdTime.getText();
                        break;
                    }
                    default: {
                        FilterOdDescription = ResultUtility.TextToTime(FilterOdDescription);
                        break;
                    }
                }

                int selectedIdDo = FilterRadioGroupDo.getCheckedRadioButtonId();
                RadioButton selectedFilterRadioButtonDo = (RadioButton) dialog.findViewById(selectedIdDo);
                String FilterDoDescription = selectedFilterRadioButtonDo.getContentDescription().toString();

                switch (FilterDoDescription) {
                    case "vlastni": {
                        FilterDoDescription = etFilterDoDatum.getText() + " " + etFilterDoTime.getText();
                        break;
                    }
                    default: {
                        FilterDoDescription = ResultUtility.TextToTime(FilterDoDescription);
                        break;
                    }
                }

                // A fresh timestamp is stored under timestampScript and passed to
                // MapRemoteRequest; progressScript is set to true before the request starts.
                Long timestampScript = System.currentTimeMillis();
                preferences.edit().putLong("timestampScript", timestampScript).apply();
                preferences.edit().putBoolean("progressScript", true).apply();

                // from EditText preferences
                String urlText = preferences.getString("pref_edit_url_nacti", "http://tracker.example/nacti.php");
                // Spaces become %20 so a value like yyyy-MM-dd HH:mm:ss fits in the query; no name
                // or vehicle is sent with this request.
                new MapRemoteRequest(getApplicationContext(), ".dvojice", timestampScript).execute(urlText + "?od=" + FilterOdDescription.replace(" ", "%20") + "&do=" + FilterDoDescription.replace(" ", "%20") + "&prikaz=dvojice");
            }
        });

        // Resolves both ends of the period the same way as the load-names button, then saves them
        // and the other choices before sending the .monitor request.
        okFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                String FilterOdDescription;
                int selectedIdOd = FilterRadioGroupOd.getCheckedRadioButtonId();
                RadioButton selectedFilterRadioButtonOd = (RadioButton) dialog.findViewById(selectedIdOd);
                FilterOdDescription = selectedFilterRadioButtonOd.getContentDescription().toString();

                switch (FilterOdDescription) {
                    case "vlastni": {
                        FilterOdDescription = etFilterOdDatum.getText() + " " + etFilterOdTime.getText();
                        break;
                    }
                    default: {
                        FilterOdDescription = ResultUtility.TextToTime(FilterOdDescription);
                        break;
                    }
                }
                Integer FilterOdId = selectedFilterRadioButtonOd.getId();
                preferences.edit().putInt("FilterOdId", FilterOdId).apply();
                preferences.edit().putString("FilterOdDescription", FilterOdDescription).apply();
                // Stored twice: FilterOd/DoDescription is what later track requests from monitor
                // items use and can be overwritten by the monitor-button flow, while the _self
                // copies only prefill this dialog next time.
                preferences.edit().putString("FilterOdDescription_self", FilterOdDescription).apply();

                String FilterDoDescription;
                int selectedIdDo = FilterRadioGroupDo.getCheckedRadioButtonId();
                RadioButton selectedFilterRadioButtonDo = (RadioButton) dialog.findViewById(selectedIdDo);
                FilterDoDescription = selectedFilterRadioButtonDo.getContentDescription().toString();

                switch (FilterDoDescription) {
                    case "vlastni": {
                        FilterDoDescription = etFilterDoDatum.getText() + " " + etFilterDoTime.getText();
                        break;
                    }
                    default: {
                        FilterDoDescription = ResultUtility.TextToTime(FilterDoDescription);
                        break;
                    }
                }

                Integer FilterDoId = selectedFilterRadioButtonDo.getId();
                preferences.edit().putInt("FilterDoId", FilterDoId).apply();
                preferences.edit().putString("FilterDoDescription", FilterDoDescription).apply();
                preferences.edit().putString("FilterDoDescription_self", FilterDoDescription).apply();

                // The pair list and the chosen name and vehicle are saved so the next opening of
                // the dialog can rebuild the spinners.
                preferences.edit().putString("odeslaneVysledek" + ".Dvojice", vyslDvojice).apply();
                preferences.edit().putString("odeslaneJmeno", vJmeno).apply();
                preferences.edit().putString("odeslaneVehicle", vVehicle).apply();

                Boolean JenPosledniAktivita = checkBoxJenPosledniAktivita.isChecked();
                preferences.edit().putBoolean("checkBoxJenPosledniAktivita", JenPosledniAktivita).apply();

                showProgressCekej();
                Long timestampScript = System.currentTimeMillis();
                preferences.edit().putLong("timestampScript", timestampScript).apply();
                preferences.edit().putBoolean("progressScript", true).apply();

                // from EditText preferences
                String urlText = preferences.getString("pref_edit_url_nacti", "http://tracker.example/nacti.php");
                // Name and vehicle go through Uri.encode because they are free text;
                // jenposlednivehicle carries the checkbox as "true" or "false".
                new MapRemoteRequest(getApplicationContext(), ".monitor", timestampScript).execute(urlText + "?od=" + FilterOdDescription.replace(" ", "%20") + "&do=" + FilterDoDescription.replace(" ", "%20") + "&jmeno=" + Uri.encode(vJmeno) + "&vehicle=" + Uri.encode(vVehicle) + "&jenposlednivehicle=" + JenPosledniAktivita + "&prikaz=monitor");

                // Dismissing also unregisters receiverDvojice through the dismiss listener.
                dialog.dismiss();
            }
        });

        cancelFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
        return true;
    }


    /**
     * Dialog for a track point, opened by a second tap on the same point. It offers loading the
     * track from its start to this point or from this point to its end, opening the point in an
     * external map app, sharing it, or closing; the details come from the item's UID, snippet and
     * coordinates.
     */
    public  Boolean showTrackItemDialog(final String vysledek, final int index, final OverlayItem item) {
        final Dialog dialog = new Dialog(this);

        dialog.setContentView(R.layout.dialog_track_item);
        dialog.setTitle("BOD TRASY");

        final Button zobrazMIButtonOdZacatku = (Button) dialog.findViewById(R.id.dialog_mi_zobraz_od_zacatku);
        final Button zobrazMIButtonDoKonce = (Button) dialog.findViewById(R.id.dialog_mi_zobraz_do_konce);
        final Button navigujMapyczMIButton = (Button) dialog.findViewById(R.id.dialog_mi_naviguj_mapycz);
        final Button navigujGoogleMIButton = (Button) dialog.findViewById(R.id.dialog_mi_naviguj_google);
        final Button sdilejMIButton = (Button) dialog.findViewById(R.id.dialog_mi_sdilej);
        final Button cancelMIButton = (Button) dialog.findViewById(R.id.dialog_mi_cancel);
        final TextView tvInfo = (TextView) dialog.findViewById(R.id.tv_info_window);

        // vyseparovani informaci o vybranem bodu z vybrane polozky
        String resultNick;
        String resultVehicle;
        String resultSelTrkPointTime;
        String resultSelTrkLat;
        String resultSelTrkLon;
        String resultSelTrkStartTime;
        String resultSelTrkEndTime;
        String tempString;

        // Splits the UID nick, vehicle, point time and role at its newlines: the nick ends at the
        // first newline, the vehicle at the second and the point time at the third.
        resultNick = item.getUid().substring(0, item.getUid().indexOf("\n"));
        tempString = item.getUid().substring((resultNick+"\n").length(), item.getUid().length());
        resultVehicle = tempString.substring(0, tempString.indexOf("\n"));
        tempString = tempString.substring ((resultVehicle+"\n").length(),tempString.length());
        resultSelTrkPointTime =  tempString.substring(0, tempString.indexOf("\n"));
        // Takes the "(start - end)" part of the snippet: tempString begins with "(", so characters
        // 1 to 20 are the 19-character start time and, after the 3-character " - ", characters 23
        // to 42 are the end time.
        tempString = item.getSnippet().substring(item.getSnippet().indexOf("("), item.getSnippet().indexOf(")"));
        resultSelTrkStartTime =  tempString.substring(1,20);
        resultSelTrkEndTime =  tempString.substring(23,42);
        // Coordinates are cast to float before formatting, so the six decimals carry float
        // precision.
        resultSelTrkLat = String.format("%2.6f", (float)item.getPoint().getLatitude());
        resultSelTrkLon = String.format("%2.6f", (float)item.getPoint().getLongitude());

        tvInfo.setText("Vybraný bod"+"\n"+
                "Latitude:     "+resultSelTrkLat +"\n"+
                "Longitude: "+ resultSelTrkLon + "\n"+
                "Čas:             "+resultSelTrkPointTime+"\n"
        );
        // konec separace informaci

        zobrazMIButtonOdZacatku.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                showProgressCekej();

                Long timestampScript = System.currentTimeMillis();
                preferences.edit().putLong("timestampScript", timestampScript).apply();

                // Start of the track up to the tapped point; the answer replaces the shown track
                // through the .trkdata broadcast.
                String urlOd = resultSelTrkStartTime;
                String urlDo = resultSelTrkPointTime;

                // from EditText preferences
                String urlText = preferences.getString("pref_edit_url_nacti", "http://tracker.example/nacti.php");
                new MapRemoteRequest(getApplicationContext(), ".trkdata", timestampScript).execute(urlText + "?od=" + urlOd.replace(" ", "%20") + "&do=" + urlDo.replace(" ", "%20") + "&jmeno=" + Uri.encode(resultNick) + "&vehicle=" + Uri.encode(resultVehicle) + "&prikaz=trkdata");

                dialog.dismiss();
            }
        });

        zobrazMIButtonDoKonce.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                showProgressCekej();

                Long timestampScript = System.currentTimeMillis();
                preferences.edit().putLong("timestampScript", timestampScript).apply();

                // Tapped point up to the end of the track.
                String urlOd = resultSelTrkPointTime;
                String urlDo = resultSelTrkEndTime;

                // from EditText preferences
                String urlText = preferences.getString("pref_edit_url_nacti", "http://tracker.example/nacti.php");
                new MapRemoteRequest(getApplicationContext(), ".trkdata", timestampScript).execute(urlText + "?od=" + urlOd.replace(" ", "%20") + "&do=" + urlDo.replace(" ", "%20") + "&jmeno=" + Uri.encode(resultNick) + "&vehicle=" + Uri.encode(resultVehicle) + "&prikaz=trkdata");

                dialog.dismiss();
            }
        });

        navigujMapyczMIButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Double latitude = item.getPoint().getLatitude();
                Double longitude = item.getPoint().getLongitude();

                // Opens the point in a map app chosen through a chooser; longitude goes into x and
                // latitude into y.
                Uri uri = Uri.parse( "https://mapy.cz/turisticka?x="+longitude+"&y="+latitude+"&source=coor&id="+longitude+"%2C"+latitude);
                Intent sharingIntent = new Intent(Intent.ACTION_VIEW, uri);

                startActivity(Intent.createChooser(sharingIntent,"Dokončit v aplikaci"));

                dialog.dismiss();
            }
        });

        navigujGoogleMIButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Double latitude = item.getPoint().getLatitude();
                Double longitude = item.getPoint().getLongitude();

                // Passes "lat,lon" as the navigation destination for a map app.
                Uri uri = Uri.parse( "http://maps.google.com/maps?daddr="+latitude+","+longitude);
                Intent sharingIntent = new Intent(Intent.ACTION_VIEW, uri);

                startActivity(Intent.createChooser(sharingIntent,"Dokončit v aplikaci"));

                dialog.dismiss();
            }
        });

        sdilejMIButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Double latitude = item.getPoint().getLatitude();
                Double longitude = item.getPoint().getLongitude();

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // Plain-text share with both map links for the same coordinates.
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Šmírovadlo: uložená pozice uživatele "+resultNick+": " + "\n" +
                        "GOOGLE MAPS\n http://maps.google.com/maps?daddr="+latitude+","+longitude + " " + "\n" +
                        "MAPY CZ\n https://mapy.cz/turisticka?x="+longitude+"&y="+latitude+"&source=coor&id="+longitude+"%2C"+latitude);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, "Dokončit v aplikaci"));

                dialog.dismiss();
            }
        });

        cancelMIButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
        return true;
    }

    /**
     * Summary dialog for one monitored person, opened by a tap in zobrazMonitorDataDoMapy. The
     * text comes from ResultUtility.statistikyFromVysledek with the full response and the nick and
     * vehicle read back from monitorOverlayItemArray at index.
     */
    public  Boolean showMonitorItemDialog(final String vysledek, final int index, final OverlayItem item) {
        final Dialog dialog = new Dialog(this);

        dialog.setContentView(R.layout.dialog_monitor_item);
        dialog.setTitle("SOUHRNNÉ INFORMACE");

        final Button zobrazMIButton = (Button) dialog.findViewById(R.id.dialog_mi_zobraz);
        final Button navigujMapyczMIButton = (Button) dialog.findViewById(R.id.dialog_mi_naviguj_mapycz);
        final Button navigujGoogleMIButton = (Button) dialog.findViewById(R.id.dialog_mi_naviguj_google);
        final Button sdilejMIButton = (Button) dialog.findViewById(R.id.dialog_mi_sdilej);
        final Button cancelMIButton = (Button) dialog.findViewById(R.id.dialog_mi_cancel);
        final TextView tvInfo = (TextView) dialog.findViewById(R.id.tv_info_window);

        // vyseparovani informaci o vybranem bodu ze stringu vysledek
        String resultNick;
        String resultVehicle;

        // Reads the field list, so index must come from the overlay built in the latest
        // zobrazMonitorDataDoMapy call.
        resultNick = monitorOverlayItemArray.get(index).getTitle();
        resultVehicle = monitorOverlayItemArray.get(index).getSnippet();
        tvInfo.setText(ResultUtility.statistikyFromVysledek(vysledek, resultNick,resultVehicle));
        // konec separace informaci

        zobrazMIButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                showProgressCekej();

                Long timestampScript = System.currentTimeMillis();
                preferences.edit().putLong("timestampScript", timestampScript).apply();

                // Uses the period last stored by the filter dialog or the monitor-button flow,
                // falling back to the "dnes_00" and "nyni" keywords of TextToTime.
                String urlOd = preferences.getString("FilterOdDescription", ResultUtility.TextToTime("dnes_00"));
                String urlDo = preferences.getString("FilterDoDescription", ResultUtility.TextToTime("nyni"));

                // from EditText preferences
                String urlText = preferences.getString("pref_edit_url_nacti", "http://tracker.example/nacti.php");
                new MapRemoteRequest(getApplicationContext(), ".trkdata", timestampScript).execute(urlText + "?od=" + urlOd.replace(" ", "%20") + "&do=" + urlDo.replace(" ", "%20") + "&jmeno=" + Uri.encode(resultNick) + "&vehicle=" + Uri.encode(resultVehicle) + "&prikaz=trkdata");

                dialog.dismiss();
            }
        });

        navigujMapyczMIButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Double latitude = item.getPoint().getLatitude();
                Double longitude = item.getPoint().getLongitude();

                Uri uri = Uri.parse( "https://mapy.cz/turisticka?x="+longitude+"&y="+latitude+"&source=coor&id="+longitude+"%2C"+latitude);
                Intent sharingIntent = new Intent(Intent.ACTION_VIEW, uri);

                startActivity(Intent.createChooser(sharingIntent,"Dokončit v aplikaci"));

                dialog.dismiss();
            }
        });

        navigujGoogleMIButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Double latitude = item.getPoint().getLatitude();
                Double longitude = item.getPoint().getLongitude();

                Uri uri = Uri.parse( "http://maps.google.com/maps?daddr="+latitude+","+longitude);
                Intent sharingIntent = new Intent(Intent.ACTION_VIEW, uri);

                startActivity(Intent.createChooser(sharingIntent,"Dokončit v aplikaci"));

                dialog.dismiss();
            }
        });

        sdilejMIButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Double latitude = item.getPoint().getLatitude();
                Double longitude = item.getPoint().getLongitude();

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // The share text uses the item's UID sentence built in zobrazMonitorDataDoMapy.
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Šmírovadlo: pozice uživatele "+ monitorOverlayItemArray.get(index).getUid() +": " + "\n" +
                        "GOOGLE MAPS\n http://maps.google.com/maps?daddr="+latitude+","+longitude + " \n" +
                        "MAPY CZ\n https://mapy.cz/turisticka?x="+longitude+"&y="+latitude+"&source=coor&id="+longitude+"%2C"+latitude);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, "Dokončit v aplikaci"));

                dialog.dismiss();
            }
        });

        cancelMIButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
        return true;
   }

    /**
     * Dialog for the single marker the user placed by tapping the map, offering an external map,
     * navigation, sharing or closing; index is not needed because the item is passed in.
     */
    public boolean showMyMarkerItemDialog(int index, final OverlayItem item) {
        final Dialog dialog = new Dialog(this);

        dialog.setContentView(R.layout.dialog_my_marker_item);
        dialog.setTitle("ZVOLENÁ POZICE V MAPĚ");

        final Button navigujMapyczMMIButton = (Button) dialog.findViewById(R.id.dialog_mmi_naviguj_mapycz);
        final Button navigujGoogleMMIButton = (Button) dialog.findViewById(R.id.dialog_mmi_naviguj_google);
        final Button sdilejMMIButton = (Button) dialog.findViewById(R.id.dialog_mmi_sdilej);
        final Button cancelMMIButton = (Button) dialog.findViewById(R.id.dialog_mmi_cancel);
        final TextView tvMMIInfo = (TextView) dialog.findViewById(R.id.tv_mmi_info_window);

        // Each coordinate is padded with ten spaces and cut to 9 characters, so "49.1" becomes
        // "49.1" plus five spaces and "49.123456789" becomes "49.123456"; short values never make
        // substring fail.
        tvMMIInfo.setText(item.getTitle() + "\n\n" +
                "Latitude:    " + (String.valueOf(item.getPoint().getLatitude()) + "          ").substring(0, 9) + "\n" +
                "Longitude: " + (String.valueOf(item.getPoint().getLongitude()) + "          ").substring(0, 9));

        navigujMapyczMMIButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Double latitude = item.getPoint().getLatitude();
                Double longitude = item.getPoint().getLongitude();

                Uri uri = Uri.parse( "https://mapy.cz/turisticka?x="+longitude+"&y="+latitude+"&source=coor&id="+longitude+"%2C"+latitude);
                Intent sharingIntent = new Intent(Intent.ACTION_VIEW, uri);

                startActivity(Intent.createChooser(sharingIntent,"Dokončit v aplikaci"));

                dialog.dismiss();
            }
        });

        navigujGoogleMMIButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Double latitude = item.getPoint().getLatitude();
                Double longitude = item.getPoint().getLongitude();

                Uri uri = Uri.parse( "http://maps.google.com/maps?daddr="+latitude+","+longitude);
                Intent sharingIntent = new Intent(Intent.ACTION_VIEW, uri);

                startActivity(Intent.createChooser(sharingIntent,"Dokončit v aplikaci"));
                dialog.dismiss();
            }
        });

        sdilejMMIButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Double latitude = item.getPoint().getLatitude();
                Double longitude = item.getPoint().getLongitude();

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Šmírovadlo: " + item.getUid()+ ": " + "\n" +
                        "GOOGLE MAPS\n http://maps.google.com/maps?daddr="+latitude+","+longitude + " \n" +
                        "MAPY CZ\n https://mapy.cz/turisticka?x="+longitude+"&y="+latitude+"&source=coor&id="+longitude+"%2C"+latitude);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, "Dokončit v aplikaci"));

                dialog.dismiss();
            }
        });

        cancelMMIButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
        return true;
    }


    /**
     * Shows one message with an OK button; the GPX save button uses it for both success and
     * failure. Always returns true.
     */
    public boolean showFileSavedDialog(final String savingReport) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_saved_report);
        dialog.setTitle("UKLÁDÁNÍ SOUBORU");

        Button okSDButton = (Button) dialog.findViewById(R.id.dialog_sd_ok);
        final TextView tvSDInfo = (TextView) dialog.findViewById(R.id.tv_sd_info_window);

        // text hlaseni o ulozeni
        tvSDInfo.setText(savingReport);

        okSDButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
        return true;
    }


    /**
     * Dialog for picking the base map and the two overlay layers; OK stores the choices and
     * broadcasts CHANGE_MAP_NOTIFICATION, Cancel stores nothing. Always returns true.
     */
    public Boolean showChooseMapDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_choose_map);
        dialog.setTitle(R.string.chooseMapString);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        final RadioGroup mapRadioGroup = (RadioGroup) dialog.findViewById(R.id.MapRadio);
        final CheckBox checkBoxOpenSkiMap = (CheckBox) dialog.findViewById(R.id.checkBoxOpenSkiMap);
        final CheckBox checkBoxOpenSnowMap = (CheckBox) dialog.findViewById(R.id.checkBoxOpenSnowMap);

        try {
            // Defaults are the map_mapnik radio button and both overlay checkboxes off.
            mapRadioGroup.check(preferences.getInt("currMapId", R.id.map_mapnik));  // Open Street Map
            checkBoxOpenSkiMap.setChecked(preferences.getBoolean("openSkiMapOverlayVisible", false));
            checkBoxOpenSnowMap.setChecked(preferences.getBoolean("openSnowMapOverlayVisible", false));
        } catch (Exception e) { e.printStackTrace(); }

        Button okButton = (Button) dialog.findViewById(R.id.dialog_ok);
        Button cancelButton = (Button) dialog.findViewById(R.id.dialog_cancel);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                int selectedId = mapRadioGroup.getCheckedRadioButtonId();
                RadioButton selectedMapRadioButton = (RadioButton) dialog.findViewById(selectedId);
                // The content description, not the id, is the key chooseBaseMapTileSource switches
                // on, so each radio button's description must equal one of its case labels; the id
                // is stored only to restore the selection.
                String currMapDescription = selectedMapRadioButton.getContentDescription().toString();
                Integer currMapId = selectedMapRadioButton.getId();
                preferences.edit().putInt("currMapId", currMapId).apply();
                preferences.edit().putString("currMapDescription", currMapDescription).apply();

                preferences.edit().putBoolean("openSnowMapOverlayVisible", checkBoxOpenSnowMap.isChecked()).apply();
                preferences.edit().putBoolean("openSkiMapOverlayVisible", checkBoxOpenSkiMap.isChecked()).apply();

                // send notification intent about change base layer to all recipients
                Intent intent = new Intent(CHANGE_MAP_NOTIFICATION);
                // The broadcast reaches this activity's receiver, which applies the new tile
                // source and redraws.
                dialog.dismiss();
                getBaseContext().sendBroadcast(intent);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
        return true;
    }


    /**
     * Sets up the map view and the objects other methods depend on: preferences, mResourceProxy,
     * the location overlay with its tap handling, the controller and the compass overlay. The last
     * saved centre and zoom are restored. Always returns true.
     */
    public boolean initMap() {
        MapView map = (MapView) findViewById(R.id.map);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        mResourceProxy = new ResourceProxyImpl(getApplicationContext());

        // Subclassed so that taps on the map reach this overlay: long presses are consumed, and a
        // single tap places or replaces the one user marker.
        myLocationNewOverlay = new MyLocationNewOverlay(new GpsMyLocationProvider(this), map , mResourceProxy) {
                @Override
                public boolean onLongPress(final MotionEvent event, final MapView mapView) {
                    return true;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
                    ArrayList<OverlayItem> myMarkerOverlayItemArray = new ArrayList<>();
                    MapView map = (MapView) findViewById(R.id.map);
                    // remove overlay marker if is any present
                    if (preferences.getBoolean("MyMarkerItemPlaced", false)) {
                         map.getOverlays().remove(preferences.getInt("MyMarkerItemNo", 0));
                        preferences.edit().putBoolean("MyMarkerItemPlaced", false).apply();
                    }
                        ItemizedIconOverlay.OnItemGestureListener<OverlayItem> myOnItemGestureListener = new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
                            @Override
                            public boolean onItemSingleTapUp(int index, OverlayItem item) {
                                MapView map = (MapView) findViewById(R.id.map);
                                // Tapping the marker opens its dialog and removes the marker
                                // straight away; the dialog keeps using the item it was given.
                                showMyMarkerItemDialog(index, item);
                                map.getOverlays().remove(preferences.getInt("MyMarkerItemNo", 0));
                                preferences.edit().putBoolean("MyMarkerItemPlaced", false).apply();
                                return true;
                            }

                            @Override
                            public boolean onItemLongPress(int index, OverlayItem item) {
                                return false;
                            }
                        };

                    Projection proj = mapView.getProjection();
                    GeoPoint pointSelected = (GeoPoint) proj.fromPixels((int) event.getX(), (int) event.getY());

                    // compute distance of point 1x1 cm
                    Double boduNaCentimetr = (mResourceProxy.getDisplayMetrics().xdpi/2.54);
                    int metruNaCentimetrDispleje = pointSelected.distanceTo((GeoPoint) proj.fromPixels((int) (event.getX() + boduNaCentimetr), (int) (event.getY() + boduNaCentimetr)));

                    Boolean myPosClicked = false;
                    // test if the position is in small distance of my position
                    try {
                       // Without a known location the GeoPoint cannot be built, the catch logs it,
                       // and the marker goes to the tapped point instead.
                       GeoPoint myPosition = new GeoPoint(myLocationNewOverlay.getLastFix());
                        if (myPosition.distanceTo(pointSelected) < (metruNaCentimetrDispleje/4)) {
                            // Coordinates are padded with spaces and cut to 10 characters, so
                            // short values never make substring fail.
                            String sLat = (Double.toString(myPosition.getLatitude()) + "          ").substring(0, 10);
                            String sLon = (Double.toString(myPosition.getLongitude()) + "          ").substring(0, 10);
                            Bitmap bitmap = new BitmapUtility().makePersonMarkerWithInfo(getBaseContext(), "Má pozice", "Má pozice", sLat, sLon, 3);
                            String sUID = "odesílatel Vám zasílá svoji aktuální pozici";
                            OverlayItem olItem = new OverlayItem(sUID, "Moje aktuální pozice", "Má pozice", myPosition);
                            olItem.setMarker(new BitmapDrawable(bitmap));
                            olItem.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);
                            myMarkerOverlayItemArray.add(olItem);
                            ItemizedOverlayWithFocus<OverlayItem> mOverlay = new ItemizedOverlayWithFocus<>(myMarkerOverlayItemArray,
                                    myOnItemGestureListener, mResourceProxy);
                            mOverlay.setFocusItemsOnTap(false);
                            map.getOverlays().add(mOverlay);
                            // The marker overlay was just appended, so its index is size minus
                            // one; it is saved for removal on the next tap.
                            preferences.edit().putInt("MyMarkerItemNo", map.getOverlays().size()-1).apply();
                            preferences.edit().putBoolean("MyMarkerItemPlaced", true).apply();
                            myPosClicked = true;
                        }
                    } catch (Exception e) {e.printStackTrace();}

                    if (!myPosClicked) {
                        String sLat = (Double.toString(pointSelected.getLatitude()) + "          ").substring(0, 10);
                        String sLon = (Double.toString(pointSelected.getLongitude()) + "          ").substring(0, 10);
                        Bitmap bitmap = new BitmapUtility().makePersonMarkerWithInfo(getBaseContext(), "Pozice", "Pozice", sLat, sLon, 3);
                        String sUID = "odesílatel s Vámi sdílí pozici vybranou z mapy";
                        OverlayItem olItem = new OverlayItem(sUID, "Pozice vybraná v mapě", "Pozice", pointSelected);
                        olItem.setMarker(new BitmapDrawable(bitmap));
                        olItem.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);
                        myMarkerOverlayItemArray.add(olItem);
                        ItemizedOverlayWithFocus<OverlayItem> mOverlay = new ItemizedOverlayWithFocus<>(myMarkerOverlayItemArray,
                                myOnItemGestureListener, mResourceProxy);
                        mOverlay.setFocusItemsOnTap(false);
                        map.getOverlays().add(mOverlay);
                        preferences.edit().putInt("MyMarkerItemNo", map.getOverlays().size()-1).apply();
                        preferences.edit().putBoolean("MyMarkerItemPlaced", true).apply();
                    }
                    // The tap is consumed in both cases.
                    return true;
                }
            };

        // Follow mode is restored from the stored toggle.
        if (preferences.getBoolean("FollowLocationStatus", false)) {
            myLocationNewOverlay.enableFollowLocation();
        }

        map.setTilesScaledToDpi(true);
        map.setBuiltInZoomControls(false);
        map.setMultiTouchControls(true);

        // The centre is stored as integer E6 coordinates by saveActualState; these defaults apply
        // only when nothing is stored yet.
        int mapCenterLatE6 = preferences.getInt("mapCenterLatE6", 49266600);
        int mapCenterLonE6 = preferences.getInt("mapCenterLonE6", 14266000);
        int mapZoomLevel = preferences.getInt("mapZoomLevel", 12);

        mapController = (MapController) map.getController();
        mapController.setZoom(mapZoomLevel);
        GeoPoint startPoint = new GeoPoint(mapCenterLatE6, mapCenterLonE6);
        mapController.setCenter(startPoint);

        // Uses the device's compass; enabled here and again on each onResume.
        mCompassOverlay = new CompassOverlay(this, new InternalCompassOrientationProvider(this), map);
        mCompassOverlay.enableCompass();

        return true;
    }

    /**
     * Attaches the click handlers of the map buttons; the choose-map, zoom and centre handlers
     * catch exceptions and show a toast. Always returns true.
     */
    public boolean initMapButtons() {
        // Choose Map Dialog
        final ImageButton btChooseMap = (ImageButton) findViewById(R.id.ic_map_choose);
        btChooseMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Errors while building the dialog are reported by toast instead of ending the
                // activity.
                try {
                    showChooseMapDialog();
                }
                catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getBaseContext(), "Nelze změnit mapu", Toast.LENGTH_LONG).show();
                }   // end of try
            }
        });

        // Zoom In Map Button
        final ImageButton btZoomInMap = (ImageButton) findViewById(R.id.ic_map_zoom_in);
        btZoomInMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    mapController.zoomIn();
                }
                catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getBaseContext(), "Nelze zvětšit mapu", Toast.LENGTH_LONG).show();
                }   // end of try
            }
        });

        // Zoom Out Map Button
        final ImageButton btZoomOutMap = (ImageButton) findViewById(R.id.ic_map_zoom_out);
        btZoomOutMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    mapController.zoomOut();
                }
                catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getBaseContext(), "Nelze zmenšit mapu", Toast.LENGTH_LONG).show();
                }   // end of try
            }
        });

        // Monitor Map Button
        final ImageButton btMapMonitor = (ImageButton) findViewById(R.id.ic_map_monitor);
        btMapMonitor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                Long timestampScript = System.currentTimeMillis();
                preferences.edit().putLong("timestampScript", timestampScript).apply();
                preferences.edit().putBoolean("progressScript", true).apply();
                // Read by zobrazMonitorDataDoMapy to set the track period from the first returned
                // record.
                preferences.edit().putBoolean("btMapMonitorPressed", true).apply();

                // from EditText preferences
                String urlText = preferences.getString("pref_edit_url_nacti", "http://tracker.example/nacti.php");
                showProgressCekej();
                // The query carries only prikaz=monitor, with no period or name filter.
                new MapRemoteRequest(getApplicationContext(), ".monitor", timestampScript).execute(urlText + "?prikaz=monitor");
            }
        });

        // Filter Map Button
        final ImageButton btFilterMap = (ImageButton) findViewById(R.id.ic_map_filter);
        btFilterMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterDialog();
            }
        });

        // Zoom with my position Map Button
        final ImageButton btZoomMyPos = (ImageButton) findViewById(R.id.ic_zoom_with_my_pos);
        btZoomMyPos.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                // Double-tap detection through a stored timestamp. Example: a tap at 10000 stores
                // 10000; a tap at 10400 gives a delay of 400, toggles the mode and stores 0; a tap
                // at 10700 then gives a delay of 10700, so it is not a double tap and 10700 is
                // stored. With nothing stored, the default equals now and the delay of 0 is
                // ignored.
                Long timestampPressed = System.currentTimeMillis();
                Long timestampLastPressed = preferences.getLong("timestampBtnZoomMyPos", timestampPressed);
                Long timestampBtnZoomMyPosPressedDelay = timestampPressed - timestampLastPressed;

                if (timestampBtnZoomMyPosPressedDelay > 0 && timestampBtnZoomMyPosPressedDelay < doubleClickDelay) {
                    if (!preferences.getBoolean("ZoomWithMyPosChecked", false)) {
                        preferences.edit().putBoolean("ZoomWithMyPosChecked", true).apply();
                        btZoomMyPos.setBackgroundResource(R.drawable.ic_btn_circle_blue);
                    } else {
                        preferences.edit().putBoolean("ZoomWithMyPosChecked", false).apply();
                        btZoomMyPos.setBackgroundResource(R.drawable.ic_btn_circle_standard);
                    }
                    // Storing 0 means a third quick tap cannot pair with the second one.
                    timestampPressed = 0L;
                }
                preferences.edit().putLong("timestampBtnZoomMyPos", timestampPressed).apply();
                // Single and double taps both redraw and zoom to the current result.
                vykresliAktualniVysledek(true);
            }
        });

        // Center Map Button
        final ImageButton btCenterMap = (ImageButton) findViewById(R.id.ic_center_map);
        btCenterMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                   // Fails without a known location; the catch then shows the toast.
                   GeoPoint myPosition = new GeoPoint(myLocationNewOverlay.getLastFix());

                   mapController.animateTo(myPosition);

                    preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    // A single tap also turns following back on when follow mode is stored.
                    if (preferences.getBoolean("FollowLocationStatus", false)) {
                        myLocationNewOverlay.enableFollowLocation();
                    }
                    Long timestampPressed = System.currentTimeMillis();
                    Long timestampLastPressed = preferences.getLong("timestampBtnCenterMap", timestampPressed);
                    Long timestampBtnCenterMapPressedDelay = timestampPressed - timestampLastPressed;

                    // A double tap toggles follow mode, persists it and recolours the button; the
                    // same timestamp rule as the zoom-with-my-position button applies.
                    if (timestampBtnCenterMapPressedDelay > 0 && timestampBtnCenterMapPressedDelay < doubleClickDelay) {

                        if (!myLocationNewOverlay.isFollowLocationEnabled()){
                            myLocationNewOverlay.enableFollowLocation();
                            preferences.edit().putBoolean("FollowLocationStatus", true).apply();
                            btCenterMap.setBackgroundResource(R.drawable.ic_btn_circle_blue);
                        }   else {
                            myLocationNewOverlay.disableFollowLocation();
                            preferences.edit().putBoolean("FollowLocationStatus",false).apply();
                            btCenterMap.setBackgroundResource(R.drawable.ic_btn_circle_standard);
                        }
                        timestampPressed = 0L;
                    }
                    preferences.edit().putLong("timestampBtnCenterMap", timestampPressed).apply();
                }
                catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getBaseContext(), "Aktuální pozice zatím není k dispozici", Toast.LENGTH_LONG ).show();
                }   // end of try
            }
        });

        return true;
    }


    public boolean chooseBaseMapTileSource() {
        preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        currMapDescription = preferences.getString("currMapDescription", "map_osmMapnik");
        final TextView tvMapCopyright = (TextView) findViewById(R.id.tvMapCopyright);

        final MapView map = (MapView) findViewById(R.id.map);

        switch (currMapDescription) {
            case "map_mapyCzBase": {
                tvMapCopyright.setText(R.string.mapycz);
                // The tile URL is base, then zoom, x and y joined by dashes, then the filename
                // ending, which is empty here. Example: zoom 12, x 2200, y 1400 gives the base
                // followed by "12-2200-1400".
                map.setTileSource(new OnlineTileSourceBase("Mapy.cz - základní", 0, 18, 256, "",
                        new String[]{"http://m1.mapserver.mapy.cz/base-m/", "http://m2.mapserver.mapy.cz/base-m/",
                                "http://m3.mapserver.mapy.cz/base-m/", "http://m4.mapserver.mapy.cz/base-m/"}) {
                    @Override
                    public String getTileURLString(MapTile aTile) {
                        return getBaseUrl() + aTile.getZoomLevel() + '-' + aTile.getX() + '-' + aTile.getY() + mImageFilenameEnding;
                    }
                });
                break;
            }
            case "map_mapyCzDopravni": {
                tvMapCopyright.setText(R.string.mapycz);
                map.setTileSource(new OnlineTileSourceBase("Mapy.cz - dopravní", 0, 18, 256, "",
                        new String[]{"http://m1.mapserver.mapy.cz/base-m/", "http://m2.mapserver.mapy.cz/base-m/",
                                "http://m3.mapserver.mapy.cz/base-m/", "http://m4.mapserver.mapy.cz/base-m/"}) {
                    @Override
                    public String getTileURLString(MapTile aTile) {
                        // Same base path as the basic source, with an extra query string appended
                        // after the tile coordinates.
                        return getBaseUrl() + aTile.getZoomLevel() + '-' + aTile.getX() + '-' + aTile.getY() + '?' +"s=0.2&dm=Luminosity" + mImageFilenameEnding;
                    }
                });
                break;
            }

            case "map_mapyCzTurist": {
                tvMapCopyright.setText(R.string.mapycz);

                map.setTileSource(new OnlineTileSourceBase("Mapy.cz - turistická", 0, 18, 256, "",
                        new String[]{"http://m1.mapserver.mapy.cz/turist-m/","http://m2.mapserver.mapy.cz/turist-m/",
                                "http://m3.mapserver.mapy.cz/turist-m/", "http://m4.mapserver.mapy.cz/turist-m/"}) {
                    @Override
                    public String getTileURLString(MapTile aTile) {
                        return getBaseUrl() + aTile.getZoomLevel() + '-' + aTile.getX() + '-' + aTile.getY() + mImageFilenameEnding;
                    }
                });
                break;
            }

            case "map_mapyCzZimni": {
                tvMapCopyright.setText(R.string.mapycz);
                map.setTileSource(new OnlineTileSourceBase("Mapy.cz - zimní", 0, 18, 256, "",
                        new String[]{"http://m1.mapserver.mapy.cz/wturist_winter-m/",
                        "http://m2.mapserver.mapy.cz/wturist_winter-m/",
                        "http://m3.mapserver.mapy.cz/wturist_winter-m/",
                        "http://m4.mapserver.mapy.cz/wturist_winter-m/"}) {
                    @Override
                    public String getTileURLString(MapTile aTile) {
                        return getBaseUrl() + aTile.getZoomLevel() + '-' + aTile.getX() + '-' + aTile.getY() + mImageFilenameEnding;
                    }
                });
                break;
            }

            case "map_mapyCzLetni": {
                tvMapCopyright.setText(R.string.mapycz);
                map.setTileSource(new OnlineTileSourceBase("Mapy.cz - Letní", 0, 18, 256, "",
                        new String[]{"http://m1.mapserver.mapy.cz/turist_aquatic-m/",
                                "http://m2.mapserver.mapy.cz/turist_aquatic-m/",
                                "http://m3.mapserver.mapy.cz/turist_aquatic-m/",
                                "http://m4.mapserver.mapy.cz/turist_aquatic-m/"}) {
                    @Override
                    public String getTileURLString(MapTile aTile) {
                        return getBaseUrl() + aTile.getZoomLevel() + '-' + aTile.getX() + '-' + aTile.getY() + mImageFilenameEnding;
                    }
                });
                break;
            }

            case "map_mapyCzLetecka": {
                tvMapCopyright.setText(R.string.mapycz);
                map.setTileSource(new OnlineTileSourceBase("Mapy.cz - letecká", 0, 18, 256, "",
                        new String[]{"http://m1.mapserver.mapy.cz/ophoto-m/",
                        "http://m2.mapserver.mapy.cz/ophoto-m/",
                        "http://m3.mapserver.mapy.cz/ophoto-m/",
                        "http://m4.mapserver.mapy.cz/ophoto-m/"}) {
                    @Override
                    public String getTileURLString(MapTile aTile) {
                        return getBaseUrl() + aTile.getZoomLevel() + '-' + aTile.getX() + '-' + aTile.getY() + mImageFilenameEnding;
                    }
                });
                break;
            }

            case "map_mapyCzHybrid": {
                tvMapCopyright.setText(R.string.mapycz);
                map.setTileSource(new OnlineTileSourceBase("Mapy.cz - hybridní", 0, 18, 256, "",
                        new String[]{"http://m1.mapserver.mapy.cz/hybrid-m/",
                        "http://m2.mapserver.mapy.cz/hybrid-m/",
                        "http://m3.mapserver.mapy.cz/hybrid-m/",
                        "http://m4.mapserver.mapy.cz/hybrid-m/"}) {
                    @Override
                    public String getTileURLString(MapTile aTile) {
                        return getBaseUrl() + aTile.getZoomLevel() + '-' + aTile.getX() + '-' + aTile.getY() + mImageFilenameEnding;
                    }
                });
                break;
            }

                case "map_googleSatellite": {
                tvMapCopyright.setText(R.string.googlemaps);
                // Minimum zoom 1 here, unlike the sources above that allow 0.
                map.setTileSource(new OnlineTileSourceBase("Google_sat", 1, 18, 256, "",
                        new String[]{"http://khm0.google.com/kh/",
                                "http://khm1.google.com/kh/"}) {
                    @Override
                    public String getTileURLString(MapTile aTile) {
                        return getBaseUrl() +
                                "v=140&src=app&z=" + aTile.getZoomLevel() +
                                "&x=" + aTile.getX() + "&y=" + aTile.getY() + mImageFilenameEnding;
                    }
                });
                break;
            }

            case "map_googleBasic": {
                tvMapCopyright.setText(R.string.googlemaps);
                // The URL is base, "?", then x, y and z query parameters.
                map.setTileSource(new OnlineTileSourceBase("Google Maps", 1, 18, 256, "",
                        new String[]{"http://mt0.google.com/vt","http://mt1.google.com/vt","http://mt2.google.com/vt","http://mt3.google.com/vt"}) {
                    @Override
                    public String getTileURLString(MapTile aTile) {
                        Log.d("google.urlstring",getBaseUrl() + "?" +
                                "&x=" + aTile.getX() + "&y=" + aTile.getY() +"&z=" + aTile.getZoomLevel());
                        return getBaseUrl() + "?" +
                            "&x=" + aTile.getX() + "&y=" + aTile.getY() +"&z=" + aTile.getZoomLevel() + mImageFilenameEnding;
                    }
                });
                break;
            }

            case "map_googleHybrid": {
                tvMapCopyright.setText(R.string.googlemaps);
                // Allows zoom up to 20; coordinates are appended to the single base URL as query
                // parameters.
                map.setTileSource(new OnlineTileSourceBase("Google_hybrid", 1, 20, 256, "", new String[]{
                        "http://mt0.google.com/vt/v=w2.97"}) {
                    @Override
                    public String getTileURLString(MapTile aTile) {
                        String url = getBaseUrl() +
                                "&x=" + aTile.getX() + "&y=" + aTile.getY() +"&z=" + aTile.getZoomLevel() + mImageFilenameEnding;
                        Log.d("google.urlstring",url);
                        return url;
                    }
                });
                break;
            }


            case "map_osmMapnik": {
                tvMapCopyright.setText(R.string.openstreetmap);
                map.setTileSource(TileSourceFactory.MAPNIK);
                break;
            }

            // Any unknown key shows the same map as "map_osmMapnik".
            default: {
                tvMapCopyright.setText(R.string.openstreetmap);
                map.setTileSource(TileSourceFactory.MAPNIK);
                break;
            }
        }

        tvMapCopyright.setMovementMethod(LinkMovementMethod.getInstance());

        return true;
    }


    /**
     * Removes every overlay, including location, compass and any user marker, and hides the GPX
     * button and both legend images. Callers follow it with addMyBasicOverlays to bring back the
     * basic overlays. Always returns true.
     */
    public boolean clearMapOverlays() {
        MapView map = (MapView) findViewById(R.id.map);
        map.getOverlays().clear();

        final ImageView  ivGraphView = (ImageView)findViewById(R.id.graphView);
        final ImageView  ivStatistiky = (ImageView)findViewById(R.id.ivStatistiky);
        ImageButton btUlozGPX = (ImageButton) findViewById(R.id.ic_map_uloz_gpx);
        btUlozGPX.setVisibility(View.INVISIBLE);
        ivGraphView.setVisibility(View.INVISIBLE);
        ivStatistiky.setVisibility(View.INVISIBLE);

        // The saved marker index no longer refers to anything, so the placed flag is cleared.
        preferences.edit().putBoolean("MyMarkerItemPlaced",false).apply();
        return true;
    }

    /**
     * Adds the basic overlays in drawing order: optional snow and ski tile layers, the own
     * location, the scale bar, then the compass. osmdroid draws overlays in list order, so result
     * overlays added afterwards cover these. Always returns true.
     */
    public boolean addMyBasicOverlays() {
        MapView map = (MapView) findViewById(R.id.map);
        preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        openSnowMapOverlayVisible = preferences.getBoolean("openSnowMapOverlayVisible", false);
        if (openSnowMapOverlayVisible) {
            final MapTileProviderBasic tileProvider = new MapTileProviderBasic(getApplicationContext());
            // Transparent tile layer fetched as base/zoom/x/y.png for zooms 1 to 16.
            final ITileSource tileSource = new XYTileSource("opensnowmap", 1, 16, 256, ".png",
                    new String[] {"http://www.opensnowmap.org/opensnowmap-overlay"}) {
                @Override
                public String getTileURLString(MapTile aTile) {
                    return getBaseUrl()
                            + "/" + aTile.getZoomLevel() + "/" + aTile.getX() + "/" + aTile.getY()
                            + ".png";
                }
            };
            tileProvider.setTileSource(tileSource);
            final TilesOverlay tilesOverlay = new TilesOverlay(tileProvider, getBaseContext());
            tilesOverlay.setLoadingBackgroundColor(Color.TRANSPARENT);
            // add overlays to the map
            map.getOverlays().add(tilesOverlay);
        }

        openSkiMapOverlayVisible = preferences.getBoolean("openSkiMapOverlayVisible", false);
        if (openSkiMapOverlayVisible) {
            final MapTileProviderBasic tileProvider2 = new MapTileProviderBasic(getApplicationContext());
            // Second transparent tile layer in the same URL format, for zooms 1 to 18, drawn above
            // the snow layer when both are on.
            final ITileSource tileSource2 = new XYTileSource("openskimap", 1, 18, 256, ".png",
                    new String[] {"http://tiles.skimap.org/openskimap"}) {
                @Override
                public String getTileURLString(MapTile aTile) {
                    return getBaseUrl()
                            + "/" + aTile.getZoomLevel() + "/" + aTile.getX() + "/" + aTile.getY()
                            + ".png";
                }
            };
            tileProvider2.setTileSource(tileSource2);
            final TilesOverlay tilesOverlay2 = new TilesOverlay(tileProvider2, getBaseContext());
            tilesOverlay2.setLoadingBackgroundColor(Color.TRANSPARENT);
            // add overlays to the map
            map.getOverlays().add(tilesOverlay2);
        }

        // Add my location overlay
        Bitmap bm = mResourceProxy.getBitmap(ResourceProxy.bitmap.person);
        // The person icon is anchored at its centre, using the size of the library's default
        // person bitmap.
        myLocationNewOverlay.setPersonHotspot(bm.getWidth() / 2, bm.getHeight() / 2);
        map.getOverlays().add(myLocationNewOverlay);

        // Center map button color
        if (preferences.getBoolean("FollowLocationStatus", false)) {
            // Follow mode and the centre button's colour are restored from preferences on each
            // rebuild.
            myLocationNewOverlay.enableFollowLocation();
            findViewById(R.id.ic_center_map).setBackgroundResource(R.drawable.ic_btn_circle_blue);
        } else {
            myLocationNewOverlay.disableFollowLocation();
            findViewById(R.id.ic_center_map).setBackgroundResource(R.drawable.ic_btn_circle_standard);
        }

        // ScaleBar overlay
        ScaleBarOverlay myScaleBarOverlay = new ScaleBarOverlay(map);
        myScaleBarOverlay.setCentred(false);
        myScaleBarOverlay.setAlignRight(false);
        myScaleBarOverlay.setAlignBottom(true);
        myScaleBarOverlay.drawLatitudeScale(true);
        myScaleBarOverlay.drawLongitudeScale(false);
        // The offset scales with density: 3 and 2 times the DPI divided by DENSITY_DEFAULT (160),
        // so at 320 dpi the bar sits 6 px from the left and 4 px from the bottom.
        myScaleBarOverlay.setScaleBarOffset((int) (3*(myScaleBarOverlay.xdpi) / DisplayMetrics.DENSITY_DEFAULT), (int) (2*(myScaleBarOverlay.ydpi) / DisplayMetrics.DENSITY_DEFAULT));
        map.getOverlays().add(myScaleBarOverlay);

        // Add compass overlay
        map.getOverlays().add(mCompassOverlay);

        return true;
    }


    /**
     * Stores the map centre as integer E6 coordinates and the zoom level, which initMap reads
     * back. Always returns true.
     */
    public boolean saveActualState() {
        MapView map = (MapView) findViewById(R.id.map);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.edit().putInt("mapCenterLatE6", map.getMapCenter().getLatitudeE6()).apply();
        preferences.edit().putInt("mapCenterLonE6", map.getMapCenter().getLongitudeE6()).apply();
        preferences.edit().putInt("mapZoomLevel", map.getZoomLevel()).apply();
        return true;
    }

    /**
     * Redraws whatever was shown last, chosen by posledniPrikaz: the stored .monitor or .trkdata
     * response, or only the basic overlays when no command is stored or its response is empty. The
     * user marker flag is cleared first because the overlay list is rebuilt.
     */
    public void vykresliAktualniVysledek(boolean zoomToItem) {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // nebude umisten user MyMarker item
        preferences.edit().putBoolean("MyMarkerItemPlaced", false).apply();

        // posledniPrikaz is written by the activity receiver; its value also forms the key of the
        // stored response, for example "vysledek.monitor".
        String prikaz = preferences.getString("posledniPrikaz", "");
        switch(prikaz) {
            case ".monitor": {
                String vysledek = preferences.getString("vysledek" + prikaz, "");

                if (!Objects.equals(vysledek, "")) {
                    zobrazMonitorDataDoMapy(vysledek, zoomToItem);
                } else {
                    clearMapOverlays();
                    addMyBasicOverlays();
                }
                break;
            }
            case ".trkdata": {
                String vysledek_trk = preferences.getString("vysledek" + prikaz, "");

                if (!Objects.equals(vysledek_trk, "")) {
                    zobrazTrackDataDoMapy(vysledek_trk, zoomToItem);
                } else {
                    clearMapOverlays();
                    addMyBasicOverlays();
                }
                break;
            }
            default:
                clearMapOverlays();
                addMyBasicOverlays();
                break;
        }
    }

    // progress Loading Dialog to remote server
    private ProgressDialog progress;
    // custom for OnDateChange, OnTimeChange
    private int year;
    /**
     * year, month, day, hour and minute are shared by all four date and time pickers of the filter
     * dialog; each field's click handler seeds them from its own text before opening a picker.
     */
    private int month;
    private int day;
    private int hour;
    private int minute;

    //varianty dotazu dle parametru
    private String vyslDvojice;

    /**
     * vJmeno and vVehicle are the current spinner choices and vyslDvojice the pair list they are
     * drawn from; showFilterDialog, its listeners and receiverDvojice read and write them, and OK
     * persists them.
     */
    private String vJmeno;
    private String vVehicle;


    /**
     * Creates the single progress dialog. It cannot be cancelled by the user, so it stays up until
     * dismissProgressCekej runs, which the result receivers do.
     */
    public void initProgressCekej() {
        progress = new ProgressDialog(this);
        progress.setMessage("Načítání dat...");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setIndeterminate(false);
        progress.setCancelable(false);
    }

    /**
     * progress is null until initProgressCekej has run.
     */
    public void showProgressCekej() {
        progress.show();
    }

    public void dismissProgressCekej() {
        progress.dismiss();
    }

}
