/*
 * TCP command connector for one device endpoint that exchanges JSON objects, each terminated by
 * ';'. run opens a SocketChannel and then polls it in a loop until detach sets closed. readChannel
 * decodes incoming bytes into a pending buffer, splits out complete messages and passes each one
 * to the Device, as a greeting before this connector is active or as a regular message once it is.
 * sendMessage writes from the caller's thread in chunks, and any read or write error detaches the
 * connector.
 */
package com.seltatro.ruulaisj.remote.channel;

import android.util.Log;

import com.seltatro.common.log.Logger;
import com.seltatro.ruulaisj.device.connection.CommandConnector;
import com.seltatro.ruulaisj.device.connection.Device;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;

import org.json.JSONObject;

public class SocketClient extends CommandConnector {
    private static final int BUFFER_SIZE = 1024;
    private final InetAddress address;
    private final int port;
    private ByteBuffer readBuffer;
    private ByteBuffer writeBuffer;
    private SocketChannel channel;
    /**
     * Holds decoded text that does not yet end in a complete message, so an object split across
     * two reads is joined before it is parsed.
     */
    private StringBuilder pending;
    /**
     * Set only by detach when a channel was open; it ends the run loop.
     */
    private boolean closed;
    public SocketClient(InetAddress address, int port,Device device) {
        super(device);
        this.address = address;
        this.port = port;
        // Each buffer is BUFFER_SIZE squared, which is 1,048,576 bytes, so one read can take up to
        // that much data.
        readBuffer = ByteBuffer.allocate(BUFFER_SIZE * BUFFER_SIZE);
        writeBuffer = ByteBuffer.allocate(BUFFER_SIZE * BUFFER_SIZE);
        pending = new StringBuilder();
        closed = false;
    }

    public boolean matches(InetAddress address, int port) {
        return this.address.equals(address) && port == this.port;
    }

    @Override
    public void run() {
        try {
            // The loop polls without sleeping. In the connected state each pass calls readChannel,
            // which returns at once when no bytes are waiting.
            while (!closed) {
                if (channel == null) {
                    // SocketChannel.open with an address connects in blocking mode, so this call
                    // waits for the connection before non-blocking mode is switched on.
                    channel = SocketChannel.open(new InetSocketAddress(address, port));
                    channel.configureBlocking(false);
                    channel.socket().setTcpNoDelay(true);
                    channel.socket().setSoTimeout(10000);
                    Logger.info("channel "+address+" "+port);
                } else if (!channel.isConnected()) {
                     if (!channel.isConnectionPending()) {
                         detach();
                     }else{
                         Log.d(getLogTag(),"what "+channel.isConnectionPending() );
                     }

                } else {
                    readChannel();

                }
            }
        } catch (Exception e) {
            detach();

        }
    }

    // Incoming messages are JSON objects, each terminated by ';'.
    void readChannel() {
        ((Buffer) readBuffer).clear();
        try {
            int read = channel.read(readBuffer);
            if (read > 0) {
                // Every read that returns data first checks that the device still accepts this
                // connector. If it does not, the channel is closed, but the bytes already read are
                // still processed below.
                checkAllowed();
                ((Buffer) readBuffer).flip();
                String text = Charset.forName("UTF-8").decode(readBuffer).toString();
                pending.append(text);
                int end;
                // The split point is the two characters '}' ';', and the substring keeps the
                // brace. For example, pending {"a":1};{"b" gives end 6, parses {"a":1}, deletes 8
                // characters and leaves {"b" for the next read.
                while((end = pending.indexOf("};")) > 0) {
                    String part = pending.substring(0, end + 1);
                    try {
                        JSONObject cmd = new JSONObject(part);

                            // Before the device marks this connector active, a message goes to
                            // handleGreeting only if the device still lists the connector. If that
                            // greeting makes the connector active, the same message also reaches
                            // handleMessage in this pass.
                            if (!device.isActiveConnector(this)) {
                                if (device.hasConnector(this)) {
                                    device.handleGreeting(this, cmd);
                                }
                            }
                            if (device.isActiveConnector(this)) {
                                device.handleMessage(this, cmd);
                            }

                    } catch (Exception e) {
                        Log.e(getLogTag(), "read data error", e);
                    }
                    // The message is removed even when parsing or handling fails, so a bad message
                    // is dropped instead of stalling the messages queued behind it.
                    pending.delete(0, end + 2);
                }
            } else if (read < 0) {
                detach();
            }
        } catch (IOException e) {
            detach();
            Log.e(getLogTag(), "read remote error " + e);
        }
    }

    void checkAllowed() {
        if (device != null && !device.acceptConnector(this)) {
            detach();
        }
    }

    @Override
    protected void sendMessage(JSONObject cmd) {
        if (channel != null && channel.isConnected()) {
            try {
                byte[] data = (cmd.toString() + ";").getBytes("UTF-8");
                // For example, 2500 bytes go out as chunks of 1024, 1024 and 452 bytes. The inner
                // loop repeats write because a non-blocking write may send only part of a chunk.
                for (int i = 0; i < data.length; i += BUFFER_SIZE) {
                    ((Buffer) writeBuffer).clear();
                    if (i + BUFFER_SIZE < data.length) {
                        writeBuffer.put(data, i, BUFFER_SIZE);
                    } else {
                        writeBuffer.put(data, i, data.length - i);
                    }
                    ((Buffer) writeBuffer).flip();
                    while (writeBuffer.hasRemaining()) {
                        channel.write(writeBuffer);
                    }
                }
            } catch (Exception e) {
                Log.e(getLogTag(), "write remote error " + e);
                detach();
            }
        }
    }

    @Override
    public void detach() {

        Log.d(getLogTag(),"go disconnect");
        // Clearing channel turns later sendMessage calls into no-ops, and setting closed stops the
        // run loop at its next check.
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException e) {
                Log.e(getLogTag(), "close channel error", e);
            }
            channel = null;
            closed = true;
        }
        super.detach();
    }

    public String getEndpoint() {
        return String.format("%s:%d", address.getHostName(), port);
    }
}
