/*
 * Checks Sensor's statistics over its stored readings and how its write pointer wraps around the
 * fixed-size buffer.
 */
package com.example.meepcubes;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SensorTest {

    @Test
    public void statisticsCoverEveryStoredReadingAndThePointerWrapsToSlotZero() {
        Sensor sensor = new Sensor(2);
        sensor.setDataPoint(1.5);
        sensor.setDataPoint(2.5);
        assertEquals("2.0", sensor.getAverage());

        sensor = new Sensor(2);
        sensor.setDataPoint(-3.5);
        sensor.setDataPoint(-1.0);
        assertEquals(-3.5, sensor.getMin(), 0);
        assertEquals(-1.0, sensor.getMax(), 0);

        // Two readings plus 998 more make 1000 writes, after which the pointer is expected back at
        // "0"; the next write then lands in slot 0 and moves the pointer to "1".
        for (int i = 0; i < 998; i++) {
            sensor.setDataPoint(i);
        }
        assertEquals("0", sensor.getDataPointer());
        sensor.setDataPoint(7.0);
        assertEquals(7.0, sensor.getDataArray()[0], 0);
        assertEquals("1", sensor.getDataPointer());
    }
}
