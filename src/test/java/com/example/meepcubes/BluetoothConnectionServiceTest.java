/*
 * Drives a full round trip through Robolectric's Bluetooth shadows. A paired device is registered
 * before the activity is built, so onCreate connects to it. Lines fed into the socket's input
 * arrive as broadcasts and update the simulation screen, and button clicks and the back press
 * write commands that the test reads from the socket's output. Because reading happens on the
 * service's thread, waitFor polls while idling the main looper, where LocalBroadcastManager
 * delivers its broadcasts.
 */
package com.example.meepcubes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jjoe64.graphview.GraphView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.PipedInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BluetoothConnectionServiceTest {
    /**
     * Shadow of the socket the device hands out for the service's UUID; the test feeds and drains
     * it, expecting it to be the socket the service opened.
     */
    private ShadowBluetoothSocket cube;

    @Test
    public void commandsGoOutAndReadingsComeIn() throws Exception {
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        // The adapter and its bonded set must be configured before buildActivity, because onCreate
        // reads them.
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Shows that onCreate picked this device and so started a connection to it.
        assertSame(device, activity.bTDevice);
        cube = shadowOf(device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
        // the first line that comes back as a broadcast shows that the connection reads the cube
        String[] received = new String[1];
        // The receiver writes into a one-element array because an anonymous class can only capture
        // effectively final locals.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received[0] = intent.getStringExtra("theMessage");
            }
        }, new IntentFilter("incomingMessage"));
        send("hello");
        waitFor(() -> "hello".equals(received[0]));

        ListView lvSensors = activity.findViewById(R.id.lvSensors);
        // Position 1 selects the sensor with id 2; idling then runs the pending fragment
        // transaction, so the simulation buttons exist.
        lvSensors.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btnStartSim).performClick();
        // The click writes synchronously on this thread, so the command bytes are already in the
        // pipe when receive reads them.
        assertEquals("{\"command\": 1}", receive());

        // Two readings, 21.5 then 23.25, give min 21.50, max 23.25 and a current value of 23.25.
        send("{\"sensor_type\": 2, \"sensor_data\": {\"temperature\": 21.5}}");
        send("{\"sensor_type\": 2, \"sensor_data\": {\"temperature\": 23.25}}");
        TextView tvMeasurementUnit = activity.findViewById(R.id.tvMeasurementUnit);
        // Waits on the last value, since both lines are read and delivered asynchronously.
        waitFor(() -> tvMeasurementUnit.getText().toString().endsWith("Wert: 23.25 \u00b0C"));
        assertEquals("Min: 21.50 Max: 23.25\nWert: 23.25 \u00b0C", tvMeasurementUnit.getText().toString());
        assertEquals(2, ((GraphView) activity.findViewById(R.id.gvGraphView)).getSeries().size());

        activity.findViewById(R.id.btnStopSim).performClick();
        assertEquals("{\"command\": 2}", receive());

        // The back press is expected to send command 3 and clear the selected sensor.
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("{\"command\": 3}", receive());
        assertNull(activity.selectedSensor);
    }

    private void send(String line) throws IOException {
        // The trailing "\n" lets the service's readLine return the line.
        cube.getInputStreamFeeder().write((line + "\n").getBytes(StandardCharsets.UTF_8));
        cube.getInputStreamFeeder().flush();
    }

    private String receive() throws IOException {
        PipedInputStream sink = cube.getOutputStreamSink();
        // available() counts only bytes written so far, so this returns whatever is buffered, or
        // an empty string if nothing has been written yet.
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds, before the final assert fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
