/*
 * Runs one HTTP GET off the main thread and hands the body text back to the UI thread, where
 * onPostExecute saves and broadcasts it. The caller must have stored its timestamp under
 * timestampScript before executing. onPostExecute compares that stored value with its own, so only
 * the request started last can write its answer, and a slower older answer is dropped.
 */
package cz.quadelia.smirovadlo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the reader URL in the background; the answer (or the error text) is stored as preference
 * "vysledek"+prikaz and broadcast as MAPREQNOTIFICATION+prikaz, if no newer request was sent since.
 */
public class MapRemoteRequest extends AsyncTask<String, Void, String> {

    private final Context context;
    private final String prikaz;
    private final Long timestampScript;

    public MapRemoteRequest(Context context, String prikaz, Long timestampScript) {
        this.context = context;
        this.prikaz = prikaz;
        this.timestampScript = timestampScript;
    }

    @Override
    protected String doInBackground(String... urls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads until read returns -1 at the end of the stream. The body is then decoded
                // as UTF-8.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            // Any failure, including a connect timeout after 15 s or a read timeout after 30 s,
            // comes back as the exception text. Preferences and listeners receive that text just
            // like an answer.
            return e.toString();
        }
    }

    @Override
    protected void onPostExecute(String vysledek) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences.getLong("timestampScript", 0) != timestampScript) {
            return;
        }
        preferences.edit().putString("vysledek" + prikaz, vysledek).apply();
        Intent intent = new Intent(MainActivity.MAPREQNOTIFICATION + prikaz);
        intent.putExtra("vysledek" + prikaz, vysledek);
        context.sendBroadcast(intent);
    }
}
