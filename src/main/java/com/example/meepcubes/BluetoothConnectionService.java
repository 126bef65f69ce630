/*
 * Runs one client link to a paired device: startClient connects and then blocks in a read loop on
 * a thread of its own, while write may be called from any thread. The two sides meet only at
 * mOutStream, which stays null until connect() succeeds, so bytes written before then are logged
 * and dropped.
 */
package com.example.meepcubes;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Connects to the cube over an RFCOMM socket, sends each line that the cube writes as a local
 * broadcast "incomingMessage" with the extra "theMessage", and writes the app's commands back.
 */
public class BluetoothConnectionService {
    private static final String TAG = "BluetoothConnectionServ";

    /**
     * The application context is kept so the service never holds on to the activity that created
     * it.
     */
    private final Context mContext;
    /**
     * Volatile because the connection thread assigns it while other threads read it in write().
     */
    private volatile OutputStream mOutStream;

    public BluetoothConnectionService(Context context) {
        mContext = context.getApplicationContext();
    }

    public void startClient(BluetoothDevice device, UUID uuid) {
        // connect() and readLine() block, so they run off the caller's thread; each call opens a
        // new socket, and a later successful connect replaces mOutStream.
        new Thread(() -> {
            try {
                BluetoothSocket socket = device.createRfcommSocketToServiceRecord(uuid);
                socket.connect();
                mOutStream = socket.getOutputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String line;
                // readLine drops the line ending, so "hello\n" from the cube is broadcast as
                // "hello"; the loop ends when the input stream ends.
                while ((line = reader.readLine()) != null) {
                    Intent incomingMessageIntent = new Intent("incomingMessage");
                    incomingMessageIntent.putExtra("theMessage", line);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(incomingMessageIntent);
                }
            } catch (IOException e) {
                // A failed connect and a broken read both land here and end the thread; nothing is
                // retried.
                Log.e(TAG, "connection to the cube ended: " + e.getMessage());
            }
        }, "BluetoothConnection").start();
    }

    public void write(byte[] out) {
        if (mOutStream == null) {
            Log.e(TAG, "write: not connected");
            return;
        }
        try {
            mOutStream.write(out);
            // Errors are only logged, so the caller cannot tell whether a command went out.
            mOutStream.flush();
        } catch (IOException e) {
            Log.e(TAG, "write: " + e.getMessage());
        }
    }
}
