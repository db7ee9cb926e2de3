/*
 * Screen that starts or stops the tracking service and shows its state together with the user name
 * from the settings. The state comes from the service's static isRunning flag. That flag is read
 * on resume and whenever a SmirovadloPrefs.NOTIFICATION broadcast arrives, through a receiver
 * registered in onCreate and unregistered in onDestroy.
 */
package cz.quadelia.smirovadlo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class SmirovadloActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smirovadlo);
        findViewById(R.id.bt_smirovadlo_start_stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SmirovadloActivity.this, SmirovadloService.class);
                // The new state is shown at once as the opposite of the flag read before the
                // click, because the service sets its flag only when it is created.
                boolean bezi = SmirovadloService.isRunning;
                if (bezi) {
                    stopService(intent);
                } else {
                    startService(intent);
                }
                zobrazStav(!bezi);
            }
        });
        registerReceiver(receiver, new IntentFilter(SmirovadloPrefs.NOTIFICATION));
    }

    @Override
    protected void onResume() {
        super.onResume();
        zobrazStav(SmirovadloService.isRunning);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    // stav a jmeno; tlacitko spusti nebo zastavi sluzbu
    public void zobrazStav(boolean bezi) {
        // The name defaults to guest, the same default the service sends.
        String jmeno = PreferenceManager.getDefaultSharedPreferences(this).getString("pref_edit_url_name", "guest");
        ((TextView) findViewById(R.id.tv_smirovadlo_status)).setText(getString(bezi ? R.string.smirovadlo_running : R.string.smirovadlo_stopped, jmeno));
        ((Button) findViewById(R.id.bt_smirovadlo_start_stop)).setText(bezi ? R.string.smirovadlo_stop : R.string.smirovadlo_start);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            zobrazStav(SmirovadloService.isRunning);
        }
    };
}
