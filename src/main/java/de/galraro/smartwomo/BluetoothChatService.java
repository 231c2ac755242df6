/*
 * Runs one Bluetooth link at a time on a LinkThread. The thread opens an RFCOMM socket to the
 * device, reports the connect, then forwards each chunk it reads to the handler as MESSAGE_READ
 * until the stream ends or fails. The state and the current thread are shared between the caller's
 * thread and the link thread, and they change only under this object's lock. A thread that is no
 * longer mLinkThread is ignored when it reports back. start(), connect() and stop() first cancel
 * any running link, and write() sends only while connected.
 */
package de.galraro.smartwomo;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * The Bluetooth link to the Arduino: connects to it over the serial port profile, hands what it
 * reads to the handler and writes the commands. Every state change reaches the handler as
 * MESSAGE_STATE_CHANGE.
 */
public class BluetoothChatService {
    private static final String TAG = "BluetoothChatService";
    private static final UUID SERIAL_PORT_PROFILE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public static final int STATE_NONE = 0;       // doing nothing
    public static final int STATE_LISTEN = 1;     // ready, no link
    public static final int STATE_CONNECTING = 2; // opening a link
    public static final int STATE_CONNECTED = 3;  // linked to the Arduino

    private final Handler mHandler;
    /**
     * Guarded by this object's lock; CONNECTED is set only together with a live mLinkThread, which
     * write() relies on when it uses the link without a null check.
     */
    private int mState = STATE_NONE;
    private LinkThread mLinkThread;

    public BluetoothChatService(Context context, Handler handler) {
        mHandler = handler;
    }

    private synchronized void setState(int state) {
        mState = state;
        // arg1 carries the new state; arg2 is unused and set to -1.
        mHandler.obtainMessage(MainActivity.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    public synchronized int getState() {
        return mState;
    }

    /** Drops any link and is ready for the next connect. */
    public synchronized void start() {
        cancelLink();
        setState(STATE_LISTEN);
    }

    /** Opens the link to the device on a thread of its own. */
    public synchronized void connect(BluetoothDevice device) {
        cancelLink();
        mLinkThread = new LinkThread(device);
        // The thread starts before the state becomes CONNECTING, yet it cannot report back first:
        // linkConnected and linkEnded need the lock that connect() still holds.
        mLinkThread.start();
        setState(STATE_CONNECTING);
    }

    public synchronized void stop() {
        cancelLink();
        setState(STATE_NONE);
    }

    public void write(byte[] out) {
        LinkThread link;
        // The state check and the read of the link happen under the lock, while the socket write
        // itself runs outside it; a write while not connected is dropped without notice.
        synchronized (this) {
            if (mState != STATE_CONNECTED) return;
            link = mLinkThread;
        }
        link.write(out);
    }

    /**
     * Callers hold the lock. Closing the socket makes a blocked connect or read in the thread
     * throw, which ends its run().
     */
    private void cancelLink() {
        if (mLinkThread != null) {
            mLinkThread.cancel();
            mLinkThread = null;
        }
    }

    /** The link failed or was lost: ready again, unless it was cancelled meanwhile. */
    private synchronized void linkEnded(LinkThread link) {
        // The identity check stops a thread that connect(), start() or stop() has replaced from
        // resetting the state its successor set.
        if (link == mLinkThread) {
            mLinkThread = null;
            setState(STATE_LISTEN);
        }
    }

    private synchronized boolean linkConnected(LinkThread link, String deviceName) {
        // Returns false if this link was cancelled while connecting, so run() skips the read loop
        // and ends.
        if (link != mLinkThread) return false;
        // The device name goes out before the CONNECTED state change, so the handler has the name
        // when it sees the new state.
        Message msg = mHandler.obtainMessage(MainActivity.MESSAGE_DEVICE_NAME);
        Bundle bundle = new Bundle();
        bundle.putString(MainActivity.DEVICE_NAME, deviceName);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        setState(STATE_CONNECTED);
        return true;
    }

    private class LinkThread extends Thread {
        private final BluetoothDevice mDevice;
        /**
         * volatile because cancel() reads it on another thread than run(), which sets it.
         */
        private volatile BluetoothSocket mSocket;
        private OutputStream mOutStream;

        LinkThread(BluetoothDevice device) {
            mDevice = device;
        }

        @Override
        public void run() {
            try {
                mSocket = mDevice.createRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE);
                // Blocks until linked or failed; a failure, or a close by cancel(), lands in the
                // catch below.
                mSocket.connect();
                InputStream in = mSocket.getInputStream();
                mOutStream = mSocket.getOutputStream();
                if (linkConnected(this, mDevice.getName())) {
                    byte[] buffer = new byte[1024];
                    int bytes;
                    // read() blocks; the loop ends on -1 at end of stream or by an IOException.
                    // Each chunk is copied to its exact length, e.g. 17 bytes read give a 17-byte
                    // array, so the buffer can be reused while the handler still holds the
                    // message.
                    while ((bytes = in.read(buffer)) > 0) {
                        mHandler.obtainMessage(MainActivity.MESSAGE_READ, bytes, -1,
                                Arrays.copyOf(buffer, bytes)).sendToTarget();
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "link to " + mDevice.getAddress() + " failed or lost", e);
            }
            // Reached on every ending, normal or failed; it resets the state only if this thread
            // is still the current link.
            linkEnded(this);
        }

        void write(byte[] buffer) {
            try {
                // Called only from the outer write(), in CONNECTED state, by which time run() has
                // set mOutStream; errors are logged and not reported.
                mOutStream.write(buffer);
            } catch (IOException e) {
                Log.e(TAG, "write failed", e);
            }
        }

        void cancel() {
            try {
                // mSocket is null if cancel comes before run() created the socket; nothing is
                // closed then, and linkConnected later refuses the replaced link.
                if (mSocket != null) mSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close failed", e);
            }
        }
    }
}
