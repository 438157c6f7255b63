/*
 * Tracks the device chosen on the list screen, read from Utils.model, by running Bluetooth
 * discovery in a loop and updating a signal icon, a 0–50 range bar, a distance text and a walking
 * hint each time that device's MAC address is seen again. Each RSSI reading goes through setRange,
 * whose returned step feeds setDistance, and through getStrength and setSuggestion. A second
 * receiver follows bond changes and writes "Paired" or "Unpaired" back into the shared model,
 * which the list screen shows when it resumes. Both receivers are registered in onCreate and
 * removed in onDestroy; back removes the discovery receiver earlier.
 */
package mobi.valleria.shortcut.vs;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Set;

import mobi.valleria.shortcut.vs.appads.AdNetworkClass;
import mobi.valleria.shortcut.vs.classes.HelperResizer;
import mobi.valleria.shortcut.vs.classes.Utils;

public class SearchActivity extends AppCompatActivity {
    private static final String TAG = "SearchActivity";
    ImageView backBtn, status, signal, bScale, tScale, icon, bg1;
    SeekBar range;
    TextView distance, suggest, name, type, extra, tv_bstate, tv_bname, tv_btype, tv_bclass, tv_bmac, tv_brssi;
    /**
     * Names of bonded devices, used to decide the pairing label by name rather than by address.
     */
    ArrayList<String> pairedNames = new ArrayList<>();
    /**
     * rssi starts at -100 and is replaced by the list reading in onCreate, then by each matching
     * discovery broadcast; prevRssi is set once from that first reading.
     */
    int rssi = -100, prevRssi;
    BluetoothAdapter mBluetoothAdapter;
    BluetoothDevice myDevice;
    Animation push_animation;

