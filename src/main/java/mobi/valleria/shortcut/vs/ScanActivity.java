/*
 * Lists nearby classic Bluetooth devices found by discovery and opens SearchActivity for the one
 * the user taps. onCreate first needs Bluetooth on and then GPS on, asking through system screens
 * with request codes 10 and 20. Whichever path, onCreate or onActivityResult, finds both ready
 * registers mReceiver and starts discovery. The receiver turns each found device into a
 * DeviceModel, replaces any entry with the same MAC in place, and restarts discovery when a pass
 * finishes, so scanning runs until the receiver is unregistered. Tapping a row puts that model in
 * Utils.model for SearchActivity; back unregisters the receiver and leaves through an interstitial
 * or BackScreen.
 */
package mobi.valleria.shortcut.vs;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import mobi.valleria.shortcut.vs.adapter.DeviceAdapter;
import mobi.valleria.shortcut.vs.appads.AdNetworkClass;
import mobi.valleria.shortcut.vs.appads.MyInterstitialAdsManager;
import mobi.valleria.shortcut.vs.classes.DeviceModel;
import mobi.valleria.shortcut.vs.classes.HelperResizer;
import mobi.valleria.shortcut.vs.classes.Utils;

public class ScanActivity extends AppCompatActivity {

    ImageView backBtn, loading, text, img_refresh;
    TextView title, counts;
    BluetoothAdapter mBluetoothAdapter;
    /**
     * Backing data for device_adapter, keyed by MAC address: the receiver adds an entry only when
     * no entry has the same address, so each address appears at most once.
     */
    List<DeviceModel> btDevices;
    ListView listView;
    DeviceAdapter device_adapter;
    /**
     * Appended to the list size, so three entries show as "3 Devices Found".
     */
    String found = " Devices Found";
    /**
     * Overwritten by every ACTION_FOUND broadcast, so it holds the most recently reported device,
     * not the one the user tapped.
     */
    public static BluetoothDevice bluetoothDevice;
    Animation push_animation;
    MyInterstitialAdsManager interstitialAdManager;


