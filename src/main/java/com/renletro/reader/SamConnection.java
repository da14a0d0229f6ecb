/*
 * Keeps at most one TCP socket to the server set with setServer. connect replaces any open socket.
 * transceive writes one frame and blocks until one reply frame is read. close drops the socket,
 * and after that transceive returns null until the next connect. The state listener, when given,
 * is told before an A4 or A5 command goes out.
 */
package com.renletro.reader;

import com.renletro.cu.ApduCommand;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * TCP link to a decode (SAM) server: frames go out and come back as ApduCommand bytes.
 */
public class SamConnection {
    private final ReaderStateListener stateListener;
    private ServerAddress server;
    private Socket socket;

    public SamConnection(ReaderStateListener stateListener) {
        this.stateListener = stateListener;
    }

    public void setServer(ServerAddress server) {
        this.server = server;
    }

    public ServerAddress getServer() {
        return server;
    }

    /** 0 when connected, -10011 when the server can't be reached. */
    public int connect(ReaderConfig config) {
        // Any earlier socket is closed first, so repeated connect calls never leave two sockets
        // open.
        close();
        try {
            socket = new Socket();
            // The connect waits up to decodeServerTimeout ms. InetSocketAddress throws
            // IllegalArgumentException for a null host or a port outside 0 to 65535, and that case
            // is caught below.
            socket.connect(new InetSocketAddress(server.getHost(), server.getPort()), ServerTimeouts.decodeServerTimeout);
            // Each later read fails with SocketTimeoutException, an IOException, after
            // decodeServerTimeoutLimit ms, so transceive returns null instead of blocking forever.
            socket.setSoTimeout(ServerTimeouts.decodeServerTimeoutLimit);
            return 0;
        } catch (IOException | IllegalArgumentException e) {
            Logger2.error("SamConnection", "connect " + server + ": " + e);
            // Drops the half-built socket, so transceive sees no link and returns null.
            close();
            return -10011;
        }
    }

    /**
     * Sends a frame and returns the server's answer, or null when the link fails. The card's
     * answers to the server's A4 and A5 steps report states 13 and 15.
     */
    public ApduCommand transceive(ApduCommand command) {
        if (socket == null) {
            return null;
        }
        try {
            if (stateListener != null && command.getCommand() == (byte) 0xA4) {
                stateListener.stateChanged(13);
            } else if (stateListener != null && command.getCommand() == (byte) 0xA5) {
                stateListener.stateChanged(15);
            }
            OutputStream out = socket.getOutputStream();
            out.write(command.getBytes());
            out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] head = new byte[4];
            in.readFully(head);
            // Bytes 2 and 3 of the header hold the body length, low byte first. For example, 0x10
            // 0x01 gives 16 + 256 = 272.
            int len = (head[2] & 0xff) + ((head[3] & 0xff) << 8);
            // The frame is the 4 header bytes, len body bytes and one trailing byte. readFully
            // throws EOFException if the server closes the link before all of them arrive.
            byte[] frame = new byte[len + 5];
            System.arraycopy(head, 0, frame, 0, 4);
            in.readFully(frame, 4, len + 1);
            return new ApduCommand().parse(frame);
        } catch (IOException e) {
            Logger2.error("SamConnection", "transceive: " + e);
            return null;
        }
    }

    public void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Logger2.error("SamConnection", "close: " + e);
            }
            socket = null;
        }
    }
}
