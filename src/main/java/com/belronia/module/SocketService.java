/*
 * Receives UDP datagrams on a background thread, hands each one to a Handler as a
 * MESSAGE_READ_BINARY message, and sends replies to the sender of the last datagram. start()
 * replaces any running ReceiveThread: the old thread's cancel() closes the shared socket and waits
 * for it to end, then start() binds a fresh socket to the socket's original address. The receive
 * thread, write() and cancel() all share mSocket and mPacket, so the packet that receive() fills
 * also holds the reply destination.
 */
package com.belronia.module;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.net.SocketException;

public class SocketService extends Service {
    private static final String TAG = "SocketService";

    private final Handler mHandler;

    private ReceiveThread mReceiveThread;

    private DatagramSocket mSocket;
    /**
     * Shared packet: receive() fills it, and its address and port then become the destination for
     * write().
     */
    private DatagramPacket mPacket;
    private final SocketAddress mAddress;	// where a socket closed by cancel() is bound again

    public SocketService(Context context, Handler handler, DatagramSocket socket, DatagramPacket packet) {
        mHandler = handler;
        mSocket = socket;
        mPacket = packet;
        // Captured once, so every rebind in start() reuses the constructor socket's bound address;
        // null only when no socket was given, and then mSocket is null too and start() never
        // rebinds.
        mAddress = (socket != null) ? socket.getLocalSocketAddress() : null;
    }

    public synchronized void start() {
        Log.d(TAG, "start");

        if (mReceiveThread != null) {
            mReceiveThread.cancel();
            mReceiveThread.interrupt();
            mReceiveThread = null;
        }
        // cancel() closed the socket: the new thread receives on a new one, bound as it was
        if (mSocket != null && mSocket.isClosed()) {
            try {
                // If this bind fails, mSocket stays closed, so the new thread's first receive()
                // throws and the thread ends at once.
                mSocket = new DatagramSocket(mAddress);
            } catch (SocketException e) {
                e.printStackTrace();
            }
        }

        if (mReceiveThread == null) {
            mReceiveThread = new ReceiveThread();
            mReceiveThread.start();
        }

    }

    public synchronized void stop() {

        if (mReceiveThread != null) {
            mReceiveThread.cancel();
            mReceiveThread.interrupt();
            mReceiveThread = null;
        }

    }

    /**
     * Sends the bytes through the current receive thread, if one is running.
     *
     * @param buffer The bytes to send
     */
    public void write(byte[] buffer) {
        ReceiveThread receiveThread;
        // Only the field read is locked; the send runs outside the lock, so a slow send doesn't
        // block start() or stop().
        synchronized (this) {
            receiveThread = mReceiveThread;
        }
        if (receiveThread != null) {
            receiveThread.write(buffer);
        }
    }

    private class ReceiveThread extends Thread {
        public void run() {
            DatagramPacket packet;

            byte[] buffer = new byte[Global.UDPInfo.totalPacketSize + 1];

            Global.UDPInfo.isConnect = true;
            packet = mPacket;
            packet.setData(buffer);
            packet.setLength(buffer.length);

            if (mSocket != null) {
                try {
                    // After 10,000 ms without data, receive() throws SocketTimeoutException, an
                    // IOException, which ends the loop and the thread.
                    mSocket.setSoTimeout(1000 * 10);
                } catch (SocketException e) {
                    e.printStackTrace();
                }
                try {
                    while (true) {
                        // A new array each pass, because the previous one went to the Handler in a
                        // Bundle and may not be read yet; reusing it would overwrite that data.
                        buffer = new byte[Global.UDPInfo.totalPacketSize + 1];
                        packet.setData(buffer, 0, buffer.length);

                        mSocket.receive(packet);

                        // getData() returns the whole array, so the Handler gets all
                        // totalPacketSize + 1 bytes, zero past the datagram's own length.
                        buffer = packet.getData();
                        if (buffer.length <= 0) {
                            break;
                        }

                        Message msg = mHandler.obtainMessage(Global.MESSAGE_READ_BINARY);
                        Bundle packetData = new Bundle();
                        packetData.putByteArray("message_read_data", buffer);
                        msg.setData(packetData);
                        mHandler.sendMessage(msg);
                    }
                    ExLog.d(TAG, "disconnected");
                } catch (IOException e) {
                    ExLog.d(TAG, "disconnected");
                }
            }
        }

        /**
         * Sends the bytes to the address and port of the last received packet.
         *
         * @param buffer The bytes to send
         */
        public void write(byte[] buffer) {
            // A port of 0 or less means no sender is known to reply to.
            if (mPacket == null || mPacket.getPort() <= 0) {
                return;
            }

            DatagramPacket packet = new DatagramPacket(buffer, buffer.length, mPacket.getAddress(), mPacket.getPort());

            try {
                mSocket.send(packet);
            } catch (IOException e) {
                e.printStackTrace();
                ExLog.d(TAG, "SendFail => Seq : " + buffer[3] + " / payload[0] : " + buffer[12]);
            }
        }

        public void cancel() {
            if (mSocket != null) {
                // Closing a bound socket is what makes the blocked receive() in run() throw and
                // return.
                if (mSocket.isBound()) {
                    mSocket.close();
                }
            }
            // Waits for the thread to end, so that its socket has let go of the port before
            // start() binds a new one there.
            try {
                join();
            } catch (InterruptedException e) {
            }
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Returns null, so this service offers no binding to clients.
        return null;
    }

}
