/*
 * Binds each DeviceModel of the shared list to one row of the item_device layout. ArrayAdapter
 * supplies getItem and the count from that list, so a change the owner makes to the list shows
 * after the adapter is notified. getView fills the icon and five text fields from the model's
 * getters on every call.
 */
package mobi.valleria.shortcut.vs.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import mobi.valleria.shortcut.vs.R;
import mobi.valleria.shortcut.vs.classes.DeviceModel;

/**
 * Shows the devices of the list it is given; the list is shared with its owner.
 */
public class DeviceAdapter extends ArrayAdapter<DeviceModel> {

    public DeviceAdapter(Context context, List<DeviceModel> devices) {
        super(context, R.layout.item_device, devices);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is. A new one is inflated without attaching, because the
        // ListView adds the returned view itself.
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.item_device, parent, false);
        // Every field is rewritten, so a recycled row keeps nothing from its previous device. The
        // signal is shown as the number followed by " dBm", for example -45 becomes "-45 dBm".
        DeviceModel model = getItem(position);
        ((ImageView) view.findViewById(R.id.device_icon)).setImageResource(model.getIcon());
        ((TextView) view.findViewById(R.id.device_name)).setText(model.getName());
        ((TextView) view.findViewById(R.id.device_mac)).setText(model.getMacAddress());
        ((TextView) view.findViewById(R.id.device_type)).setText(model.getType());
        ((TextView) view.findViewById(R.id.device_status)).setText(model.getStatus());
        ((TextView) view.findViewById(R.id.device_signal)).setText(model.getSignal() + " dBm");
        return view;
    }
}
