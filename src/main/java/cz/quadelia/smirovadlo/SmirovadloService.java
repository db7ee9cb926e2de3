/*
 * Background service that asks the GPS provider for updates at the interval and minimum distance
 * from the settings, and sends each fix to the tracker URL as query parameters. A delayed runnable
 * on the main handler stops the service after the maximum run time. onDestroy removes that
 * runnable and the location updates, then clears the static isRunning flag that the start/stop
 * screen reads. Each fix is sent on its own new thread, so the network call stays off the main
 * thread.
 */
package cz.quadelia.smirovadlo;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Tracker: sends each GPS fix (at the interval and distance from the settings) to the tracker URL
 * under the name and vehicle from the settings; stops itself after the maximum run time.
 */
public class SmirovadloService extends Service implements LocationListener {

    /**
     * Set in onCreate and cleared in onDestroy; the start/stop screen reads it to show the state.
     */
    public static boolean isRunning = false;

    private LocationManager locationManager;
    private final Handler handler = new Handler();
    private final Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            stopSelf();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The settings are stored as strings: interval in seconds, distance in metres, run time in
        // hours. A value that is not a number throws NumberFormatException here.
        long gpsUpdates = Long.parseLong(prefs.getString("pref_gps_updates", "60"));
        float gpsDistUpdates = Float.parseFloat(prefs.getString("pref_gps_dist_updates", "10"));
        long maxRunTime = Long.parseLong(prefs.getString("pref_max_run_time", "12"));

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The interval is turned into milliseconds; the defaults ask for a fix no more often than
        // every 60 s and 10 m.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, gpsUpdates * 1000, gpsDistUpdates, this);
        // With the default 12 hours, for example, the stop is posted 43 200 000 ms later, and the
        // product is computed in long.
        handler.postDelayed(stopRunnable, maxRunTime * 3600 * 1000);
        isRunning = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the pending stop keeps it from firing after a manual stop.
        handler.removeCallbacks(stopRunnable);
        locationManager.removeUpdates(this);
        isRunning = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onLocationChanged(final Location location) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Date and time come from the fix's own timestamp, formatted in the device's
                // default time zone.
                Date date = new Date(location.getTime());
                try {
                    // Name and vehicle are URL-encoded. The speed from getSpeed in m/s is
                    // multiplied by 3.6 to give km/h, so 10 m/s is sent as 36.0.
                    String url = prefs.getString("pref_edit_url", "http://tracker.example/zapis.php")
                            + "?jmeno=" + URLEncoder.encode(prefs.getString("pref_edit_url_name", "guest"), "UTF-8")
                            + "&vehicle=" + URLEncoder.encode(prefs.getString("pref_edit_url_vehicle", "auto"), "UTF-8")
                            + "&datum=" + new SimpleDateFormat("yyyy-MM-dd").format(date)
                            + "&cas=" + new SimpleDateFormat("HH:mm:ss").format(date)
                            + "&lat=" + location.getLatitude()
                            + "&lon=" + location.getLongitude()
                            + "&ele=" + location.getAltitude()
                            + "&speed=" + location.getSpeed() * 3.6f;
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // Asking for the response code makes the request go out. The body is not read.
                    connection.getResponseCode();
                    connection.disconnect();
                } catch (Exception e) {
                    // A fix that fails to send is only logged, never retried.
                    Log.e("SmirovadloService", "fix not sent", e);
                }
            }
        }).start();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
