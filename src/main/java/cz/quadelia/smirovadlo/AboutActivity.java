/*
 * Shows a single padded text view with the about text, filled with the app name and the installed
 * version name, or "?" when the package manager cannot find this package.
 */
package cz.quadelia.smirovadlo;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String verze;
        try {
            verze = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Fallback so the formatted text still gets its version argument.
            verze = "?";
        }
        TextView text = new TextView(this);
        text.setPadding(32, 32, 32, 32);
        text.setText(getString(R.string.about_text, getString(R.string.app_name), verze));
        setContentView(text);
    }
}
