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
        dataPointer++;
        if(dataPointer == 1000)
            dataPointer = 0;
    }

    public String getDataPointer() {
        return dataPointer + "";
    }

    public void setDataPointer(int dataPointer) {
        this.dataPointer = dataPointer;
    }

    /**
     * Averages slots 0 to dataPointer-1. With a pointer of 0 it returns data[0].
     */
    public String getAverage(){
        double average = data[0];
        for(int i = 1; i < dataPointer; i++){
            average += data[i];
        }
        if(dataPointer != 0) {
            average /= dataPointer;
        }

        return average + "";
    }

    /**
     * Scans slots 0 to dataPointer-1, starting from data[0].
     */
    public double getMin(){
        double min = data[0];
        for(int i = 1; i < dataPointer; i++){
            if(data[i] < min)
                min = data[i];
        }
        return min;
    }

    /**
     * Scans slots 0 to dataPointer-1, starting from data[0].
     */
    public double getMax(){
        double max = data[0];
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