    @SuppressLint({"SetTextI18n", "MissingInflatedId"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        push_animation = AnimationUtils.loadAnimation(this, R.anim.view_push);
        bg1 = findViewById(R.id.search_device_bg);
        icon = findViewById(R.id.search_device_icon);
        name = findViewById(R.id.search_device_name);
        type = findViewById(R.id.search_device_type);
        status = findViewById(R.id.search_device_status);
        signal = findViewById(R.id.search_device_signal);
        tScale = findViewById(R.id.top_scale);
        range = findViewById(R.id.device_range);
        distance = findViewById(R.id.device_distance);
        bScale = findViewById(R.id.bottom_scale);
        suggest = findViewById(R.id.search_suggest);
        extra = findViewById(R.id.est_dist);
        tv_bstate = findViewById(R.id.tv_bstate);
        tv_bname = findViewById(R.id.tv_bname);
        tv_btype = findViewById(R.id.tv_btype);
        tv_bclass = findViewById(R.id.tv_bclass);
        tv_brssi = findViewById(R.id.tv_brssi);
        tv_bmac = findViewById(R.id.tv_bmac);

        icon.setImageResource(Utils.model.getIcon());
        name.setText(Utils.model.getName());
        type.setText(Utils.model.getType());
        // 50 is the largest step setRange can return, so the bar is full at -90 dBm or weaker.
        range.setMax(50);
        range.setClickable(false);
        range.setEnabled(false);
        myDevice = Utils.model.getDevice();

        // The first reading is the one taken on the list screen, so the screen shows a value
        // before any new broadcast.
        rssi = Utils.model.getSignal();
        prevRssi = rssi;

        // setRange moves the bar and returns the step for setDistance; -65 gives 25, shown as "2.5
        // Meters".
        int val = setRange(rssi);
        signal.setImageResource(getStrength(rssi));
        setDistance(val);
        suggest.setText("Start walking slowly in any random direction to find your device.");
        View box2 = findViewById(R.id.box2);
        HelperResizer.setSize(box2, 743, 121);

        backBtn = findViewById(R.id.search_back);

        // Register for bond state changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(mPairReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED), Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(mPairReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        }

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(mReceiver, filter);
        }

        // The bond receiver needs no discovery; this scan drives the live RSSI updates handled by
        // mReceiver.
        mBluetoothAdapter.startDiscovery();

        tv_bmac.setText(myDevice.getAddress());
        tv_brssi.setText(rssi + "");
        tv_btype.setText("Classic");
        tv_bclass.setText(Utils.model.getType());
        tv_bname.setText(Utils.model.getName());
        @SuppressLint("MissingPermission") Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

        if (pairedDevices.size() > 0) {
            pairedNames.clear();
            for (BluetoothDevice bluetoothDevice : pairedDevices) {
                pairedNames.add(bluetoothDevice.getName());
            }
        }


        // Matches by name, ignoring case. With names ["Buds", null] and a device named "buds", the
        // first entry matches and the loop stops at "Paired". A null or unmatched name writes
        // "Unpaired" each pass; with no bonded devices the loop never runs and the layout's text
        // stays.
        for (String paired : pairedNames) {
            if (paired != null && paired.equalsIgnoreCase(myDevice.getName())) {
                tv_bstate.setText("Paired");
                break;
            } else {
                tv_bstate.setText("Unpaired");
            }
        }

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(push_animation);
                onBackPressed();
            }
        });

    }

    /**
     * Turns RSSI into a 0–50 step, clamped at both ends and linear between: -40 or stronger gives
     * 0, -90 or weaker gives 50, -41 gives 1 and -89 gives 49. The Short.MIN_VALUE fallback gives
     * 50.
     */
    public int setRange(int rssi) {
        if (rssi >= -40) {
            range.setProgress(0);
            return 0;
        } else if (rssi <= -90) {
            range.setProgress(50);
            return 50;
        } else {
            int n = -rssi - 40;
            Log.d(TAG, "setRange: " + n);
            range.setProgress(n);
            return n;
        }
    }

    /**
     * Picks a hint from 5 dBm bands between -50 and -70: -52 is not above -50 but is above -55, so
     * it gets "correct direction"; -70 and anything weaker get the change-direction text.
     */
    public void setSuggestion(int rssi) {
        if (rssi > -50) {
            suggest.setText("You are almost near to your device. look around to find.");
        } else if (rssi > -55) {
            suggest.setText("You are going in correct direction, keep going.");
        } else if (rssi > -60) {
            suggest.setText("Keep going slowly.");
        } else if (rssi > -65) {
            suggest.setText("You are going away.");
        } else if (rssi > -70) {
            suggest.setText("Device is far from you.");
        } else {
            suggest.setText("You are going on wrong direction, kindly change your direction.");
        }
    }

    public void setDistance(int val) {
        // One range step is a tenth of a meter, so 25 shows as "2.5 Meters".
        float d = (val / 10f);
        String val2 = d + " Meters";
        distance.setText(val2);
        extra.setText(val2);
    }

    /**
     * Picks one of five signal icons in 10 dBm bands: -45 gives level 4, -75 gives level 1, and
     * -80 or weaker gives level 0, since each test is strictly greater than.
     */
    public int getStrength(int rssi) {
        if (rssi > -50) {
            return R.drawable.ic_signal_level_4;
        } else if (rssi > -60) {
            return R.drawable.ic_signal_level_3;
        } else if (rssi > -70) {
            return R.drawable.ic_signal_level_2;
        } else if (rssi > -80) {
            return R.drawable.ic_signal_level_1;
        } else {
            return R.drawable.ic_signal_level_0;
        }
    }

    @SuppressLint("MissingPermission")
    private final BroadcastReceiver mPairReceiver = new BroadcastReceiver() {
        // Only two transitions change the shared model, bonding to bonded and bonded to none;
        // other changes, such as a failed bond attempt, leave its status as it was.
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                final int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
                if (state == BluetoothDevice.BOND_BONDED && prevState == BluetoothDevice.BOND_BONDING) {
                    Toast.makeText(context, "paired", Toast.LENGTH_SHORT).show();
                    Utils.model.setStatus("Paired");

                } else if (state == BluetoothDevice.BOND_NONE && prevState == BluetoothDevice.BOND_BONDED) {
                    Toast.makeText(context, "unpaired", Toast.LENGTH_SHORT).show();
                    Utils.model.setStatus("Unpaired");
                }
            }
        }
    };


    // Create a BroadcastReceiver for ACTION_FOUND
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // Keeps discovery looping and refreshes the views only for broadcasts about the tracked
        // device.
        @SuppressLint("MissingPermission")
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice foundDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // Compares by MAC address, so readings from any other device are ignored.
                if (Utils.model.getMacAddress().equals(foundDevice.getAddress())) {
                    // A broadcast without an RSSI extra gives Short.MIN_VALUE, which shows as a
                    // full bar, "5.0 Meters" and level 0.
                    rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                    setSuggestion(rssi);
                    int val = setRange(rssi);
                    signal.setImageResource(getStrength(rssi));
                    setDistance(val);
                }

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Starting again at once keeps readings coming while the user walks.
                mBluetoothAdapter.startDiscovery();
            }
        }
    };

    @SuppressLint("MissingPermission")
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 10) {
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
                Log.d(TAG, "onCreate: bt enabled" + mBluetoothAdapter.startDiscovery());
            }
        } else if (requestCode == 20) {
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

            Log.d(TAG, "onCreate: gps enabled" + mBluetoothAdapter.startDiscovery());
        } else {
            // Any other request code closes the existing StartActivity when its static reference
            // is set, opens a new one and finishes this screen.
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
        AdMobConsent();
    }

    private void AdMobConsent() {
        LoadBannerAd();
    }

    private void LoadBannerAd() {
        RelativeLayout adframe = findViewById(R.id.ad_layout);
        AdNetworkClass.ShowBannerAd(SearchActivity.this, adframe);
    }

    /**
     * If unregistering throws, BackScreen is skipped and the exception is only printed.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        try {
            if (mReceiver != null) {
                unregisterReceiver(mReceiver);
            }
            BackScreen();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * mPairReceiver is removed only here, so it is unregistered without a guard; mReceiver may
     * already be gone after back.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mPairReceiver);
        try {
            unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException ignored) {
            // Back has already unregistered it.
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
}
