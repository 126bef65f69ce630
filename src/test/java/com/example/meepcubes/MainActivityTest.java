/*
 * Builds MainActivity without a paired device and checks the sensor list's three labels and white
 * text, that tapping a row opens the simulation screen for that sensor, and that back removes the
 * screen again.
 */
package com.example.meepcubes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsTheSensorsAndOpensTheSimulationScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No bonded device is configured here, so onCreate starts no connection.
        assertNull(activity.bTDevice);

        ListView lvSensors = activity.findViewById(R.id.lvSensors);
        String[] labels = {"GyroSensor", "Temperature", "LightSensor"};
        assertEquals(3, lvSensors.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            // Passing null as convertView makes the adapter build each row afresh.
            TextView row = lvSensors.getAdapter().getView(i, null, lvSensors).findViewById(R.id.tvSensorId);
            assertEquals(labels[i], row.getText().toString());
            assertEquals(Color.WHITE, row.getCurrentTextColor());
        }

        // Position 1 is the sensor with id 2; idling runs the committed fragment transaction.
        lvSensors.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", activity.selectedSensor.getIdString());
        TextView tvMeasurementUnit = activity.findViewById(R.id.tvMeasurementUnit);
        assertEquals("Press Start", tvMeasurementUnit.getText().toString());

        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // After back, the back stack is empty and the fragment's views are gone, so the lookup
        // returns null.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertNull(activity.findViewById(R.id.tvMeasurementUnit));
    }
}
