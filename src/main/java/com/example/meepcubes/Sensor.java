package com.example.meepcubes;

import java.util.Arrays;

/**
 * Keeps up to 1000 readings; dataPointer is the next slot to write and also the count that
 * getAverage, getMin and getMax read up to.
 */
public class Sensor {
    private final int id;
    private int dataPointer = 0;
    private Double[] data = new Double[1000];

    public Sensor(int id) {
        this.id = id;
        Arrays.fill(this.data, 0.0);
    }

    public String getIdString() {
        return id + "";
    }

    public Double[] getDataArray() {
        return data;
    }

    public void setDataArray(Double[] data) {
        this.data = data;
    }

    // stores values in a buffer of 1000 entries, the pointer wraps around after the last slot
    public void setDataPoint(double data) {
        this.data[dataPointer] = data;
        if(dataPointer == 999)
            dataPointer = 0;
        dataPointer++;
    }

    public String getDataPointer() {
        return dataPointer + "";
    }

    public void setDataPointer(int dataPointer) {
        this.dataPointer = dataPointer;
    }

    /**
     * Averages slots 0 to dataPointer-1 in an int, so every step truncates. With 1.5 and 2.5 and a
     * pointer of 2, the sum is 1 + 2.5 = 3 and the result is 3 / 2 = 1. With a pointer of 0 it
     * returns data[0].
     */
    public String getAverage(){
        int average = data[0].intValue();
        for(int i = 1; i < dataPointer; i++){
            average += data[i];
        }
        if(dataPointer != 0) {
            average /= dataPointer;
        }

        return average + "";
    }

    /**
     * Scans from slot 1, so slot 0 is never compared. If the pointer is 1 or less, it returns
     * 100000.
     */
    public double getMin(){
        double min = 100000;
        for(int i = 1; i < dataPointer; i++){
            if(data[i] < min)
                min = data[i];
        }
        return min;
    }

    /**
     * Scans from slot 1 and starts at 0, so with no later readings, or only negative ones, it
     * returns 0.
     */
    public double getMax(){
        double max = 0;
        for(int i = 1; i < dataPointer; i++){
            if(data[i] > max)
                max = data[i];
        }
        return max;
    }

    @Override
    public String toString() {
        return "Sensor{" +
                " id=" + id +
                ", dataPointer=" + dataPointer +
                ", data=" + Arrays.toString(data) +
                '}';
    }
}
