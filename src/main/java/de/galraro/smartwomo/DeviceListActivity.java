/*
 * Shows the paired devices first, then adds each device that discovery reports through the
 * ACTION_FOUND receiver, skipping entries already listed. Discovery starts in onCreate and is
 * cancelled on a pick or on destroy. A pick returns RESULT_OK with the address parsed back out of
 * the list entry.
 */
package de.galraro.smartwomo;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the paired Bluetooth devices and those that a discovery scan finds. The one tapped is
 * returned to the caller, its address in EXTRA_DEVICE_ADDRESS.
 */
public class DeviceListActivity extends Activity {
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    private BluetoothAdapter mBtAdapter;
    private ArrayAdapter<String> mDevices;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list);
        // Preset so that leaving with Back returns RESULT_CANCELED and no address.
        setResult(Activity.RESULT_CANCELED);

        mDevices = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.devices);
        list.setAdapter(mDevices);
        list.setOnItemClickListener(mDeviceClickListener);

        // Registered before discovery starts, so no found device is missed; onDestroy unregisters
        // it.
        registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothDevice device : mBtAdapter.getBondedDevices()) {
            addDevice(device);
        }
        mBtAdapter.startDiscovery();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mBtAdapter.cancelDiscovery();
        unregisterReceiver(mReceiver);
    }

    private void addDevice(BluetoothDevice device) {
        // An entry is name, newline, address; a device without a name lists as
        // "null\n00:06:66:0A:0B:0C". getPosition matches equal strings, so a device both bonded
        // and found appears once.
        String entry = device.getName() + "\n" + device.getAddress();
        if (mDevices.getPosition(entry) < 0) mDevices.add(entry);
    }

    private final AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            mBtAdapter.cancelDiscovery();
            String entry = mDevices.getItem(position);
            Intent intent = new Intent();
            // The address is the text after the last newline, e.g.
            // "WoMo-Arduino\n00:06:66:01:02:03" gives "00:06:66:01:02:03".
            intent.putExtra(EXTRA_DEVICE_ADDRESS, entry.substring(entry.lastIndexOf('\n') + 1));
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            addDevice(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
        }
    };
}
