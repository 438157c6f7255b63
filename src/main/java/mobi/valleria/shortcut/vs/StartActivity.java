/*
 * Gates the scan screen behind the runtime permissions that the running API level needs. A tap on
 * the scan button checks each permission in turn. If all are granted, it starts ScanActivity.
 * Otherwise it requests them under one request code, and the result callback checks the real grant
 * state again to either open the scan screen or show a toast. onCreate also publishes the instance
 * through the static field, so that field only holds a value once a StartActivity has been
 * created.
 */
package mobi.valleria.shortcut.vs;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * The launcher: asks the permissions that discovery needs and opens ScanActivity once they are
 * granted.
 */
public class StartActivity extends AppCompatActivity {

    /**
     * The running start screen; the other screens finish it when a permission is refused.
     */
    public static StartActivity start_activity;
    /**
     * The result callback ignores any other request code, and the tests pass 1 directly to
     * simulate the system's answer.
     */
    private static final int PERMISSION_REQUEST = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        // Each new onCreate replaces the previous value, so the field refers to the most recently
        // created start screen.
        start_activity = this;

        findViewById(R.id.scan_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (allGranted()) {
                    ScanScreen();
                } else {
                    ActivityCompat.requestPermissions(StartActivity.this, permissions(), PERMISSION_REQUEST);
                }
            }
        });
    }

    /**
     * On API 31 (S) and above, the two runtime Bluetooth permissions are asked instead of
     * location. Below that, fine location alone is asked, since older releases tie discovery to
     * it.
     */
    private static String[] permissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        }
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    /**
     * Stops at the first permission that is not granted. The array from permissions() is never
     * empty, so true means every entry was checked.
     */
    private boolean allGranted() {
        for (String permission : permissions()) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the request made by the scan button is handled, after the superclass has seen the
        // result.
        if (requestCode != PERMISSION_REQUEST) {
            return;
        }
        // The grant state is read from the system rather than from grantResults. A partial grant
        // therefore counts as a refusal, and the result arrays are never read.
        if (allGranted()) {
            ScanScreen();
        } else {
            Toast.makeText(getApplicationContext(), "Please Accept all permissions to use this feature.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The start screen is not finished here, so it stays below ScanActivity until a refusal
     * finishes it through start_activity.
     */
    private void ScanScreen() {
        startActivity(new Intent(StartActivity.this, ScanActivity.class));
    }
}
