/*
 * Robolectric tests that drive ScanActivity only from the outside, through the static helpers of
 * StartActivityTest. openScan sets the radio states and opens the screen through the launcher.
 * found and send broadcast discovery intents and drain the main looper before any assertion, and
 * receivers counts the application's registered receivers. The tests cover listing and merging of
 * found devices, restarting discovery, the chain that turns on Bluetooth and then location, going
 * back to the start screen on refusal, refresh, handing the tapped device to SearchActivity, and
 * removing the receiver when the screen closes or is recreated.
 */
package mobi.valleria.shortcut.vs;

import static mobi.valleria.shortcut.vs.StartActivityTest.found;
import static mobi.valleria.shortcut.vs.StartActivityTest.openScan;
import static mobi.valleria.shortcut.vs.StartActivityTest.receivers;
import static mobi.valleria.shortcut.vs.StartActivityTest.send;
import static mobi.valleria.shortcut.vs.StartActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass.Device.Major;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import mobi.valleria.shortcut.vs.classes.DeviceModel;
import mobi.valleria.shortcut.vs.classes.Utils;

/**
 * The Bluetooth adapter, location manager and permissions are Robolectric shadows, so the tests
 * set their state directly instead of using real radios.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    @Test
    public void foundDevicesAreListedAndDiscoveryRestarts() throws Exception {
        // With both radios on, the screen registers exactly one ACTION_FOUND receiver and starts
        // discovery at once.
        ScanActivity scan = openScan(true, true);
        assertEquals(1, receivers(BluetoothDevice.ACTION_FOUND));

        // The third broadcast repeats the first MAC with a stronger RSSI of -45 after -60. The
        // list still holds 2 rows, and row 0 shows -45 dBm, so a repeated address updates the
        // existing entry in place instead of adding a row.
        found("00:11:22:33:44:55", "Buds", Major.AUDIO_VIDEO, BluetoothDevice.BOND_BONDED, (short) -60);
        found("66:77:88:99:AA:BB", null, Major.COMPUTER, BluetoothDevice.BOND_NONE, (short) -70);
        found("00:11:22:33:44:55", "Buds", Major.AUDIO_VIDEO, BluetoothDevice.BOND_BONDED, (short) -45);

        ListView list = scan.findViewById(R.id.device_listView);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("2 Devices Found", text(scan, R.id.counts));
        // Passing a null convertView makes DeviceAdapter inflate a fresh row, so the texts read
        // come from this call alone.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Buds", ((TextView) row.findViewById(R.id.device_name)).getText().toString());
        assertEquals("Audio Video Device", ((TextView) row.findViewById(R.id.device_type)).getText().toString());
        assertEquals("Paired", ((TextView) row.findViewById(R.id.device_status)).getText().toString());
        assertEquals("-45 dBm", ((TextView) row.findViewById(R.id.device_signal)).getText().toString());
        DeviceModel unnamed = (DeviceModel) list.getAdapter().getItem(1);
        assertEquals("66:77:88:99:AA:BB", unnamed.getName());
        assertEquals("Unpaired", unnamed.getStatus());
        assertEquals(R.drawable.laptop, unnamed.getIcon());

        // Discovery is cancelled first, so isDiscovering being true afterwards can only come from
        // the screen starting it again on DISCOVERY_FINISHED.
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // At the end of a round, the title changes and the progress indicator is hidden, even
        // though a new round starts right away.
        assertEquals("Scanned Devices", text(scan, R.id.title));
        assertEquals(View.INVISIBLE, scan.findViewById(R.id.is_scanning).getVisibility());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }

    @Test
    public void bluetoothThenLocationAreTurnedOnBeforeScanning() throws Exception {
        // With both radios off, no receiver is registered until both requests have been answered.
        ScanActivity scan = openScan(false, false);
        ShadowActivity shadow = shadowOf(scan);
        assertEquals(0, receivers(BluetoothDevice.ACTION_FOUND));

        // Bluetooth is asked first, through the system enable request with request code 10.
        ShadowActivity.IntentForResult enable = shadow.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        assertEquals(10, enable.requestCode);
        // The shadow adapter is switched on before the result arrives, just as accepting the
        // system dialog would leave it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadow.receiveResult(enable.intent, Activity.RESULT_OK, null);

        // Only after Bluetooth is on does the location settings screen open, with request code 20,
        // and discovery has not started yet.
        ShadowActivity.IntentForResult location = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, location.intent.getAction());
        assertEquals(20, location.requestCode);
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        shadowOf(scan.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The result is RESULT_CANCELED, yet scanning starts, because the GPS provider is on. The
        // provider state decides here, not the result code.
        shadow.receiveResult(location.intent, Activity.RESULT_CANCELED, null);

        assertEquals(1, receivers(BluetoothDevice.ACTION_FOUND));
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }

    @Test
    public void enablingBluetoothWithGpsOnScans() throws Exception {
        // With GPS already on, accepting Bluetooth leads straight to discovery, and no location
        // request is made.
        ScanActivity scan = openScan(false, true);
        ShadowActivity.IntentForResult enable = shadowOf(scan).getNextStartedActivityForResult();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(scan).receiveResult(enable.intent, Activity.RESULT_OK, null);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }

    @Test
    public void refusingBluetoothOrLeavingGpsOffGoesBackToStart() throws Exception {
        ScanActivity refused = openScan(false, true);
        // Captured before the refusal, because the refusal finishes this instance through
        // StartActivity.start_activity.
        StartActivity first = StartActivity.start_activity;
        ShadowActivity.IntentForResult enable = shadowOf(refused).getNextStartedActivityForResult();
        // Refusing Bluetooth shows the toast, finishes both the old start screen and this screen,
        // and starts a new StartActivity.
        shadowOf(refused).receiveResult(enable.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Please Accept all permissions to use this feature.", ShadowToast.getTextOfLatestToast());
        assertTrue(first.isFinishing());
        assertEquals(StartActivity.class.getName(), shadowOf(refused).getNextStartedActivity().getComponent().getClassName());
        assertTrue(refused.isFinishing());

        ScanActivity gpsOff = openScan(true, false);
        ShadowActivity.IntentForResult location = shadowOf(gpsOff).getNextStartedActivityForResult();
        // Leaving location settings with GPS still off is handled like a refusal, whatever the
        // result code.
        shadowOf(gpsOff).receiveResult(location.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Please Accept all permissions to use this feature.", ShadowToast.getTextOfLatestToast());
        assertTrue(gpsOff.isFinishing());
        // The count covers the whole application, so this shows that neither refused screen ever
        // registered a receiver.
        assertEquals(0, receivers(BluetoothDevice.ACTION_FOUND));
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }

    @Test
    public void refreshClearsTheListAndScansAgain() throws Exception {
        ScanActivity scan = openScan(true, true);
        found("00:11:22:33:44:55", "Buds", Major.AUDIO_VIDEO, BluetoothDevice.BOND_NONE, (short) -60);
        send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // One finished round with a device listed and discovery stopped, so that the refresh below
        // has something to clear and restart.
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();

        // Refresh empties the list, resets the counter and title, shows the indicator again and
        // restarts discovery.
        scan.findViewById(R.id.scan_img_refresh).performClick();

        assertEquals(0, ((ListView) scan.findViewById(R.id.device_listView)).getAdapter().getCount());
        assertEquals("0 Devices Found", text(scan, R.id.counts));
        assertEquals("Searching Devices...", text(scan, R.id.title));
        assertEquals(View.VISIBLE, scan.findViewById(R.id.is_scanning).getVisibility());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }

    @Test
    public void tappingARowOpensSearchForThatDevice() throws Exception {
        ScanActivity scan = openScan(true, true);
        found("00:11:22:33:44:55", "Buds", Major.AUDIO_VIDEO, BluetoothDevice.BOND_NONE, (short) -60);
        found("66:77:88:99:AA:BB", "Watch", Major.WEARABLE, BluetoothDevice.BOND_NONE, (short) -70);
        ListView list = scan.findViewById(R.id.device_listView);

        // The view is null and the position and id are both 1, which selects the second row,
        // "Watch".
        list.performItemClick(null, 1, 1);

        // assertSame proves that the adapter's own object is handed over in Utils.model, not a
        // copy.
        assertSame(list.getAdapter().getItem(1), Utils.model);
        assertEquals(SearchActivity.class.getName(), shadowOf(scan).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backStopsReceivingAndCloses() throws Exception {
        ScanActivity scan = openScan(true, true);

        // The back button both unregisters the receiver and finishes the screen.
        scan.findViewById(R.id.back_btn).performClick();

        assertEquals(0, receivers(BluetoothDevice.ACTION_FOUND));
        assertTrue(scan.isFinishing());
    }

    @Test
    public void recreatingTheScreenLeavesOnlyTheNewReceiver() throws Exception {
        ScanActivity scan = openScan(true, true);

        scan.recreate();
        // Idling runs the queued lifecycle steps of the recreate. A count of 1 afterwards means
        // the old instance removed its receiver and did not leave it beside the new one.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scan.isDestroyed());

        assertEquals(1, receivers(BluetoothDevice.ACTION_FOUND));
    }

    @Test
    public void deviceClassesHaveLabelsAndIcons() {
        // The last value is not one of the named major classes. Like UNCATEGORIZED, it falls back
        // to "Unknown" and the unknown icon, and MISC also uses that icon.
        int[] classes = {Major.AUDIO_VIDEO, Major.COMPUTER, Major.HEALTH, Major.IMAGING, Major.MISC, Major.NETWORKING,
                Major.PERIPHERAL, Major.PHONE, Major.TOY, Major.WEARABLE, Major.UNCATEGORIZED, 0x2000};
        String[] labels = {"Audio Video Device", "Computer", "Health Tracker", "Camera", "Misc", "Networking",
                "Peripheral Device", "Phone", "Toy", "Watch", "Unknown", "Unknown"};
        int[] icons = {R.drawable.ic_audio_device, R.drawable.laptop, R.drawable.device_type_health,
                R.drawable.ic_imaging_device, R.drawable.device_type_unknown, R.drawable.ic_networking_device,
                R.drawable.ic_peripheral_device, R.drawable.local_ip, R.drawable.device_type_toy,
                R.drawable.device_type_wear, R.drawable.device_type_unknown, R.drawable.device_type_unknown};
        // The three arrays are parallel, so index i gives the class, its label and its icon.
        for (int i = 0; i < classes.length; i++) {
            assertEquals(labels[i], ScanActivity.getDeviceClass(classes[i]));
            assertEquals(icons[i], ScanActivity.getDeviceIcon(classes[i]));
        }
    }
}
