/*
 * Robolectric tests of SearchActivity, reached the way a user reaches it: a device is found in
 * ScanActivity, its row is tapped, and the started intent is built into the search screen, with
 * Utils.model set by the tap. The tests check the first display, live updates from later
 * broadcasts for the tracked address only, the pairing status taken from bonded device names,
 * toasts on bond changes, the receiver count after recreation, and the mapping from RSSI to range,
 * signal icon and hint. Both screens register receivers, so broadcasts sent through send reach
 * both.
 */
package mobi.valleria.shortcut.vs;

import static mobi.valleria.shortcut.vs.StartActivityTest.found;
import static mobi.valleria.shortcut.vs.StartActivityTest.openScan;
import static mobi.valleria.shortcut.vs.StartActivityTest.receivers;
import static mobi.valleria.shortcut.vs.StartActivityTest.send;
import static mobi.valleria.shortcut.vs.StartActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass.Device.Major;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;

import mobi.valleria.shortcut.vs.classes.Utils;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    /**
     * The address of the tracked device. Broadcasts for any other address must leave the readings
     * unchanged.
     */
    private static final String MAC = "00:11:22:33:44:55";

    /** Finds the device in ScanActivity, taps its row and opens the screen that the tap starts. */
    private static SearchActivity openSearch(Short rssi) throws Exception {
        ScanActivity scan = openScan(true, true);
        found(MAC, "Buds", Major.AUDIO_VIDEO, BluetoothDevice.BOND_NONE, rssi);
        ((ListView) scan.findViewById(R.id.device_listView)).performItemClick(null, 0, 0);
        // The intent that ScanActivity started is built explicitly, because Robolectric does not
        // launch it. setup runs the screen up to resumed.
        return Robolectric.buildActivity(SearchActivity.class, shadowOf(scan).getNextStartedActivity()).setup().get();
    }

    private static int signalIcon(SearchActivity search) {
        // Reads back which drawable resource the signal ImageView was created from, so it can be
        // compared with the ic_signal_level_* ids.
        return shadowOf(((ImageView) search.findViewById(R.id.search_device_signal)).getDrawable()).getCreatedFromResId();
    }

    private static int range(SearchActivity search) {
        // The seek bar's progress is the range value that setRange computed.
        return ((SeekBar) search.findViewById(R.id.device_range)).getProgress();
    }

    @Test
    public void showsTheDeviceAndFollowsItsSignal() throws Exception {
        // The bonded device has another address and the lowercase name "buds", while the found
        // device is BOND_NONE. "Paired" is still expected, so the status comes from matching names
        // against bonded devices, ignoring case.
        BluetoothDevice pairedTwin = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:AA:AA:AA:AA:AA");
        shadowOf(pairedTwin).setName("buds");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(pairedTwin));
        SearchActivity search = openSearch((short) -65);

        assertEquals("Buds", text(search, R.id.search_device_name));
        assertEquals("Audio Video Device", text(search, R.id.search_device_type));
        assertEquals(MAC, text(search, R.id.tv_bmac));
        assertEquals("-65", text(search, R.id.tv_brssi));
        assertEquals("Classic", text(search, R.id.tv_btype));
        assertEquals("Audio Video Device", text(search, R.id.tv_bclass));
        assertEquals("Paired", text(search, R.id.tv_bstate));
        assertEquals(R.drawable.ic_signal_level_2, signalIcon(search));
        assertEquals(25, range(search));
        assertEquals("2.5 Meters", text(search, R.id.device_distance));
        assertEquals("2.5 Meters", text(search, R.id.est_dist));

        // The same address at -45 gives a range of 5, which is 0.5 m, the strongest icon and the
        // nearest hint.
        found(MAC, "Buds", Major.AUDIO_VIDEO, BluetoothDevice.BOND_NONE, (short) -45);
        assertEquals("You are almost near to your device. look around to find.", text(search, R.id.search_suggest));
        assertEquals(5, range(search));
        assertEquals(R.drawable.ic_signal_level_4, signalIcon(search));
        assertEquals("0.5 Meters", text(search, R.id.device_distance));

        // Another address at -85 moves nothing, so the screen follows only the tracked MAC.
        found("66:77:88:99:AA:BB", "Other", Major.PHONE, BluetoothDevice.BOND_NONE, (short) -85);
        assertEquals(5, range(search));
        assertEquals("0.5 Meters", text(search, R.id.device_distance));

        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // This screen also restarts discovery when a round finishes.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }

    @Test
    public void unpairedWhenNoBondedDeviceHasItsNameAndMissingRssiIsFarthest() throws Exception {
        BluetoothDevice nameless = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:AA:AA:AA:AA:AA");
        // A bonded device with no name must not match, so the status stays "Unpaired".
        shadowOf(nameless).setName(null);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(nameless));
        SearchActivity search = openSearch((short) -50);
        assertEquals("Unpaired", text(search, R.id.tv_bstate));

        // A broadcast without EXTRA_RSSI is treated as the weakest signal: the range clamps to 50,
        // giving 5.0 m and level 0.
        found(MAC, "Buds", Major.AUDIO_VIDEO, BluetoothDevice.BOND_NONE, null);

        assertEquals(50, range(search));
        assertEquals(R.drawable.ic_signal_level_0, signalIcon(search));
        assertEquals("5.0 Meters", text(search, R.id.device_distance));
    }

    @Test
    public void bondChangesUpdateTheDeviceStatus() throws Exception {
        openSearch((short) -60);

        // Moving from BONDING to BONDED shows "paired" and rewrites the status of the shared model
        // itself.
        bond(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED);
        assertEquals("paired", ShadowToast.getTextOfLatestToast());
        assertEquals("Paired", Utils.model.getStatus());

        bond(BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_NONE);
        assertEquals("unpaired", ShadowToast.getTextOfLatestToast());
        assertEquals("Unpaired", Utils.model.getStatus());

        bond(BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDING);
        bond(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE);
        // Moving into BONDING and from BONDING back to NONE show no toast. Only the two changes
        // above did, so the count stays at 2.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Unpaired", Utils.model.getStatus());
    }

    private static void bond(int previous, int state) {
        // The broadcast carries only the old and new states, with no device, and the screen still
        // reacts to it.
        send(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
    }

    @Test
    public void backCloses() throws Exception {
        SearchActivity search = openSearch((short) -60);

        search.findViewById(R.id.search_back).performClick();

        assertTrue(search.isFinishing());
    }

    @Test
    public void recreatingTheScreenLeavesOnlyTheNewReceiver() throws Exception {
        SearchActivity search = openSearch((short) -60);

        search.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // The recreate has run, and the old instance is destroyed.
        assertTrue(search.isDestroyed());

        // One is ScanActivity's, still open below this screen.
        assertEquals(2, receivers(BluetoothDevice.ACTION_FOUND));
    }

    @Test
    public void signalBandsAndRangeClamps() throws Exception {
        SearchActivity search = openSearch((short) -60);
        // RSSI samples at the edges of each band. Range is -rssi - 40 clamped to 0..50, so -30
        // gives 0, -65 gives 25 and -100 gives 50.
        int[] rssi = {-30, -40, -41, -49, -50, -54, -55, -59, -60, -64, -65, -69, -70, -79, -80, -89, -90, -100};
        int[] ranges = {0, 0, 1, 9, 10, 14, 15, 19, 20, 24, 25, 29, 30, 39, 40, 49, 50, 50};
        // Icon level by band: 4 at -49 and above, 3 from -50 to -59, 2 from -60 to -69, 1 from -70
        // to -79, and 0 at -80 and below.
        int[] levels = {4, 4, 4, 4, 3, 3, 3, 3, 2, 2, 2, 2, 1, 1, 0, 0, 0, 0};
        // Hint index: 0 at -49 and above, then 1, 2, 3 and 4 for each 5 dB step from -50 down to
        // -69, and 5 at -70 and below.
        int[] hints = {0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 5, 5, 5, 5};
        int[] icons = {R.drawable.ic_signal_level_0, R.drawable.ic_signal_level_1, R.drawable.ic_signal_level_2,
                R.drawable.ic_signal_level_3, R.drawable.ic_signal_level_4};
        String[] texts = {"You are almost near to your device. look around to find.",
                "You are going in correct direction, keep going.", "Keep going slowly.", "You are going away.",
                "Device is far from you.", "You are going on wrong direction, kindly change your direction."};
        for (int i = 0; i < rssi.length; i++) {
            // setRange both returns the range and sets the seek bar, and both are checked.
            assertEquals("range at " + rssi[i], ranges[i], search.setRange(rssi[i]));
            assertEquals("progress at " + rssi[i], ranges[i], range(search));
            // getStrength returns a drawable resource id, which is compared through the icons
            // table.
            assertEquals("level at " + rssi[i], icons[levels[i]], search.getStrength(rssi[i]));
            search.setSuggestion(rssi[i]);
            assertEquals("hint at " + rssi[i], texts[hints[i]], text(search, R.id.search_suggest));
        }
    }
}
