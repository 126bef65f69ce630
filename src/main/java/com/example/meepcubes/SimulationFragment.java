/*
 * Shows live readings of the sensor selected in MainActivity and sends start, stop and end
 * commands over its Bluetooth connection. A local broadcast receiver, registered in onCreateView
 * and unregistered in onDestroyView, parses each incoming JSON message. It stores the reading in
 * the selected Sensor's wrapping buffer, updates the caption and calls drawGraph. drawGraph
 * replots the whole buffer with a red average line and picks the viewport from the sensor type of
 * the last message, kept in jsonObject. The reset button zeroes the buffer, and onDestroy sends
 * the end command and, when a device is set, clears the selected sensor.
 */
package com.example.meepcubes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class SimulationFragment extends Fragment {
    private static final String TAG = "SimulationFragment";

    GraphView graphView;
    Button btnStartSim, btnStopSim, btnResetSim;
    TextView measurementUnits;

    /**
     * Set true when the view is created and false only in onDestroy; the receiver ignores messages
     * while it is false.
     */
    public boolean onFragment = false;

    /**
     * Holds the last parsed message; drawGraph reads its sensor_type, so it must be set before any
     * redraw.
     */
    JSONObject jsonObject = null;

    DecimalFormat df;


    /**
     * Every cast of requireActivity to MainActivity needs this fragment to be hosted by
     * MainActivity, or it throws ClassCastException.
     */
    final BroadcastReceiver messageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String theMessage = intent.getStringExtra("theMessage");

            // Only messages whose text begins exactly with {"sensor_type": are parsed, with no
            // space after the brace, and only while a sensor is selected.
            if (onFragment && ((MainActivity) requireActivity()).selectedSensor != null && theMessage.startsWith("{\"sensor_type\":")) {
                try {
                    jsonObject = new JSONObject(theMessage);

                    // The type is read as text and then parsed, so both 2 and "2" in the JSON give
                    // case 2.
                    switch (Integer.parseInt(jsonObject.get("sensor_type").toString())) {
                        case 1:
                            measurementUnits.setText("Verlauf des Lagesensors");
                            ((MainActivity) requireActivity()).selectedSensor.setDataPoint(Double.parseDouble(jsonObject.getJSONObject("sensor_data").getJSONObject("angles").get("roll").toString()));
                            break;
                        case 2:
                            // A JSON null becomes the text "null" through toString, so this skips
                            // both empty and null readings and stores nothing for them.
                            if (!jsonObject.getJSONObject("sensor_data").get("temperature").toString().isEmpty() && !jsonObject.getJSONObject("sensor_data").get("temperature").toString().equals("null")) {
                                // The value is stored first, so min and max include it.
                                ((MainActivity) requireActivity()).selectedSensor.setDataPoint(Double.parseDouble(jsonObject.getJSONObject("sensor_data").get("temperature").toString()));
                                measurementUnits.setText("Min: "+ df.format(((MainActivity) requireActivity()).selectedSensor.getMin()) +" Max: "+ df.format(((MainActivity) requireActivity()).selectedSensor.getMax()) +"\nWert: " + df.format(Double.parseDouble(jsonObject.getJSONObject("sensor_data").get("temperature").toString())) + " \u00b0C");
                            }
                            break;
                        case 3:
                            if (!jsonObject.getJSONObject("sensor_data").get("brightness").toString().isEmpty() && !jsonObject.getJSONObject("sensor_data").get("brightness").toString().equals("null")) {
                                // As with temperature, the min and max shown here include the
                                // value just received.
                                ((MainActivity) requireActivity()).selectedSensor.setDataPoint(Double.parseDouble(jsonObject.getJSONObject("sensor_data").get("brightness").toString()));
                                measurementUnits.setText("Min: " + df.format(((MainActivity) requireActivity()).selectedSensor.getMin()) + " Max: " + df.format(((MainActivity) requireActivity()).selectedSensor.getMax()) + "\nWert: " + df.format(Double.parseDouble(jsonObject.getJSONObject("sensor_data").get("brightness").toString())) + " lx");
                            }
                            break;
                    }
                    // Runs for every accepted message, including type 1 and types with a skipped
                    // reading.
                    drawGraph();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_simulation, container, false);
        onFragment = true;

        // Pattern 0.00 shows two decimals, so a reading of 21.456 is displayed as 21.46.
        df = new DecimalFormat("0.00");

        graphView = rootView.findViewById(R.id.gvGraphView);
        measurementUnits = rootView.findViewById(R.id.tvMeasurementUnit);

        graphView.getViewport().setScalable(true);
        graphView.getGridLabelRenderer().setNumHorizontalLabels(6);

        // The action must match the one the sender broadcasts; the extra read in onReceive is
        // theMessage.
        LocalBroadcastManager.getInstance(requireActivity().getApplicationContext()).registerReceiver(messageReceiver, new IntentFilter("incomingMessage"));
        initButtons(rootView);
        if (((MainActivity) requireActivity()).selectedSensor != null) {
            measurementUnits.setText("Press Start");
        }
        return rootView;
    }

    public void initButtons(View rootView) {

        btnStartSim = rootView.findViewById(R.id.btnStartSim);
        btnStartSim.setOnClickListener(v -> {
            Log.d(TAG, "btnStartSim: StartSimulation.");
            if (((MainActivity) requireActivity()).bTDevice != null) {
                // Commands 1 (start) and 2 (stop) are sent only when a Bluetooth device is set in
                // MainActivity.
                String message = "{\"command\": 1}";
                byte[] bytes = message.getBytes(Charset.defaultCharset());
                ((MainActivity) requireActivity()).mBluetoothConnection.write(bytes);
            }
        });

        btnStopSim = rootView.findViewById(R.id.btnStopSim);
        btnStopSim.setOnClickListener(v -> {
            Log.d(TAG, "btnStopSim: StopSimulation");
            if (((MainActivity) requireActivity()).bTDevice != null) {
                String message = "{\"command\": 2}";
                byte[] bytes = message.getBytes(Charset.defaultCharset());
                ((MainActivity) requireActivity()).mBluetoothConnection.write(bytes);
            }
        });
        btnResetSim = rootView.findViewById(R.id.btnResetSim);
        btnResetSim.setOnClickListener(v -> {
            Log.d(TAG, "btnResetSim: ResetSimulation");
            // Gives the sensor a new zero-filled array and pointer 0, so average, min and max all
            // read 0 afterwards.
            if (((MainActivity) requireActivity()).selectedSensor != null) {
                Double[] data = new Double[1000];
                Arrays.fill(data, 0.0);
                ((MainActivity) requireActivity()).selectedSensor.setDataPointer(0);
                ((MainActivity) requireActivity()).selectedSensor.setDataArray(data);

                try {
                    // Redraws using the type of the last received message; before any has
                    // arrived there is nothing to draw.
                    if (jsonObject != null) {
                        drawGraph();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Undoes the registration made in onCreateView, so a new view registers the receiver once.
        LocalBroadcastManager.getInstance(requireActivity().getApplicationContext()).unregisterReceiver(messageReceiver);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Command 3 is written, and the selected sensor cleared, only when a Bluetooth device is
        // set.
        if (((MainActivity) requireActivity()).bTDevice != null) {
            String message = "{\"command\": 3}";
            ((MainActivity) requireActivity()).selectedSensor = null;
            byte[] bytes = message.getBytes(Charset.defaultCharset());
            ((MainActivity) requireActivity()).mBluetoothConnection.write(bytes);
        }
        onFragment = false;
        super.onDestroy();
    }

    private void drawGraph() throws JSONException {
        LineGraphSeries<DataPoint> series = new LineGraphSeries<>();
        LineGraphSeries<DataPoint> seriesAverage = new LineGraphSeries<>();

        // The old series are cleared first, so every call redraws the full buffer from scratch.
        graphView.removeAllSeries();

        // Uses the type of the last message, so a reset redraws with the viewport of whichever
        // sensor last reported.
        switch (Integer.parseInt(jsonObject.get("sensor_type").toString())) {
            case 2:
                for (int i = 0; i < ((MainActivity) requireActivity()).selectedSensor.getDataArray().length; i++) {
                    series.appendData(new DataPoint(i, ((MainActivity) requireActivity()).selectedSensor.getDataArray()[i]), true, 1000);
                    // The average is a single value, so this series is a flat line at the mean of
                    // the filled slots.
                    seriesAverage.appendData(new DataPoint(i, Double.parseDouble(((MainActivity) requireActivity()).selectedSensor.getAverage())), true, 1000);
                }
                // Temperature uses a fixed window of x from 0 to 50 and y from 0 to 50.
                setGraphicView(0.0,50.0,0.0,50.0);
                seriesAverage.setColor(Color.RED);
                graphView.addSeries(series);
                graphView.addSeries(seriesAverage);
                graphView.refreshDrawableState();
                break;
            case 3:
                for (int i = 0; i < ((MainActivity) requireActivity()).selectedSensor.getDataArray().length; i++) {
                    series.appendData(new DataPoint(i, ((MainActivity) requireActivity()).selectedSensor.getDataArray()[i]), true, 1000);
                    seriesAverage.appendData(new DataPoint(i, Double.parseDouble(((MainActivity) requireActivity()).selectedSensor.getAverage())), true, 1000);
                }
                // Brightness scrolls: once the pointer reaches 50 the x window is the 50 slots
                // ending at the pointer, so a pointer of 120 shows x from 70 to 120. Below that
                // the window stays at 0 to 50, and y always spans 0 to 1000.
                if(Integer.parseInt(((MainActivity) requireActivity()).selectedSensor.getDataPointer()) >= 50){
                    setGraphicView(Double.parseDouble(((MainActivity) requireActivity()).selectedSensor.getDataPointer())-50,Double.parseDouble(((MainActivity) requireActivity()).selectedSensor.getDataPointer()),0.0,1000.0);
                }else {
                    setGraphicView(0.0, 50.0, 0.0, 1000.0);
                }
                seriesAverage.setColor(Color.RED);
                graphView.addSeries(series);
                graphView.addSeries(seriesAverage);
                graphView.refreshDrawableState();
                break;
            // Type 1 lands here, so after removeAllSeries the graph is left empty.
            default:
                graphView.refreshDrawableState();
                break;
        }
    }

    /**
     * Applies all four viewport bounds together; callers pass x as buffer slot indices.
     */
    public void setGraphicView(Double minX,Double maxX,Double minY,Double maxY){
        graphView.getViewport().setMinX(minX);
        graphView.getViewport().setMaxX(maxX);
        graphView.getViewport().setMinY(minY);
        graphView.getViewport().setMaxY(maxY);
    }
}
