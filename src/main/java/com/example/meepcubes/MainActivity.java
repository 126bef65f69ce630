/*
 * Shows three sensors and, when one is tapped, records it in selectedSensor and pushes a
 * SimulationFragment onto the back stack. On creation it also starts a Bluetooth client to a
 * paired device if there is one. The public fields are read from outside the class, as the tests
 * do.
 */
package com.example.meepcubes;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.os.Bundle;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.UUID;

public class MainActivity extends FragmentActivity {
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Null until a row is clicked; it is set before the transaction is committed, so it is in
     * place when the fragment starts.
     */
    public Sensor selectedSensor;
    /**
     * Left null when there is no adapter or no paired device; with several paired devices the loop
     * keeps whichever one the set yields last.
     */
    public BluetoothDevice bTDevice;
    public BluetoothConnectionService mBluetoothConnection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ArrayList<Sensor> sensors = new ArrayList<>();
        // Ids run from 1 to 3, so list position p holds the sensor with id p + 1.
        for (int id = 1; id <= 3; id++) {
            sensors.add(new Sensor(id));
        }
        ListView lvSensors = findViewById(R.id.lvSensors);
        lvSensors.setAdapter(new SensorListAdapter(this, R.layout.sensor_list_item, sensors));
        lvSensors.setOnItemClickListener((parent, view, position, id) -> {
            selectedSensor = sensors.get(position);
            // commit() only schedules the change, and addToBackStack lets a back press remove the
            // fragment again.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragmentContainer, new SimulationFragment())
                    .addToBackStack(null)
                    .commit();
        });

        BluetoothManager bluetoothManager = getSystemService(BluetoothManager.class);
        // The null checks cover a missing BluetoothManager or a missing adapter.
        BluetoothAdapter bluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        if (bluetoothAdapter != null) {
            for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
                bTDevice = device;
            }
        }
        if (bTDevice != null) {
            mBluetoothConnection = new BluetoothConnectionService(this);
            // Returns at once; the connection comes up later on its own thread.
            mBluetoothConnection.startClient(bTDevice, SERIAL_PORT_UUID);
        }
    }
}
