/*
 * Shared entry points for all the Robolectric tests, which the other test classes import
 * statically. launch starts whatever activity the manifest declares as launcher. openScan prepares
 * the radios and permissions first, so the scan button opens ScanActivity without asking. found
 * and send deliver broadcasts and drain the main looper, so receivers have run before the caller
 * asserts. The two tests here check the permission request and both of its outcomes.
 */
package mobi.valleria.shortcut.vs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as Android does, from the manifest's launcher entry; the other tests start from
 * here too.
 */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    /** Starts the launcher activity that the manifest names. */
    static StartActivity launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // The package manager resolves the manifest's launcher entry. If that entry names another
        // class, the cast on the return line fails.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass rejects a launcher entry that is not an Activity before it is built.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through create, start and resume, so its click listener is
        // installed.
        return (StartActivity) Robolectric.buildActivity(launcher, intent).setup().get();
    }

    /** Sets the radios, grants the permissions, taps Scan and opens the screen it starts. */
    static ScanActivity openScan(boolean bluetoothOn, boolean gpsOn) throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        StartActivity start = launch();
        start.findViewById(R.id.scan_btn).performClick();
        // Robolectric records the started intent instead of launching it, so the scan screen is
        // built from that intent.
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ScanActivity.class, next).setup().get();
    }

    /** Broadcasts a discovery result, as the Bluetooth stack does; rssi null leaves RSSI out. */
    static void found(String address, String name, int majorClass, int bondState, Short rssi) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBluetoothClass(new BluetoothClass(majorClass));
        shadowOf(device).setBondState(bondState);
        Intent intent = new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        if (rssi != null) {
            // The cast keeps the extra a short, the type that EXTRA_RSSI is defined with. An int
            // extra would be a different type.
            intent.putExtra(BluetoothDevice.EXTRA_RSSI, (short) rssi);
        }
        send(intent);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Counts the receivers registered for the action. */
    static long receivers(String action) {
        // Counts every receiver registered on the application whose filter lists the action,
        // across all open activities.
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.intentFilter.hasAction(action)).count();
    }

    static void send(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // The broadcast is delivered on the main looper, and idling runs every receiver before
        // this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launcherScanButtonOpensScanningScreen() throws Exception {
        ScanActivity scan = openScan(true, true);

        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertEquals("Searching Devices...", text(scan, R.id.title));
        assertEquals("0 Devices Found", text(scan, R.id.counts));
    }

    @Test
    public void permissionsAreAskedForThenRefusedOrGranted() throws Exception {
        StartActivity start = launch();
        start.findViewById(R.id.scan_btn).performClick();

        // No permission was granted, so the tap made a request instead of starting ScanActivity.
        String[] asked = shadowOf(start).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, asked);
        // Clears any started intents, so the null check below can only fail on a start caused by
        // the refusal.
        shadowOf(start).clearNextStartedActivities();
        // The permissions are still not granted, and the callback reads the real grant state, so
        // this is a refusal.
        start.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("Please Accept all permissions to use this feature.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(start).getNextStartedActivity());

        // The permissions are granted first, because the callback ignores the grantResults passed
        // next and reads the real state instead.
        shadowOf(start.getApplication()).grantPermissions(asked);
        start.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(ScanActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }
}
