/*
 * Shows the adapter's bonded Bluetooth devices and returns the chosen one's address and name to
 * the caller. onCreate fills devices from the adapter and builds one "name\naddress" line per
 * device in the same order, so a list position indexes devices directly. Tapping an item sets
 * RESULT_OK with the extras and finishes the activity.
 */
package com.ixmeto.xs_gprinter_tsc.core;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the paired Bluetooth devices; the one tapped goes back to the caller as the extras
 * "address" and "name" (RESULT_OK).
 */
public class BlueToothDeviceActivity extends Activity {

    /**
     * Kept in display order; the click handler reads it by the clicked position.
     */
    private final List<BluetoothDevice> devices = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_device);
        TextView title = findViewById(R.id.tv_title);
        ListView list = findViewById(R.id.lv_paired_devices);

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        List<String> items = new ArrayList<>();
        // With no adapter, or with Bluetooth off, the title says so and the list stays empty, so
        // no item can be tapped.
        if (adapter == null || !adapter.isEnabled()) {
            title.setText(R.string.bluetooth_is_not_enabled);
        } else {
            try {
                devices.addAll(adapter.getBondedDevices());
            } catch (SecurityException e) {
                title.setText(R.string.bluetooth_is_not_enabled);
            }
            for (BluetoothDevice device : devices) {
                items.add(device.getName() + "\n" + device.getAddress());
            }
        }
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BluetoothDevice device = devices.get(position);
                Intent data = new Intent();
                data.putExtra("address", device.getAddress());
                data.putExtra("name", device.getName());
                // Backing out without a tap leaves the default RESULT_CANCELED and no extras.
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }
}