    /**
     * Builds the screen and list, then runs the Bluetooth-then-GPS check. With both already on,
     * scanning starts here; otherwise it starts from onActivityResult once the system screens
     * return.
     */
    @SuppressLint("MissingInflatedId")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);

        push_animation = AnimationUtils.loadAnimation(this, R.anim.view_push);

        LoadInterstitialAd();

        backBtn = findViewById(R.id.back_btn);
        img_refresh = findViewById(R.id.scan_img_refresh);
        title = findViewById(R.id.title);
        loading = findViewById(R.id.scan_loading);
        text = findViewById(R.id.is_scanning);
        counts = findViewById(R.id.counts);
        listView = findViewById(R.id.device_listView);

        HelperResizer.getheightandwidth(this);
        HelperResizer.setSize(backBtn, 90, 90);
        HelperResizer.setSize(img_refresh, 90, 90);
        HelperResizer.setSize(loading, 459, 459);
        HelperResizer.setSize(text, 231, 41);

        title.setText("Searching Devices...");

        btDevices = new ArrayList<>();
        // The list is still empty, so this shows "0 Devices Found" until the first broadcast
        // arrives.
        counts.setText(btDevices.size() + found);

        device_adapter = new DeviceAdapter(this, btDevices);
        listView.setAdapter(device_adapter);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(push_animation);
                onBackPressed();
            }
        });

        img_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(push_animation);
                research();
            }
        });

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Request code 10 routes the answer to onActivityResult, which then makes the same GPS
        // check as the else branch below.
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 10);
        } else {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            boolean gps_enable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            //if gps is disabled then ask user to Enabled it
            if (!gps_enable) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // Request code 20 is matched in onActivityResult, which registers the receiver
                // only if GPS is on by then.
                startActivityForResult(intent, 20);
            } else {
                IntentFilter filter = new IntentFilter();

                filter.addAction(BluetoothDevice.ACTION_FOUND);
                filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
                filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    this.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    this.registerReceiver(mReceiver, filter);
                }
                // startDiscovery is called while building the log message, so this line is what
                // starts the scan; its boolean result is only logged.
                Log.d("ScanActivity", "onCreate: all permissions granted" + mBluetoothAdapter.startDiscovery());
            }
        }

        // ListView ClickListener
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stores the row's own DeviceModel object, so status that SearchActivity writes
                // into Utils.model also changes this list entry.
                Utils.model = btDevices.get(position);
                SearchScreen();
            }
        });
    }

    /**
     * Restarts a scan from an empty list: after the clear the count reads "0 Devices Found" and
     * the scanning indicator shows again until the next DISCOVERY_FINISHED hides it.
     */
    private void research() {
        title.setText("Searching Devices...");
        btDevices.clear();
        mBluetoothAdapter.startDiscovery();
        device_adapter.notifyDataSetChanged();
        counts.setText(btDevices.size() + found);
        text.setVisibility(View.VISIBLE);
    }

    /**
     * Resumes startup after a system screen closes. Bluetooth granted leads to the GPS check; GPS
     * found on registers the receiver and starts discovery; any other outcome returns the user to
     * StartActivity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A refused enable-Bluetooth request, or GPS left off, falls through to the last branch.
        if (requestCode == 10 && resultCode == RESULT_OK) {
            Toast.makeText(getApplicationContext(), "Turned on", Toast.LENGTH_SHORT).show();
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            boolean gps_enable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            Intent intent;
            //if gps is disabled then ask user to Enabled it
            if (!gps_enable) {
                intent = new Intent();
                intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, 20);
            } else {
                IntentFilter filter = new IntentFilter();

                filter.addAction(BluetoothDevice.ACTION_FOUND);
                filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
                filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    this.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    this.registerReceiver(mReceiver, filter);
                }
                Log.d("ScanActivity", "onCreate: bt enabled" + mBluetoothAdapter.startDiscovery());
            }


        } else if (requestCode == 20 && ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Toast.makeText(getApplicationContext(), "GPS Turned on", Toast.LENGTH_SHORT).show();

            IntentFilter filter = new IntentFilter();

            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                this.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                this.registerReceiver(mReceiver, filter);
            }
            // As in onCreate, this log line is what starts discovery.
            Log.d("ScanActivity", "onCreate: gps enabled" + mBluetoothAdapter.startDiscovery());
        } else {
            // Finishes the existing StartActivity through its static reference when set, then
            // opens a fresh one and closes this screen.
            Toast.makeText(getApplicationContext(), "Please Accept all permissions to use this feature.", Toast.LENGTH_SHORT).show();
            if (StartActivity.start_activity != null) {
                StartActivity.start_activity.finish();
            }
            Intent i = new Intent(this, StartActivity.class);
            startActivity(i);
            finish();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws rows on return from SearchActivity, whose bond-state changes were written into
        // the shared model objects.
        if (device_adapter != null) {
            device_adapter.notifyDataSetChanged();
        }
        AdMobConsent();
    }

    private void AdMobConsent() {
        LoadBannerAd();
    }

    private void LoadBannerAd() {
        RelativeLayout adframe = findViewById(R.id.ad_layout);
        AdNetworkClass.ShowBannerAd(ScanActivity.this, adframe);
    }

    /**
     * The manager's success callback leaves the screen through BackScreen; a failed ad does
     * nothing here.
     */
    private void LoadInterstitialAd() {
        interstitialAdManager = new MyInterstitialAdsManager(ScanActivity.this) {
            @Override
            public void onSuccessInterstitialAd() {
                BackScreen();
            }

            @Override
            public void onFailedInterstitialAd() {

            }
        };
    }

    // Create a BroadcastReceiver for ACTION_FOUND
    @SuppressLint("MissingPermission")
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // Runs for the three actions in the filter; ACTION_DISCOVERY_STARTED matches neither
        // branch and is ignored.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // A broadcast without an RSSI extra yields Short.MIN_VALUE, the lowest value a
                // short can hold.
                short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                DeviceModel dm = new DeviceModel();
                dm.setMacAddress(bluetoothDevice.getAddress());
                dm.setIcon(getDeviceIcon(bluetoothDevice.getBluetoothClass().getMajorDeviceClass()));
                // A device that reports no name is listed under its MAC address.
                dm.setName(bluetoothDevice.getName() != null ? bluetoothDevice.getName() : bluetoothDevice.getAddress());
                dm.setType(getDeviceClass(bluetoothDevice.getBluetoothClass().getMajorDeviceClass()));
                dm.setStatus(bluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED ? "Paired" : "Unpaired");
                dm.setSignal(rssi);
                dm.setDevice(bluetoothDevice);


                boolean listed = false;

                // Replacing at the same index keeps a re-found device in its row while its signal
                // and bond state refresh; the loop does not break, but at most one entry can
                // match.
                for (int i = 0; i < btDevices.size(); i++) {
                    if (btDevices.get(i).getMacAddress().equals(dm.getMacAddress())) {
                        btDevices.remove(i);
                        btDevices.add(i, dm);
                        listed = true;
                    }
                }

                if (!listed) {
                    btDevices.add(dm);
                }
                counts.setText(btDevices.size() + found);

                device_adapter.notifyDataSetChanged();

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // End of a pass: the indicator is hidden and discovery starts again at once, so
                // the list keeps updating as devices are seen again.
                device_adapter.notifyDataSetChanged();
                counts.setText(btDevices.size() + found);
                text.setVisibility(View.INVISIBLE);
                mBluetoothAdapter.startDiscovery();
                title.setText("Scanned Devices");
            }
        }
    };


    @Override
    public void onBackPressed() {
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        if (interstitialAdManager != null) {
            interstitialAdManager.ShowInterstitialAd(ScanActivity.this);
        } else {
            BackScreen();
        }
        super.onBackPressed();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException ignored) {
            // Back has already unregistered it, or a refused request never registered it.
        }
    }

    /**
     * Sets EUGeneralHelper.is_show_open_ad before finishing and turns off the exit animation.
     */
    private void BackScreen() {
        EUGeneralHelper.is_show_open_ad = true;
        finish();
        overridePendingTransition(0, 0);
    }

    private void SearchScreen() {
        startActivity(new Intent(ScanActivity.this, SearchActivity.class));
    }

    /**
     * Maps a major device class to the label shown in the list; UNCATEGORIZED and any value not
     * listed both give "Unknown".
     */
    public static String getDeviceClass(int majorDeviceClass) {
        return switch (majorDeviceClass) {
            case BluetoothClass.Device.Major.AUDIO_VIDEO -> "Audio Video Device";
            case BluetoothClass.Device.Major.COMPUTER -> "Computer";
            case BluetoothClass.Device.Major.HEALTH -> "Health Tracker";
            case BluetoothClass.Device.Major.IMAGING -> "Camera";
            case BluetoothClass.Device.Major.MISC -> "Misc";
            case BluetoothClass.Device.Major.NETWORKING -> "Networking";
            case BluetoothClass.Device.Major.PERIPHERAL -> "Peripheral Device";
            case BluetoothClass.Device.Major.PHONE -> "Phone";
            case BluetoothClass.Device.Major.TOY -> "Toy";
            case BluetoothClass.Device.Major.WEARABLE -> "Watch";
            case BluetoothClass.Device.Major.UNCATEGORIZED -> "Unknown";
            default -> "Unknown";
        };
    }

    /**
     * Maps a major device class to the row icon. MISC has no case of its own, so it gets the
     * unknown icon while getDeviceClass labels it "Misc".
     */
    public static int getDeviceIcon(int majorDeviceClass) {
        return switch (majorDeviceClass) {
            case BluetoothClass.Device.Major.AUDIO_VIDEO -> R.drawable.ic_audio_device;
            case BluetoothClass.Device.Major.COMPUTER -> R.drawable.laptop;
            case BluetoothClass.Device.Major.HEALTH -> R.drawable.device_type_health;
            case BluetoothClass.Device.Major.IMAGING -> R.drawable.ic_imaging_device;
            case BluetoothClass.Device.Major.NETWORKING -> R.drawable.ic_networking_device;
            case BluetoothClass.Device.Major.PERIPHERAL -> R.drawable.ic_peripheral_device;
            case BluetoothClass.Device.Major.PHONE -> R.drawable.local_ip;
            case BluetoothClass.Device.Major.TOY -> R.drawable.device_type_toy;
            case BluetoothClass.Device.Major.WEARABLE -> R.drawable.device_type_wear;
            case BluetoothClass.Device.Major.UNCATEGORIZED -> R.drawable.device_type_unknown;
            default -> R.drawable.device_type_unknown;
        };

    }


}
