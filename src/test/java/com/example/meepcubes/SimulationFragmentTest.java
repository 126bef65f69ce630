/*
 * Opens the simulation screen for sensor 3 and feeds it messages straight through
 * LocalBroadcastManager, bypassing Bluetooth. The tests check which messages the fragment stores
 * and what it shows, how reset clears the readings and graph, and that leaving the screen
 * unregisters its receiver.
 */
package com.example.meepcubes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jjoe64.graphview.GraphView;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SimulationFragmentTest {
    private MainActivity activity;
    private TextView tvMeasurementUnit;

    @Before
    public void openLightSensor() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView lvSensors = activity.findViewById(R.id.lvSensors);
        // Position 2 selects the third sensor, id 3; the item-click listener ignores the id
        // argument.
        lvSensors.performItemClick(null, 2, 3);
        shadowOf(Looper.getMainLooper()).idle();
        tvMeasurementUnit = activity.findViewById(R.id.tvMeasurementUnit);
    }

    private void receive(String message) {
        // sendBroadcastSync runs the receivers before it returns, so assertions right after need
        // no looper idling.
        LocalBroadcastManager.getInstance(activity).sendBroadcastSync(new Intent("incomingMessage").putExtra("theMessage", message));
    }

    @Test
    public void eachMessageTypeIsStoredOrDropped() {
        // Readings 300 then 100 give min 100.00, max 300.00 and a current value of 100.00 lx.
        receive("{\"sensor_type\": 3, \"sensor_data\": {\"brightness\": 300}}");
        receive("{\"sensor_type\": 3, \"sensor_data\": {\"brightness\": 100}}");
        assertEquals("Min: 100.00 Max: 300.00\nWert: 100.00 lx", tvMeasurementUnit.getText().toString());
        GraphView graphView = activity.findViewById(R.id.gvGraphView);
        assertEquals(300.0, graphView.getSeries().get(0).getHighestValueY(), 0);
        assertEquals(200.0, graphView.getSeries().get(1).getHighestValueY(), 0);

        // A null brightness, an empty string and a command message are each dropped, so the
        // pointer stays at "2" after the two stored readings.
        receive("{\"sensor_type\": 3, \"sensor_data\": {\"brightness\": null}}");
        receive("{\"sensor_type\": 3, \"sensor_data\": {\"brightness\": \"\"}}");
        receive("{\"command\": 1}");
        assertEquals("2", activity.selectedSensor.getDataPointer());

        // A type-1 message is stored in slot 2 even though the screen shows sensor 3, and the
        // label switches to the type-1 heading.
        receive("{\"sensor_type\": 1, \"sensor_data\": {\"angles\": {\"roll\": -12.5}}}");
        assertEquals("Verlauf des Lagesensors", tvMeasurementUnit.getText().toString());
        assertEquals(-12.5, activity.selectedSensor.getDataArray()[2], 0);
    }

    @Test
    public void resetClearsTheReadingsAndRedraws() {
        // The first reset runs with no readings; the second clears one stored reading, putting the
        // pointer back at "0" and the graph's peak at 0.
        activity.findViewById(R.id.btnResetSim).performClick();
        receive("{\"sensor_type\": 3, \"sensor_data\": {\"brightness\": 300}}");
        activity.findViewById(R.id.btnResetSim).performClick();
        assertEquals("0", activity.selectedSensor.getDataPointer());
        GraphView graphView = activity.findViewById(R.id.gvGraphView);
        assertEquals(0.0, graphView.getSeries().get(0).getHighestValueY(), 0);
    }

    @Test
    public void goingBackStopsListening() throws Exception {
        // The fragment is fetched before the back press, because afterwards the fragment manager
        // no longer lists it.
        SimulationFragment fragment = (SimulationFragment) activity.getSupportFragmentManager().getFragments().get(0);
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Reads LocalBroadcastManager's private receiver map, keyed by receiver, by reflection, so
        // the check depends on that field's name.
        Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        receivers.setAccessible(true);
        assertFalse(((Map<?, ?>) receivers.get(LocalBroadcastManager.getInstance(activity))).containsKey(fragment.messageReceiver));
    }
}
