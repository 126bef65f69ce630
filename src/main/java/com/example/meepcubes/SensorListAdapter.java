/*
 * Builds one list row per Sensor and labels it by the sensor's numeric id. getView inflates the
 * row layout given to the constructor and finds the tvSensorId view in it. It then sets that
 * view's text from a fixed name for each id. mSensors is the list handed to the ArrayAdapter
 * constructor, so position indexes the same entries the adapter reports.
 */
package com.example.meepcubes;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class SensorListAdapter extends ArrayAdapter<Sensor> {
    private final LayoutInflater mLayoutInflater;
    private final ArrayList<Sensor> mSensors;
    private final int mViewResourceId;

    public SensorListAdapter(Context context, int tvResourceId, ArrayList<Sensor> sensors) {
        super(context, tvResourceId, sensors);

        this.mSensors = sensors;

        this.mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mViewResourceId = tvResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call, so each row starts from the layout's default
        // text.
        View rowView = mLayoutInflater.inflate(mViewResourceId, null);

        Sensor sensor = mSensors.get(position);

        TextView sensorName = rowView.findViewById(R.id.tvSensorId);

        // check to ensure TextView isn't null before setting its text
        if (sensorName != null) {
            sensorName.setTextColor(Color.WHITE);
            // getIdString returns the id as decimal text, so parsing it gives the id back; ids
            // other than 1, 2 or 3 keep the inflated text.
            switch (Integer.parseInt(sensor.getIdString())){
                case 1:
                    sensorName.setText("GyroSensor");
                    break;
                case 2:
                    sensorName.setText("Temperature");
                    break;
                case 3:
                    sensorName.setText("LightSensor");
                    break;
            }
        }
        return rowView;
    }

}
